// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Calls an extension point: the extensions registered for it, or its default implementation
 * when none is. Made by {@link HRPlugInProxyFactory}.
 *
 * @param <T> the extension interface
 */
public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final Class<T> pointType;
    private final String pointName;
    private final List<T> extensions;

    HRPluginProxy(T defaultImpl, Class<T> pointType, String pointName, List<T> extensions) {
        this.defaultImpl = defaultImpl;
        this.pointType = pointType;
        this.pointName = pointName;
        this.extensions = extensions == null ? Collections.<T>emptyList() : new ArrayList<>(extensions);
    }

    /**
     * Calls the function on each registered extension, in registration order, instead of the
     * default; with no extension registered, calls it on the default implementation (if any).
     * Gives the results in call order.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (!extensions.isEmpty()) {
            for (T extension : extensions) {
                results.add(call.apply(extension));
            }
        } else if (defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }
}
