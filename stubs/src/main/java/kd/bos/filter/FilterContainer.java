// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitListener;

/** The filter panel of a list. Plug-ins register to be called when it builds its filter columns. */
public class FilterContainer extends Container {

    private final List<FilterContainerInitListener> initListeners = new ArrayList<FilterContainerInitListener>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }
}
