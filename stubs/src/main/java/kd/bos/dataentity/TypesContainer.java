// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Loads classes by name and keeps one instance per class name. */
public final class TypesContainer {

    private static final ConcurrentMap<String, Object> SINGLETONS = new ConcurrentHashMap<String, Object>();

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = TypesContainer.class.getClassLoader();
            }
            return Class.forName(className, true, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }

    public static Object createInstance(String className) {
        Class<?> c = getOrRegister(className);
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** The one instance of the named class, created with its no-argument constructor on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            Object created = createInstance(className);
            o = SINGLETONS.putIfAbsent(className, created);
            if (o == null) {
                o = created;
            }
        }
        return (T) o;
    }
}
