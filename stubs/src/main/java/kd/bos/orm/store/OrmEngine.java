// Stand-in internal helper (not a platform class): the stand-in's ORM over the H2 tables built from the metadata.
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The ORM of the stand-in: saves, deletes, loads and queries entity objects in the {@link Database} tables.
 * Loaded objects hold their referenced (basedata) objects, loaded by id down to {@link #REF_DEPTH} levels; deeper
 * references hold objects with only their id, which the query paths load when they pass through them. Filters
 * ({@link Cond}) and sorting run in Java over the loaded objects.
 */
public final class OrmEngine {

    /** Levels of references loaded in full below a loaded object (file -&gt; employee -&gt; person). */
    public static final int REF_DEPTH = 2;

    private static final OrmEngine INSTANCE = new OrmEngine();

    static {
        BasedataProp.setReferenceLoader((entity, id) -> INSTANCE.loadReference(entity, id));
        DynamicObject.setReferenceCompleter(o -> INSTANCE.full(o));
    }

    private final MetadataRegistry registry = MetadataRegistry.get();
    private final ThreadLocal<LoadContext> context = new ThreadLocal<LoadContext>();
    private final Set<DynamicObject> idOnly = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<DynamicObject, Boolean>()));

    /** Objects loaded during one top-level call, so each (entity, id) is loaded once. */
    private static final class LoadContext {
        int depth;
        final Map<String, DynamicObject> loaded = new HashMap<String, DynamicObject>();
    }

    private OrmEngine() {
    }

    public static OrmEngine get() {
        return INSTANCE;
    }

    private Database db() {
        return Database.get();
    }

    private EntityMeta meta(String entity) {
        EntityMeta m = registry.meta(entity);
        db().ensureTables(m);
        return m;
    }

    // ---- save / delete ----

    /** Inserts or updates each object with its entries and multi-basedata rows; new objects (id 0) get ids. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            EntityMeta m = meta(o.getDynamicObjectType().getName());
            long id = toId(o.getPkValue());
            if (id == 0) {
                id = Ids.next();
                o.setPkValue(id);
            }
            writeRow(m, o, id, 0L, 0);
            saveChildren(m, o, id);
            o.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }

    private void writeRow(MetaNode n, DynamicObject row, long id, long parentId, int seq) {
        DynamicObjectType type = row.getDynamicObjectType();
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        cols.add(n.pkColumn());
        vals.add(id);
        if (n.parent != null) {
            cols.add(n.parentColumn());
            vals.add(parentId);
            cols.add("fseq");
            vals.add(seq);
        }
        for (MetaNode.Field f : n.fields.values()) {
            if (!f.isMulBasedata() && type.getProperty(f.key) != null) { // only what the object's type carries
                cols.add(f.column());
                vals.add(columnValue(row, f));
            }
        }
        db().execute("MERGE INTO " + n.table + " (" + String.join(", ", cols) + ") KEY (" + n.pkColumn()
                + ") VALUES (" + Database.marks(cols.size()) + ")", vals.toArray());
    }

    private static Object columnValue(DynamicObject row, MetaNode.Field f) {
        if (f.isBasedata()) {
            return refId(row, f.key);
        }
        Object v = row.get(f.key);
        switch (f.type) {
            case "long":
            case "integer":
            case "int":
                return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : toId(v);
            case "decimal":
            case "amount":
                return v == null ? null : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v == null ? Boolean.FALSE : Boolean.valueOf(Cond.same(v, Boolean.TRUE));
            case "date":
            case "datetime":
                return v;
            default:
                return v == null ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        }
    }

    /** Id held by a basedata field (its "_id" companion, else the referenced object's id). */
    private static long refId(DynamicObject row, String key) {
        DynamicObjectType t = row.getDynamicObjectType();
        long id = t.getProperty(key + BasedataProp.ID_SUFFIX) != null ? toId(row.get(key + BasedataProp.ID_SUFFIX)) : 0L;
        if (id == 0) {
            Object ref = row.get(key);
            id = ref instanceof DynamicObject ? toId(((DynamicObject) ref).getPkValue()) : toId(ref);
        }
        return id;
    }

    private void saveChildren(MetaNode n, DynamicObject row, long id) {
        DynamicObjectType type = row.getDynamicObjectType();
        for (MetaNode.Field f : n.fields.values()) {
            if (f.isMulBasedata() && type.getProperty(f.key) != null) {
                String link = n.linkTable(f);
                db().execute("DELETE FROM " + link + " WHERE fid = ?", id);
                for (DynamicObject item : (DynamicObjectCollection) row.get(f.key)) {
                    long bid = refId(item, MulBasedataProp.BASEDATA_KEY);
                    long pkid = item.getDynamicObjectType().getPrimaryKey() == null ? 0L : toId(item.getPkValue());
                    // a pk still stored after the delete is another row's (a copied row, a new version): a new one
                    if (pkid == 0 || !db().query("SELECT fpkid FROM " + link + " WHERE fpkid = ?", pkid).isEmpty()) {
                        pkid = Ids.next();
                        if (item.getDynamicObjectType().getPrimaryKey() != null) {
                            item.setPkValue(pkid);
                        }
                    }
                    if (bid != 0) {
                        db().execute("INSERT INTO " + link + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", pkid, id, bid);
                    }
                }
            }
        }
        for (MetaNode c : n.entries.values()) {
            if (type.getProperty(c.key) == null) {
                continue;
            }
            deleteChildRows(c, Collections.singletonList(id));
            int seq = 0;
            for (DynamicObject r : row.getDynamicObjectCollection(c.key)) {
                long rid = toId(r.getPkValue());
                if (rid == 0) {
                    rid = Ids.next();
                    r.setPkValue(rid);
                }
                seq++;
                if (r.getDynamicObjectType().getProperty("seq") != null) {
                    r.set("seq", seq);
                }
                writeRow(c, r, rid, id, seq);
                saveChildren(c, r, rid);
            }
        }
    }

    /** Deletes the rows of an entry level owned by the given parent ids, with their sub-rows and links. */
    private void deleteChildRows(MetaNode c, List<Long> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        Object[] arg = {parentIds.toArray(new Long[0])};
        List<Long> ids = new ArrayList<Long>();
        for (Map<String, Object> r : db().query("SELECT " + c.pkColumn() + " FROM " + c.table + " WHERE "
                + c.parentColumn() + " = ANY(?)", arg)) {
            ids.add(toId(r.get(c.pkColumn())));
        }
        deleteOwned(c, ids);
        db().execute("DELETE FROM " + c.table + " WHERE " + c.parentColumn() + " = ANY(?)", arg);
    }

    /** Deletes what rows of level {@code n} own: their multi-basedata links and their entry rows. */
    private void deleteOwned(MetaNode n, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (MetaNode.Field f : n.fields.values()) {
            if (f.isMulBasedata()) {
                db().execute("DELETE FROM " + n.linkTable(f) + " WHERE fid = ANY(?)", (Object) ids.toArray(new Long[0]));
            }
        }
        for (MetaNode c : n.entries.values()) {
            deleteChildRows(c, ids);
        }
    }

    /** Deletes objects of an entity by id (with entries and links); returns the number of objects deleted. */
    public synchronized int delete(String entity, Collection<?> ids) {
        EntityMeta m = meta(entity);
        List<Long> list = new ArrayList<Long>();
        for (Object id : ids) {
            list.add(toId(id));
        }
        if (list.isEmpty()) {
            return 0;
        }
        deleteOwned(m, list);
        return db().execute("DELETE FROM " + m.table + " WHERE fid = ANY(?)", (Object) list.toArray(new Long[0]));
    }

    // ---- load ----

    /** The objects with these ids, in the order of the ids (ids not found are left out); null ids = all. */
    public DynamicObject[] loadById(String entity, Collection<?> ids) {
        return inContext(() -> {
            List<DynamicObject> found = loadObjects(meta(entity), ids);
            if (ids != null) {
                Map<Long, DynamicObject> byId = new HashMap<Long, DynamicObject>();
                for (DynamicObject o : found) {
                    byId.put(toId(o.getPkValue()), o);
                }
                found = new ArrayList<DynamicObject>();
                for (Object id : ids) {
                    DynamicObject o = byId.remove(toId(id));
                    if (o != null) {
                        found.add(o);
                    }
                }
            }
            return found.toArray(new DynamicObject[0]);
        });
    }

    /** One object by id, or null. */
    public DynamicObject loadOne(String entity, Object id) {
        DynamicObject[] r = loadById(entity, Collections.singletonList(id));
        return r.length == 0 ? null : r[0];
    }

    /** Whether an object of the entity with this id exists. */
    public boolean exists(String entity, Object id) {
        return !db().query("SELECT 1 FROM " + meta(entity).table + " WHERE fid = ?", toId(id)).isEmpty();
    }

    /** What a basedata field set to an id holds: the object loaded by id (id-only below REF_DEPTH), or null. */
    public DynamicObject loadReference(String entity, Object id) {
        long lid = toId(id);
        if (lid == 0 || entity == null || !registry.exists(entity)) {
            return null;
        }
        return inContext(() -> {
            LoadContext c = context.get();
            DynamicObject hit = c.loaded.get(entity + "#" + lid);
            if (hit != null) {
                return hit;
            }
            if (c.depth >= REF_DEPTH) {
                DynamicObject stub = new DynamicObject(registry.getType(entity));
                stub.setPkValue(lid);
                idOnly.add(stub);
                return stub;
            }
            c.depth++;
            try {
                List<DynamicObject> l = loadObjects(meta(entity), Collections.singletonList(lid));
                return l.isEmpty() ? null : l.get(0);
            } finally {
                c.depth--;
            }
        });
    }

    /** The full object for an id-only reference (other objects are returned as they are). */
    private DynamicObject full(DynamicObject o) {
        if (o == null || !idOnly.contains(o)) {
            return o;
        }
        String key = o.getDynamicObjectType().getName() + "#" + toId(o.getPkValue());
        DynamicObject hit = context.get() == null ? null : context.get().loaded.get(key);
        if (hit != null && !idOnly.contains(hit)) {
            return hit;
        }
        LoadContext saved = context.get();
        context.remove(); // a fresh context: load it at depth 0
        try {
            DynamicObject f = loadReference(o.getDynamicObjectType().getName(), o.getPkValue());
            if (saved != null && f != null) {
                saved.loaded.put(key, f);
            }
            return f == null ? o : f;
        } finally {
            if (saved != null) {
                context.set(saved);
            }
        }
    }

    private interface Work<T> {
        T run();
    }

    private <T> T inContext(Work<T> w) {
        if (context.get() != null) {
            return w.run();
        }
        context.set(new LoadContext());
        try {
            return w.run();
        } finally {
            context.remove();
        }
    }

    private List<DynamicObject> loadObjects(EntityMeta m, Collection<?> ids) {
        List<Map<String, Object>> rows;
        if (ids == null) {
            rows = db().query("SELECT * FROM " + m.table + " ORDER BY fid");
        } else {
            List<Long> list = new ArrayList<Long>();
            for (Object id : ids) {
                list.add(toId(id));
            }
            rows = db().query("SELECT * FROM " + m.table + " WHERE fid = ANY(?) ORDER BY fid",
                    (Object) list.toArray(new Long[0]));
        }
        DynamicObjectType type = registry.getType(m.number);
        List<DynamicObject> objs = new ArrayList<DynamicObject>();
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            o.setPkValue(toId(r.get("fid")));
            context.get().loaded.put(m.number + "#" + o.getPkValue(), o); // before its references (cycles)
            objs.add(o);
        }
        fillLevel(m, objs, rows);
        for (DynamicObject o : objs) {
            o.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    /** Sets the fields of the rows of one level from their table rows, then loads what they own. */
    private void fillLevel(MetaNode n, List<DynamicObject> objs, List<Map<String, Object>> rows) {
        for (int i = 0; i < objs.size(); i++) {
            DynamicObject o = objs.get(i);
            Map<String, Object> r = rows.get(i);
            if (n.parent != null) {
                o.setPkValue(toId(r.get(n.pkColumn())));
                if (o.getDynamicObjectType().getProperty("seq") != null) {
                    o.set("seq", r.get("fseq"));
                }
            }
            for (MetaNode.Field f : n.fields.values()) {
                if (!f.isMulBasedata()) {
                    Object v = r.get(f.column().toLowerCase(Locale.ROOT));
                    if (v == null && ("text".equals(f.type) || "largetext".equals(f.type) || "combo".equals(f.type))) {
                        v = ""; // the platform's text columns hold '' (never null)
                    }
                    o.set(f.key, f.isBasedata() && toId(v) == 0 ? null : v);
                }
            }
        }
        if (objs.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<Long, DynamicObject>();
        for (DynamicObject o : objs) {
            byId.put(toId(o.getPkValue()), o);
        }
        Object[] arg = {byId.keySet().toArray(new Long[0])};
        for (MetaNode.Field f : n.fields.values()) {
            if (f.isMulBasedata()) {
                for (Map<String, Object> r : db().query("SELECT * FROM " + n.linkTable(f)
                        + " WHERE fid = ANY(?) ORDER BY fpkid", arg)) {
                    DynamicObjectCollection items = (DynamicObjectCollection) byId.get(toId(r.get("fid"))).get(f.key);
                    DynamicObject item = items.addNew();
                    item.setPkValue(toId(r.get("fpkid")));
                    item.set(MulBasedataProp.BASEDATA_KEY, r.get("fbasedataid"));
                }
            }
        }
        for (MetaNode c : n.entries.values()) {
            List<Map<String, Object>> childRows = db().query("SELECT * FROM " + c.table + " WHERE "
                    + c.parentColumn() + " = ANY(?) ORDER BY " + c.parentColumn() + ", fseq", arg);
            List<DynamicObject> children = new ArrayList<DynamicObject>();
            for (Map<String, Object> r : childRows) {
                children.add(byId.get(toId(r.get(c.parentColumn()))).getDynamicObjectCollection(c.key).addNew());
            }
            fillLevel(c, children, childRows);
        }
    }

    // ---- query ----

    /** The objects of an entity passing the filter (null = all), sorted by {@code orderBy}, from start, at most top (&lt;=0: all). */
    public DynamicObject[] load(String entity, Cond filter, String orderBy, int start, int top) {
        return inContext(() -> {
            List<Bound> rows = new ArrayList<Bound>();
            for (DynamicObject o : candidates(entity, filter)) {
                Bound b = new Bound(o);
                if (filter == null || filter.test(path -> resolve(b, path))) {
                    rows.add(b);
                }
            }
            sortAndCut(rows, orderBy, start, top);
            DynamicObject[] out = new DynamicObject[rows.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = rows.get(i).main;
            }
            return out;
        });
    }

    /**
     * Flat rows of the selected fields ("a, b.c, entryentity.x.id", "x as y"), keyed by the names as written (or
     * the alias). A select reaching into an entry (or a multi-basedata field) gives one row per entry row; a
     * basedata field selected without a sub-field gives its id.
     */
    public List<Map<String, Object>> query(String entity, String selectFields, Cond filter, String orderBy,
            int start, int top) {
        return inContext(() -> {
            List<String[]> selects = parseSelect(selectFields);
            DynamicObjectType type = registry.getType(entity);
            List<String> chain = new ArrayList<String>();
            for (String[] s : selects) {
                List<String> c = collectionPrefixes(type, s[0]);
                if (c.size() > chain.size()) {
                    chain = c;
                }
            }
            List<Bound> rows = new ArrayList<Bound>();
            for (DynamicObject o : candidates(entity, filter)) {
                for (Bound b : expand(new Bound(o), chain, 0)) {
                    if (filter == null || filter.test(path -> resolve(b, path))) {
                        rows.add(b);
                    }
                }
            }
            sortAndCut(rows, orderBy, start, top);
            List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
            for (Bound b : rows) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (String[] s : selects) {
                    row.put(s[1], plain(resolve(b, s[0]).get(0)));
                }
                out.add(row);
            }
            return out;
        });
    }

    /** Number of objects passing the filter. */
    public int count(String entity, Cond filter) {
        return load(entity, filter, null, 0, 0).length;
    }

    /** Flat rows as a collection of objects whose properties are the row keys (query results of the helpers). */
    public static DynamicObjectCollection toCollection(String name, List<Map<String, Object>> rows, String selectFields) {
        DynamicObjectType t = new DynamicObjectType(name);
        for (String[] s : parseSelect(selectFields)) {
            t.addProperty(new DynamicProperty(s[1], Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (Map.Entry<String, Object> e : r.entrySet()) {
                o.set(e.getKey(), e.getValue());
            }
            out.add(o);
        }
        return out;
    }

    /** Select items as {path, name}. */
    static List<String[]> parseSelect(String selectFields) {
        List<String[]> out = new ArrayList<String[]>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            out.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : s});
        }
        return out;
    }

    private List<DynamicObject> candidates(String entity, Cond filter) {
        Set<Object> ids = filter == null ? null : filter.keyIds();
        if (ids != null) {
            for (Object id : ids) {
                if (id != null && !(id instanceof Number) && !String.valueOf(id).trim().matches("-?\\d+")) {
                    ids = null; // not ids the table can be searched by: scan all, the filter decides
                    break;
                }
            }
        }
        return loadObjects(meta(entity), ids);
    }

    /** An object with, for a query row, the entry (or multi-basedata) row chosen at each collection path. */
    private static final class Bound {
        final DynamicObject main;
        final Map<String, DynamicObject> rows = new HashMap<String, DynamicObject>();

        Bound(DynamicObject main) {
            this.main = main;
        }

        Bound with(String prefix, DynamicObject row) {
            Bound b = new Bound(main);
            b.rows.putAll(rows);
            b.rows.put(prefix, row);
            return b;
        }
    }

    /** The collection paths a select path passes through, outermost first (by the types, not the data). */
    private List<String> collectionPrefixes(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<String>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = type == null ? null : findProperty(type, seg);
            if (p == null) {
                break;
            }
            prefix = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
            if (p instanceof EntryProp) {
                out.add(prefix);
                type = ((EntryProp) p).getItemType();
            } else if (p instanceof MulBasedataProp) {
                out.add(prefix);
                type = ((MulBasedataProp) p).getItemType();
            } else if (p instanceof BasedataProp && registry.exists(((BasedataProp) p).getBaseEntityId())) {
                type = registry.getType(((BasedataProp) p).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return out;
    }

    /** One bound row per combination of rows along the chain (a row with none bound when a collection is empty). */
    private List<Bound> expand(Bound b, List<String> chain, int i) {
        if (i == chain.size()) {
            return Collections.singletonList(b);
        }
        List<Bound> out = new ArrayList<Bound>();
        List<Object> rows = new ArrayList<Object>();
        walk(b, b.main, "", chain.get(i).split("\\."), 0, rows, true);
        for (Object r : rows) {
            out.addAll(expand(b.with(chain.get(i), (DynamicObject) r), chain, i + 1));
        }
        if (out.isEmpty()) {
            out.addAll(expand(b.with(chain.get(i), null), chain, i + 1));
        }
        return out;
    }

    /** The values a path reaches from a bound row (at least one; null when it reaches nothing). */
    private List<Object> resolve(Bound b, String path) {
        List<Object> out = new ArrayList<Object>();
        walk(b, b.main, "", path.split("\\."), 0, out, false);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private void walk(Bound b, Object cur, String prefix, String[] segs, int i, List<Object> out, boolean rowsMode) {
        if (cur == null) {
            out.add(null);
            return;
        }
        if (i == segs.length || !(cur instanceof DynamicObject)) {
            out.add(i == segs.length ? cur : null);
            return;
        }
        DynamicObject o = full((DynamicObject) cur);
        IDataEntityProperty p = findProperty(o.getDynamicObjectType(), segs[i]);
        if (p == null) {
            throw new IllegalArgumentException("entity " + o.getDynamicObjectType().getName() + " has no field "
                    + segs[i] + " (path " + String.join(".", segs) + ")");
        }
        String here = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
        boolean last = i + 1 == segs.length;
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            if (b.rows.containsKey(here)) {
                walk(b, b.rows.get(here), here, segs, i + 1, out, rowsMode);
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
            if (last && rowsMode) {
                out.addAll(rows);
            } else if (last && p instanceof MulBasedataProp) {
                for (DynamicObject r : rows) {
                    out.add(nullIfZero(r.get(MulBasedataProp.BASEDATA_KEY + BasedataProp.ID_SUFFIX)));
                }
            } else {
                for (DynamicObject r : rows) {
                    walk(b, r, here, segs, i + 1, out, rowsMode);
                }
            }
            return;
        }
        if (p instanceof BasedataProp) {
            Object id = nullIfZero(refId(o, p.getName()));
            if (last || i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                out.add(id); // "employee" and "employee.id" read the id without loading
            } else {
                walk(b, o.get(p), here, segs, i + 1, out, rowsMode);
            }
            return;
        }
        walk(b, o.get(p), here, segs, i + 1, out, rowsMode);
    }

    /** A property by name: exact, else ignoring case (the platform's keys are case-insensitive). */
    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            for (IDataEntityProperty q : type.getProperties()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    private void sortAndCut(List<Bound> rows, String orderBy, int start, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> keys = new ArrayList<String[]>();
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    keys.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
                }
            }
            Map<Bound, Object[]> cache = new HashMap<Bound, Object[]>();
            for (Bound b : rows) {
                Object[] v = new Object[keys.size()];
                for (int k = 0; k < v.length; k++) {
                    v[k] = Cond.norm(plain(resolve(b, keys.get(k)[0]).get(0)));
                }
                cache.put(b, v);
            }
            Collections.sort(rows, new Comparator<Bound>() {
                @Override
                public int compare(Bound x, Bound y) {
                    for (int k = 0; k < keys.size(); k++) {
                        int c = compareNullsFirst(cache.get(x)[k], cache.get(y)[k]);
                        if (c != 0) {
                            return "desc".equals(keys.get(k)[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = top > 0 ? Math.min(rows.size(), from + top) : rows.size();
        List<Bound> cut = new ArrayList<Bound>(rows.subList(from, to));
        rows.clear();
        rows.addAll(cut);
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Cond.compareValues(a, b);
        return c == null ? 0 : c;
    }

    /** A value as a query row holds it: references as their id, texts as plain text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static Object nullIfZero(Object id) {
        return id == null || toId(id) == 0 ? null : Long.valueOf(toId(id));
    }

    /** An id value as a long (numbers, digit texts, objects by their primary key; 0 for none). */
    public static long toId(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            throw new IllegalArgumentException("a date is not an id: " + v);
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
