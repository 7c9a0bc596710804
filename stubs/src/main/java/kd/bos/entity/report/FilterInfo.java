// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The values of a report's filter panel. */
public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        FilterItemInfo existing = getFilterItem(propName);
        if (existing != null) {
            existing.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    /** The item of the filter field {@code propName}, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName() != null && item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }
}
