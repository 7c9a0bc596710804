// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Fired when a list builds its query; plug-ins add QFilters and set the order. */
public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<QFilter> qFilters = new ArrayList<QFilter>();
    private String orderBy;
    private String fieldName;
    private List<QFilter> customQFilters = new ArrayList<QFilter>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The filter column being set (filterColumnSetFilter), or null for the list's own filter (setFilter). */
    public String getFieldName() {
        return fieldName;
    }

    /** Adds a filter the list applies on top of the user's and the plug-ins' filters. */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
