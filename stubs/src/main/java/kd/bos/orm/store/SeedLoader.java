// Stand-in internal helper (not a platform class): loads the seed of other apps' master data through the ORM save.
package kd.bos.orm.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Loads seed data {@code {"<entity>": [ {field: value, ...}, ... ], ...}} through {@link OrmEngine#save}, keeping
 * the given ids. Basedata values are ids, multi-basedata values arrays of ids, entry values arrays of row maps,
 * dates "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". Entities are saved in the order of the file.
 */
public final class SeedLoader {

    private SeedLoader() {
    }

    /** Loads a seed text; returns the number of objects saved. */
    public static int load(String json) {
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        int count = 0;
        for (String entity : seed.keySet()) {
            if (entity.startsWith("//") || entity.startsWith("_")) {
                continue; // comments
            }
            EntityMeta m = MetadataRegistry.get().meta(entity);
            List<DynamicObject> objs = new ArrayList<DynamicObject>();
            for (Object row : seed.getJSONArray(entity)) {
                DynamicObject o = new DynamicObject(MetadataRegistry.get().getType(entity));
                fill(entity, m, o, (JSONObject) row);
                objs.add(o);
            }
            OrmEngine.get().save(objs.toArray(new DynamicObject[0]));
            count += objs.size();
        }
        return count;
    }

    private static void fill(String entity, MetaNode n, DynamicObject o, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("id".equals(key)) {
                o.setPkValue(OrmEngine.toId(v));
                continue;
            }
            MetaNode child = n.entries.get(key);
            if (child != null) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    fill(entity, child, rows.addNew(), (JSONObject) r);
                }
                continue;
            }
            MetaNode.Field f = n.fields.get(key);
            if (f == null) {
                throw new IllegalArgumentException("seed of " + entity + ": no field " + key + " in " + n.key);
            }
            if (f.isMulBasedata()) {
                DynamicObjectCollection items = (DynamicObjectCollection) o.get(key);
                for (Object id : (JSONArray) v) {
                    items.addNew().set(MulBasedataProp.BASEDATA_KEY, OrmEngine.toId(id));
                }
            } else if (("date".equals(f.type) || "datetime".equals(f.type)) && v instanceof String) {
                o.set(key, parseDate((String) v));
            } else {
                o.set(key, v);
            }
        }
    }

    private static java.util.Date parseDate(String s) {
        String t = s.trim();
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("seed date " + s + ": use yyyy-MM-dd [HH:mm:ss]");
        }
    }
}
