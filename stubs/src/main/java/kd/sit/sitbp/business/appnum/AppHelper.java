// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.appnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Apps by id. The stand-in knows the apps the module opens forms under: "2AXKDRPJUQ77" is the
 * social-insurance app "hcsi"; others can be registered.
 */
public final class AppHelper {

    private static final Map<String, String> APPS = new ConcurrentHashMap<>();

    static {
        APPS.put("2AXKDRPJUQ77", "hcsi");
    }

    private AppHelper() {
    }

    /** The number of the app of that id, or null when unknown. */
    public static String getAppNumberById(String appId) {
        return appId == null ? null : APPS.get(appId);
    }
}
