// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.AbstractListView;

/**
 * The list control of a list page (key usually "billlistap"): the entity listed, its order, the selected and
 * focused rows, cell styles, and listeners. Its filter, count and rows are those of its list page.
 */
public class BillList extends Container {

    private String entityId;
    private String billFormId;
    private String orderBy;
    private String queryType;
    private boolean indexMode;
    private String listGridViewKey = "gridview";
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private List<CellStyle> cellStyles = new ArrayList<CellStyle>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<ListRowClickListener>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<SetFilterListener>();

    public BillList() {
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setIndexMode(boolean indexMode) {
        this.indexMode = indexMode;
    }

    /** Key of the grid (ListGridView) holding the list columns. */
    public String getListGridViewKey() {
        return listGridViewKey;
    }

    public void setListGridViewKey(String listGridViewKey) {
        this.listGridViewKey = listGridViewKey;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Set by the host when the user selects rows. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    /** Set by the host when the user clicks a row. */
    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles == null ? new ArrayList<CellStyle>() : cellStyles;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    private AbstractListView listView() {
        if (!(getView() instanceof AbstractListView)) {
            throw new IllegalStateException("the list control " + getKey() + " is not on a list page");
        }
        return (AbstractListView) getView();
    }

    /**
     * The list's current filter: show-parameter filters, plug-in setFilter filters and the filter panel. A list
     * embedded in another form filters through its own setFilter listeners.
     */
    public ListFilterParameter generalFilterParameter() {
        if (!(getView() instanceof AbstractListView)) {
            kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this);
            event.setQFilters(new ArrayList<kd.bos.orm.query.QFilter>());
            event.setOrderBy(orderBy);
            for (SetFilterListener listener : setFilterListeners) {
                listener.setFilter(event);
            }
            List<kd.bos.orm.query.QFilter> all = new ArrayList<kd.bos.orm.query.QFilter>(event.getQFilters());
            all.addAll(event.getCustomQFilters());
            return new ListFilterParameter(all, event.getOrderBy());
        }
        return listView().buildFilter();
    }

    /** Number of rows matching the current filter. */
    public int queryBillDataCount() {
        if (!(getView() instanceof AbstractListView)) {
            kd.bos.mvc.list.ListDataProvider counter = new kd.bos.mvc.list.ListDataProvider();
            kd.bos.entity.list.QueryBuilder query = new kd.bos.entity.list.QueryBuilder();
            query.setEntityName(entityId);
            query.setSelectFields("id");
            query.setFilters(generalFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
            counter.setQueryBuilder(query);
            return counter.getRealCount();
        }
        return listView().queryDataCount();
    }

    /** Reloads the rows. */
    public void refresh() {
        listView().refresh();
    }
}
