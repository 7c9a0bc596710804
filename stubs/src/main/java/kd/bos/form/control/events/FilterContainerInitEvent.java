// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** Fired by a filter container when it is initialised; plug-ins change the scheme/common filter columns. */
public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<FilterColumn> commonFilterColumns = new ArrayList<FilterColumn>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<FilterColumn>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public void setCommonFilterColumns(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public void setSchemeFilterColumns(List<FilterColumn> schemeFilterColumns) {
        this.schemeFilterColumns = schemeFilterColumns;
    }
}
