// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What to query: an entity number and the properties to select (see SitDataServiceHelper). */
public class PropertiesQueryInfo {

    private final String entityNumber;
    private final List<String> properties;

    private PropertiesQueryInfo(String entityNumber, String[] properties) {
        this.entityNumber = entityNumber;
        this.properties = properties == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(Arrays.asList(properties.clone()));
    }

    /** A query of just these properties of the entity. */
    public static PropertiesQueryInfo special(String entityNumber, String[] properties) {
        return new PropertiesQueryInfo(entityNumber, properties);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getProperties() {
        return properties;
    }

    /** The properties as a select list, "a,b,c". */
    public String getSelectProperties() {
        return String.join(",", properties);
    }
}
