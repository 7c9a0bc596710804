// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Calls the micro-services of other apps (HR platform apps, salary/insurance base). Those apps
 * are not part of the stand-in: a service answers only when a handler is registered for it
 * ({@link #register}). The HR configuration service "hrcs" answers here from its prompt settings, the
 * seeded "hrcs_prompt" rows (entity number, control key, content).
 */
public final class SITMServiceUtils {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        register("hrcs", "IHRCSService", "queryPromptForString", args -> {
            List<String> contents = new ArrayList<String>();
            for (DynamicObject prompt : prompts(args)) {
                contents.add(prompt.getString("content"));
            }
            return contents;
        });
        register("hrcs", "IHRCSService", "queryPromptIdAndContent", args -> {
            Map<Long, String> contents = new HashMap<Long, String>();
            for (DynamicObject prompt : prompts(args)) {
                contents.put(prompt.getLong("id"), prompt.getString("content"));
            }
            return contents;
        });
    }

    /** The prompts set for (entity number, control key), the first two arguments of the hrcs calls. */
    private static DynamicObject[] prompts(Object[] args) {
        return new HRBaseServiceHelper("hrcs_prompt").query("id,content", new QFilter[] {
                new QFilter("entitynumber", "=", args[0]), new QFilter("controlkey", "=", args[1])}, "id");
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
        // Unregistered services throw in this stub, whereas the platform class calls the app's
        // micro-service.
        if (handler == null) {
            throw new UnsupportedOperationException("stand-in: no service " + key(appId, serviceName, methodName));
        }
        return handler.apply(args);
    }

    private static String key(String appId, String serviceName, String methodName) {
        return appId + "/" + serviceName + "#" + methodName;
    }
}
