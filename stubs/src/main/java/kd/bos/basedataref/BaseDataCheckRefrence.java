// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.store.Database;
import kd.bos.orm.store.EntityMeta;
import kd.bos.orm.store.MetaNode;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.orm.store.OrmEngine;

/** Finds where basedata records are referenced by other entities' data (every basedata field of every entity). */
public class BaseDataCheckRefrence {

    public BaseDataCheckRefrence() {
    }

    /** Every reference to the record {@code pk} of this basedata type (empty when it is not referenced). */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType entityType, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<BaseDataRefenceKey>();
        long id = OrmEngine.toId(pk);
        Database db = Database.get();
        for (EntityMeta m : MetadataRegistry.get().listAll()) {
            for (MetaNode n : m.allNodes()) {
                for (MetaNode.Field f : n.fields.values()) {
                    if (!entityType.getName().equals(f.entity)) {
                        continue;
                    }
                    String sql = f.isMulBasedata()
                            ? "SELECT TOP 1 1 FROM " + n.linkTable(f) + " WHERE fbasedataid = ?"
                            : f.isBasedata() ? "SELECT TOP 1 1 FROM " + n.table + " WHERE " + f.column() + " = ?" : null;
                    db.ensureTables(m);
                    if (sql != null && !db.query(sql, id).isEmpty()) {
                        refs.add(new BaseDataRefenceKey(m.number, f.key));
                    }
                }
            }
        }
        return refs;
    }
}
