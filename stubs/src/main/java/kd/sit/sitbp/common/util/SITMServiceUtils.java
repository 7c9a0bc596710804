// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Calls the micro-services of other apps (HR platform apps, salary/insurance base). Those apps
 * are not part of the stand-in: a service answers only when a handler is registered for it
 * ({@link #register}). The HR configuration service "hrcs" is registered with its plain answer
 * here: no field prompts are configured.
 */
public final class SITMServiceUtils {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        register("hrcs", "IHRCSService", "queryPromptForString", args -> new ArrayList<String>());
        register("hrcs", "IHRCSService", "queryPromptIdAndContent", args -> new HashMap<Long, String>());
    }

    private SITMServiceUtils() {
    }

    /** Registers the handler answering app.service.method (for the host and tests). */
    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        SERVICES.put(key(appId, serviceName, methodName), handler);
    }

    /** Calls a service of an HR platform app. */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /** Calls a service of a salary/insurance app. */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Function<Object[], Object> handler = SERVICES.get(key(appId, serviceName, methodName));
        if (handler == null) {
            throw new UnsupportedOperationException("stand-in: issue 4 (data side)");
        }
        return handler.apply(args);
    }

    private static String key(String appId, String serviceName, String methodName) {
        return appId + "/" + serviceName + "#" + methodName;
    }
}
