// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** Fired when a list filter panel is initialised; plug-ins change the common/fast/scheme filter columns. */
public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<FilterColumn> commonFilterColumns = new ArrayList<FilterColumn>();
    private List<FilterColumn> fastFilterColumns = new ArrayList<FilterColumn>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<FilterColumn>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
