// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application parameters per app and organisation, kept in memory. A parameter nobody has set reads null
 * (the stand-in ships no parameter values; the host or a test sets them).
 */
public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<String, Object>();

    private SystemParamServiceHelper() {
    }

    /** The value of an app parameter for an organisation, or null when it is not set. */
    public static Object getAppParameter(String appId, long orgId, String paramKey) {
        return PARAMS.get(key(appId, orgId, paramKey));
    }

    private static String key(String appId, long orgId, String paramKey) {
        return appId + "|" + orgId + "|" + paramKey;
    }
}
