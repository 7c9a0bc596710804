// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.business.service.diff;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes {@link HRPluginProxy}s for extension points. The implementations registered for an
 * extension interface come from every classpath resource {@value #REGISTRY}
 * (lines {@code <interface>=<class>[,<class>...]}, read once). Each proxy gets fresh instances of the listed classes.
 */
public final class HRPlugInProxyFactory {

    /** Classpath resource listing extension implementations by interface name. */
    public static final String REGISTRY = "hrplugin/extensions.properties";

    private static volatile Map<String, List<String>> listed;
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    /**
     * A proxy for the extension point.
     *
     * @param defaultImpl  the implementation used when no extension is registered
     * @param type         the extension interface
     * @param pointName    the point's name, "interface#method"
     * @param filterParams parameters the platform filters extensions by (none are used here)
     */
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String pointName,
            Map<String, Object> filterParams) {
        return new HRPluginProxy<>(defaultImpl, type, pointName, findExtensions(type));
    }

    /** New instances of the listed classes, then the registered instances, for the interface. */
    static <T> List<T> findExtensions(Class<T> type) {
        List<T> result = new ArrayList<>();
        List<String> classNames = listed().get(type.getName());
        if (classNames != null) {
            for (String className : classNames) {
                Class<?> cls = load(className);
                if (cls == null) {
                    continue;
                }
                if (!type.isAssignableFrom(cls)) {
                    throw new IllegalStateException(className + " listed in " + REGISTRY + " does not implement "
                            + type.getName());
                }
                try {
                    result.add(type.cast(cls.getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create extension " + className, e);
                }
            }
        }
        List<Object> registered = REGISTERED.get(type.getName());
        if (registered != null) {
            for (Object extension : registered) {
                result.add(type.cast(extension));
            }
        }
        return result;
    }

    private static Class<?> load(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : HRPlugInProxyFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(className, true, HRPlugInProxyFactory.class.getClassLoader());
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    private static Map<String, List<String>> listed() {
        Map<String, List<String>> map = listed;
        if (map == null) {
            synchronized (HRPlugInProxyFactory.class) {
                map = listed;
                if (map == null) {
                    map = readRegistry();
                    listed = map;
                }
            }
        }
        return map;
    }

    private static Map<String, List<String>> readRegistry() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        ClassLoader loader = HRPlugInProxyFactory.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                for (String key : properties.stringPropertyNames()) {
                    List<String> names = map.computeIfAbsent(key.trim(), k -> new ArrayList<>());
                    for (String name : properties.getProperty(key).split(",")) {
                        if (!name.trim().isEmpty() && !names.contains(name.trim())) {
                            names.add(name.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        return map;
    }
}
