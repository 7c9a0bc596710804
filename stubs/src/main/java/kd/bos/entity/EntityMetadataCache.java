// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

import kd.bos.orm.store.MetadataRegistry;

/** The runtime entity types, built from the entity metadata (metadata/&lt;number&gt;.json). */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The shared type of an entity (the same instance on every call); do not change it. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataRegistry.get().getType(entityNumber);
    }

    /** A fresh, private copy of the type of an entity, which the caller may change. */
    public static MainEntityType getDataEntityTypeNoCache(String entityNumber) {
        return MetadataRegistry.get().newType(entityNumber);
    }
}
