// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /** Loads a seed file; returns the number of objects saved. */
    public static int loadFile(Path file) throws IOException {
        return load(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Loads a seed from the classpath (e.g. "seed/demo.json"). */
    public static int loadResource(String name) throws IOException {
        try (InputStream in = SeedLoader.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("no seed resource " + name);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return load(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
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
