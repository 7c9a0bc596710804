// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters bound to the current thread for the length of one piece of work (an export task,
 * a calculation); remove() clears them when the work is done.
 */
public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    /** Clears every parameter bound to the current thread. */
    public static void remove() {
        PARAMS.remove();
    }
}
