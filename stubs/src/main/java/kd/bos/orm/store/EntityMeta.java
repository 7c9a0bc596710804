// Stand-in internal helper (not a platform class): the designed metadata of one entity or form, read from its JSON file.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The designed metadata of one entity or form, read from {@code metadata/<number>.json}:
 * <pre>
 * {"number","name","type":"bill|base|his|dynamic|report","table":"t_&lt;number&gt;",
 *  "fields":{"key":{"type":"text|long|integer|decimal|date|boolean|combo|basedata|mulbasedata","entity":..,"items":[..],
 *                   "nullable":true (a decimal that may be empty),"name":caption}},
 *  "entries":{"key":{"table":..,"fields":{..},"entries":{..}}},
 *  "plugins":[..],"listPlugins":[..],"operations":{"opkey":"optype"},"controls":{"key":"type"}}
 * </pre>
 * The primary key "id" is implicit. Entity types "base" and "his" also get the template fields of base data
 * (and of history base data) unless the file declares them.
 */
public class EntityMeta extends MetaNode {

    public String number;
    public String name;
    public String type;
    public final List<String> plugins = new ArrayList<String>();
    public final List<String> listPlugins = new ArrayList<String>();
    public final Map<String, String> operations = new LinkedHashMap<String, String>();
    public final Map<String, String> controls = new LinkedHashMap<String, String>();
    /** The parsed file, for keys this class does not model. */
    public JSONObject json;

    public boolean isBasedata() {
        return "base".equals(type) || "his".equals(type);
    }

    /** Parses a metadata file's text; {@code numberHint} is used when the file has no "number". */
    public static EntityMeta parse(String text, String numberHint) {
        JSONObject o = JSON.parseObject(text, Feature.OrderedField);
        EntityMeta m = new EntityMeta();
        m.json = o;
        m.number = o.getString("number") != null ? o.getString("number") : numberHint;
        m.key = m.number;
        m.name = o.getString("name") != null ? o.getString("name") : m.number;
        m.type = o.getString("type") != null ? o.getString("type").toLowerCase() : "bill";
        m.table = o.getString("table") != null ? o.getString("table") : "t_" + m.number;
        readFields(m, o.getJSONObject("fields"));
        addTemplateFields(m);
        readEntries(m, o.getJSONObject("entries"));
        addStrings(m.plugins, o.getJSONArray("plugins"));
        addStrings(m.listPlugins, o.getJSONArray("listPlugins"));
        addPairs(m.operations, o.getJSONObject("operations"));
        addPairs(m.controls, o.getJSONObject("controls"));
        return m;
    }

    private static void readFields(MetaNode n, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            MetaNode.Field f;
            if (spec instanceof JSONObject) {
                JSONObject s = (JSONObject) spec;
                List<String> items = new ArrayList<String>();
                addStrings(items, s.getJSONArray("items"));
                f = new MetaNode.Field(key, s.getString("type"), s.getString("entity"), items);
                f.nullable = s.getBooleanValue("nullable");
                f.caption = s.getString("name");
            } else {
                f = new MetaNode.Field(key, spec == null ? null : spec.toString(), null, null); // "key":"text" shorthand
            }
            if (!"id".equals(key)) {
                n.fields.put(key, f);
            }
        }
    }

    private static void readEntries(MetaNode n, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            MetaNode c = new MetaNode();
            c.key = key;
            c.parent = n;
            // entry keys such as "entryentity" repeat across entities, so the default table is t_<number>_<key>
            MetaNode root = n;
            while (root.parent != null) {
                root = root.parent;
            }
            c.table = e.getString("table") != null ? e.getString("table") : root.table + "_" + key;
            readFields(c, e.getJSONObject("fields"));
            readEntries(c, e.getJSONObject("entries"));
            n.entries.put(key, c);
        }
    }

    /** Template fields of base data ("base", "his") and of history base data ("his"), when not declared. */
    private static void addTemplateFields(EntityMeta m) {
        if (m.isBasedata()) {
            template(m, "number", "text", null);
            template(m, "name", "text", null);
            template(m, "status", "combo", "A,B,C");
            template(m, "enable", "combo", "0,1");
            template(m, "createtime", "date", null);
            template(m, "modifytime", "date", null);
        }
        if ("his".equals(m.type)) {
            template(m, "boid", "long", null);
            template(m, "iscurrentversion", "boolean", null);
            template(m, "datastatus", "combo", "-3,-2,-1,0,1,2");
            template(m, "bsed", "date", null);
            template(m, "bsled", "date", null);
            template(m, "firstbsed", "date", null);
            template(m, "sourcevid", "long", null);
            template(m, "hisversion", "text", null);
        }
    }

    private static void template(EntityMeta m, String key, String type, String items) {
        if (!m.fields.containsKey(key)) {
            List<String> list = new ArrayList<String>();
            if (items != null) {
                Collections.addAll(list, items.split(","));
            }
            m.fields.put(key, new MetaNode.Field(key, type, null, list));
        }
    }

    private static void addStrings(List<String> to, JSONArray a) {
        if (a != null) {
            for (Object x : a) {
                to.add(String.valueOf(x));
            }
        }
    }

    private static void addPairs(Map<String, String> to, JSONObject o) {
        if (o != null) {
            for (Map.Entry<String, Object> e : o.entrySet()) {
                to.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /** This entity and all its entries, depth first. */
    public List<MetaNode> allNodes() {
        List<MetaNode> all = new ArrayList<MetaNode>();
        collect(this, all);
        return all;
    }

    private static void collect(MetaNode n, List<MetaNode> all) {
        all.add(n);
        for (MetaNode c : n.entries.values()) {
            collect(c, all);
        }
    }
}
