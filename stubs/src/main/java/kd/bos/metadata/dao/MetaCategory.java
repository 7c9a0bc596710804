// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.dao;

/** Kind of designed metadata to read. */
public enum MetaCategory {
    Entity
}
