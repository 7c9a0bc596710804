// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.entity;

/** The designed metadata of an entity, as {@link kd.bos.metadata.dao.MetadataDao#readRuntimeMeta} returns it. */
public class EntityMetadata {

    public EntityMetadata() {
    }
}
