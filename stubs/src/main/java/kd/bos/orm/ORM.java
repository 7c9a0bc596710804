// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.id.ID;

/** The object-relational mapper; the module uses it for ids. */
public class ORM {

    protected ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType entityType) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
