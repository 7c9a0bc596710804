// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.store.MetadataRegistry;

/** Reads designed metadata (here: the metadata/&lt;number&gt;.json files; a metadata id is its number). */
public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of the form or entity with this number (its number), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataRegistry.get().exists(number) ? number : null;
    }

    /** The runtime metadata of this id ({@link EntityMetadata} for MetaCategory.Entity), or null when there is none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id != null && MetadataRegistry.get().exists(id) ? new EntityMetadata() : null;
    }
}
