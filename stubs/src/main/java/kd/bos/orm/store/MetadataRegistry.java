// Stand-in internal helper (not a platform class): the metadata files of the entities and forms, read from the classpath.
package kd.bos.orm.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * The entity metadata of the process: every {@code metadata/<number>.json} on the classpath (folders and jars),
 * read lazily by number, and the runtime types built from it (one shared {@link MainEntityType} per number).
 */
public final class MetadataRegistry {

    private static final String FOLDER = "metadata/";
    private static final MetadataRegistry INSTANCE = new MetadataRegistry();

    private final Map<String, EntityMeta> metas = new ConcurrentHashMap<String, EntityMeta>();
    private final Map<String, MainEntityType> types = new ConcurrentHashMap<String, MainEntityType>();

    private MetadataRegistry() {
    }

    public static MetadataRegistry get() {
        return INSTANCE;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : MetadataRegistry.class.getClassLoader();
    }

    /** The metadata of an entity or form, or null when no file names it. */
    public EntityMeta find(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        EntityMeta m = metas.get(number);
        if (m == null) {
            URL url = loader().getResource(FOLDER + number + ".json");
            if (url == null) {
                return null;
            }
            try (InputStream in = url.openStream()) {
                m = EntityMeta.parse(readAll(in), number);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("cannot read metadata " + url + ": " + e.getMessage(), e);
            }
            metas.put(number, m);
        }
        return m;
    }

    /** The metadata of an entity; fails when there is none. */
    public EntityMeta meta(String number) {
        EntityMeta m = find(number);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for entity " + number + " (metadata/" + number + ".json)");
        }
        return m;
    }

    public boolean exists(String number) {
        return find(number) != null;
    }

    /** The numbers of all metadata files on the classpath, sorted. */
    public List<String> listNumbers() {
        TreeSet<String> numbers = new TreeSet<String>();
        try {
            Enumeration<URL> roots = loader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(root.getPath(), "UTF-8")).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addNumber(numbers, f.getName());
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection c = root.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) c).getJarFile()) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                            String n = en.nextElement().getName();
                            if (n.startsWith(FOLDER) && n.indexOf('/', FOLDER.length()) < 0) {
                                addNumber(numbers, n.substring(FOLDER.length()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list metadata: " + e.getMessage(), e);
        }
        return new ArrayList<String>(numbers);
    }

    private static void addNumber(TreeSet<String> numbers, String fileName) {
        if (fileName.endsWith(".json")) {
            numbers.add(fileName.substring(0, fileName.length() - ".json".length()));
        }
    }

    /** The metadata of every file on the classpath. */
    public List<EntityMeta> listAll() {
        List<EntityMeta> all = new ArrayList<EntityMeta>();
        for (String n : listNumbers()) {
            all.add(meta(n));
        }
        return Collections.unmodifiableList(all);
    }

    /** The shared runtime type of an entity (do not change it; see {@link #newType}). */
    public MainEntityType getType(String number) {
        MainEntityType t = types.get(number);
        if (t == null) {
            t = buildType(meta(number));
            MainEntityType prev = types.putIfAbsent(number, t);
            if (prev != null) {
                t = prev;
            }
        }
        return t;
    }

    /** A fresh, private type of an entity, which the caller may change. */
    public MainEntityType newType(String number) {
        return buildType(meta(number));
    }

    /**
     * Builds the type: name = number, alias = table, primary key "id" (column fid), a property per field and
     * an {@link EntryProp} per entry whose {@link EntryType} has its own "id" (fentryid / fdetailid) and "seq".
     */
    public static MainEntityType buildType(EntityMeta m) {
        OrmEngine.get(); // registers the reference loader of BasedataProp
        MainEntityType t = m.isBasedata() ? new BasedataEntityType(m.number) : new MainEntityType(m.number);
        t.setDisplayName(new LocaleString(m.name));
        fill(t, m);
        return t;
    }

    private static void fill(DynamicObjectType t, MetaNode n) {
        t.setAlias(n.table);
        LongProp pk = new LongProp("id");
        pk.setAlias(n.pkColumn());
        t.setPrimaryKey(pk);
        if (n.level() > 0) {
            FieldProp seq = new FieldProp("seq", Integer.class, 0);
            seq.setAlias("fseq");
            t.addProperty(seq);
        }
        for (MetaNode.Field f : n.fields.values()) {
            DynamicProperty p = newProperty(f);
            p.setAlias(f.isMulBasedata() ? n.linkTable(f) : f.column());
            p.setDisplayName(new LocaleString(f.caption != null ? f.caption : f.key));
            t.addProperty(p);
        }
        for (MetaNode c : n.entries.values()) {
            EntryType et = new EntryType(c.key);
            fill(et, c);
            EntryProp ep = new EntryProp(c.key, et);
            ep.setAlias(c.table);
            t.addProperty(ep);
        }
    }

    /** The property class of a field type. */
    static DynamicProperty newProperty(MetaNode.Field f) {
        String k = f.key;
        switch (f.type) {
            case "long":
                return new LongProp(k);
            case "integer":
            case "int":
                return new FieldProp(k, Integer.class, 0);
            case "decimal":
                DecimalProp d = new DecimalProp(k);
                d.setEnableNull(f.nullable);
                return d;
            case "amount":
                return new AmountProp(k);
            case "date":
                return new DateProp(k);
            case "datetime":
                return new DateTimeProp(k);
            case "boolean":
                return new BooleanProp(k);
            case "combo":
                ComboProp c = new ComboProp(k);
                for (String v : f.items) {
                    // "value:name" gives the item its caption; a plain value is its own caption
                    int colon = v.indexOf(':');
                    c.getComboItems().add(colon > 0 ? new ValueMapItem(v.substring(0, colon), new LocaleString(v.substring(colon + 1)))
                            : new ValueMapItem(v, new LocaleString(v)));
                }
                return c;
            case "basedata":
                return new BasedataProp(k, f.entity);
            case "mulbasedata":
                return new MulBasedataProp(k, f.entity);
            case "multilang":
                return new MuliLangTextProp(k);
            case "largetext":
                return new LargeTextProp(k);
            default:
                return new TextProp(k);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
