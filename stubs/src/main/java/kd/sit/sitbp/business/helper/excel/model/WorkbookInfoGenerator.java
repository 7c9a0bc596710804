// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the WorkbookInfo of an export from parameters. Generators are registered by name in
 * the classpath resources {@value #REGISTRY} (lines {@code <name>=<class>}); a generator needs a
 * public no-argument constructor.
 */
public interface WorkbookInfoGenerator {

    /** Classpath resource naming the generators. */
    String REGISTRY = "sitbp/workbook-generators.properties";

    WorkbookInfo generate(Map<String, Object> param);

    /**
     * Runs the generator registered under the name.
     *
     * @throws IllegalArgumentException when no generator has that name
     */
    static WorkbookInfo generateWith(String name, Map<String, Object> param) {
        String className = null;
        try {
            Enumeration<URL> urls = WorkbookInfoGenerator.class.getClassLoader().getResources(REGISTRY);
            while (className == null && urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                className = properties.getProperty(name);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRY, e);
        }
        if (className == null) {
            throw new IllegalArgumentException("no workbook generator named " + name + " in " + REGISTRY);
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className.trim(), true,
                    loader != null ? loader : WorkbookInfoGenerator.class.getClassLoader());
            return ((WorkbookInfoGenerator) cls.getConstructor().newInstance()).generate(param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create workbook generator " + className, e);
        }
    }
}
