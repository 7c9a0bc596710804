// Stand-in internal helper (not a platform class): the fields and entries of an entity's metadata.
package kd.bos.orm.store;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A table level of an {@link EntityMeta}: the entity itself or one of its entries (which may have sub-entries). */
public class MetaNode {

    /** One field: its key, type, referenced entity (basedata/mulbasedata) and combo values. */
    public static final class Field {
        public final String key;
        public final String type;
        public final String entity;
        public final List<String> items;
        /** A decimal field that may hold no value (metadata "nullable": true); else an empty value reads 0. */
        public boolean nullable;
        /** The field's caption (metadata "name"); the key when none is given. */
        public String caption;

        public Field(String key, String type, String entity, List<String> items) {
            this.key = key;
            this.type = type == null ? "text" : type.toLowerCase();
            this.entity = entity;
            this.items = items == null ? Collections.<String>emptyList() : items;
        }

        public boolean isBasedata() {
            return "basedata".equals(type);
        }

        public boolean isMulBasedata() {
            return "mulbasedata".equals(type);
        }

        /** Column of the field in its table: f&lt;key&gt;, for basedata f&lt;key&gt;id; mulbasedata has none. */
        public String column() {
            return isBasedata() ? "f" + key + "id" : "f" + key;
        }
    }

    public String key;
    public String table;
    public MetaNode parent;
    public final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    public final Map<String, MetaNode> entries = new LinkedHashMap<String, MetaNode>();

    /** 0 for the entity, 1 for an entry, 2 for a sub-entry. */
    public int level() {
        return parent == null ? 0 : parent.level() + 1;
    }

    /** Primary-key column: fid, fentryid, fdetailid. */
    public String pkColumn() {
        int l = level();
        return l == 0 ? "fid" : l == 1 ? "fentryid" : "fdetailid";
    }

    /** Column holding the parent row's id (entries only). */
    public String parentColumn() {
        return parent == null ? null : parent.pkColumn();
    }

    /** Link table of a multi-basedata field of this level. */
    public String linkTable(Field f) {
        return table + "_" + f.key;
    }
}
