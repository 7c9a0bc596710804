// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Common part of list pages: the listed entity (bill form id), its columns (metadata "listColumns", else number and
 * name), its query (show-parameter filters, the HR default filter on current versions, the plug-ins' setFilter
 * filters), its rows (read by the ListDataProvider, formatted by packageData), selection and focused row, the list
 * events of the plug-ins, and the standard operations run on the selected rows.
 */
public abstract class AbstractListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private List<IListColumn> columns = new ArrayList<IListColumn>();
    private ListDataProvider provider = new ListDataProvider();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, String>> shownRows = new ArrayList<Map<String, String>>();

    @Override
    public String getBillFormId() {
        if (getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter) getFormShowParameter()).getBillFormId();
        }
        return null;
    }

    @Override
    protected String name() {
        return getBillFormId() + " list";
    }

    @Override
    protected boolean showsFields() {
        return false;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    private final Map<String, String> summaries = new LinkedHashMap<String, String>();

    /** The footer sums as shown (column key -> text), after the last refresh. */
    public Map<String, String> getShownSummaries() {
        return summaries;
    }

    /** The rows as the user sees them (column key -> shown text, with "id"). */
    public List<Map<String, String>> getShownRows() {
        return shownRows;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<AbstractListPlugin>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    // ---- building the list (called while the page opens) ----

    /** Columns, data provider and filter panel: beforeCreateListColumns, beforeCreateListDataProvider, filterContainerInit. */
    public void createList() {
        MainEntityType type = MetadataRegistry.get().getType(getBillFormId());
        List<String> keys = new ArrayList<String>();
        if (getMeta() != null && getMeta().json != null && getMeta().json.getJSONArray("listColumns") != null) {
            for (Object key : getMeta().json.getJSONArray("listColumns")) {
                keys.add(String.valueOf(key));
            }
        } else {
            for (String key : new String[] {"number", "name"}) {
                if (type.getProperty(key) != null) {
                    keys.add(key);
                }
            }
        }
        columns = new ArrayList<IListColumn>();
        for (String key : keys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setFieldName(key);
            IDataEntityProperty p = type.findProperty(key);
            column.setCaption(p != null && p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(key));
            columns.add(column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this);
        columnArgs.setListColumns(columns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        columns = columnArgs.getListColumns();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        if (providerArgs.getListDataProvider() != null) {
            provider = providerArgs.getListDataProvider();
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(filterArgs);
        }
        for (Control control : new ArrayList<Control>(getControls().values())) {
            if (control instanceof FilterContainer) {
                FilterContainerInitEvent initEvent = new FilterContainerInitEvent(control);
                initEvent.setCommonFilterColumns(filterArgs.getCommonFilterColumns());
                initEvent.setSchemeFilterColumns(filterArgs.getSchemeFilterColumns());
                for (FilterContainerInitListener listener : ((FilterContainer) control).getFilterContainerInitListeners()) {
                    listener.filterContainerInit(initEvent);
                }
            }
        }
        BillList list = getBillList();
        for (AbstractListPlugin plugin : listPlugins()) {
            list.addListRowClickListener(plugin);
        }
    }

    /** The list's current filter: show-parameter filters, the HR default filter and the plug-ins' setFilter filters. */
    public ListFilterParameter buildFilter() {
        List<QFilter> filters = new ArrayList<QFilter>();
        String orderBy = null;
        if (getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter given = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
            filters.addAll(given.getQFilters());
            orderBy = given.getOrderBy();
        }
        // the default shows the current versions, unless the list was opened on the versions (a history list)
        if (getMeta() != null && "his".equals(getMeta().type)
                && filters.stream().noneMatch(f -> f != null && "iscurrentversion".equals(f.getProperty()))) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        BillList list = getBillList();
        if (orderBy == null && list != null) {
            orderBy = list.getOrderBy();
        }
        SetFilterEvent event = new SetFilterEvent(list);
        event.setQFilters(filters);
        event.setOrderBy(orderBy);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(event);
        }
        if (list != null) {
            for (SetFilterListener listener : list.getSetFilterListeners()) {
                listener.setFilter(event);
            }
        }
        List<QFilter> all = new ArrayList<QFilter>();
        if (event.getQFilters() != null) {
            for (QFilter f : event.getQFilters()) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        all.addAll(event.getCustomQFilters());
        return new ListFilterParameter(all, event.getOrderBy());
    }

    private String selectFields() {
        StringBuilder select = new StringBuilder("id");
        for (IListColumn column : columns) {
            String key = column.getListFieldKey();
            if (key != null && !"id".equals(key) && !Boolean.FALSE.equals(getVisibility().get(key))) {
                select.append(", ").append(key);
            }
        }
        return select.toString();
    }

    /** The shown columns the entity can read (a plug-in's dynamic column is filled by its data provider). */
    private String queryFields() {
        MainEntityType type = MetadataRegistry.get().getType(getBillFormId());
        StringBuilder select = new StringBuilder("id");
        for (String key : selectFields().split(", ")) {
            String head = key.indexOf('.') > 0 ? key.substring(0, key.indexOf('.')) : key;
            if (!"id".equals(key) && (type == null || type.findProperty(head) != null || "fseq".equals(key))) {
                select.append(", ").append(key);
            }
        }
        return select.toString();
    }

    /** Reads the rows again with the current filter and prints them. */
    @Override
    public void refresh() {
        ListFilterParameter filter = buildFilter();
        QueryBuilder query = new QueryBuilder();
        query.setEntityName(getBillFormId());
        query.setSelectFields(queryFields());
        query.setFilters(filter.getQFilters().toArray(new QFilter[0]));
        query.setOrderBy(filter.getOrderBy());
        provider.setQueryBuilder(query);
        rows = provider.getData(0, 0);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforePackageData(before);
        }
        shownRows.clear();
        String[] keys = selectFields().split(", ");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, String> shown = new LinkedHashMap<String, String>();
            for (String key : keys) {
                Object value = row.getDataEntityType().getProperty(key) == null ? null : row.get(key);
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(key, key), row, i, value);
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.packageData(event);
                }
                shown.put(key, show(event.isFormatValueSet() ? event.getFormatValue() : value));
            }
            shownRows.add(shown);
        }
        print("rows (" + rows.size() + "):");
        for (int i = 0; i < shownRows.size(); i++) {
            List<String> cells = new ArrayList<String>();
            for (Map.Entry<String, String> cell : shownRows.get(i).entrySet()) {
                cells.add(cell.getKey() + "=" + cell.getValue());
            }
            FormRuntime.print("    #" + (i + 1) + " " + String.join(" | ", cells));
        }
        // the footer: sums of the summed columns
        summaries.clear();
        if (!rows.isEmpty()) {
            List<String> sums = new ArrayList<String>();
            for (kd.bos.entity.list.SummaryResult sum : provider.getSummaryResults()) {
                Object v = sum.getNumberPrecision() != null ? sum.getNumberPrecision().getResult() : sum.getValue();
                summaries.put(sum.getFieldKey(), show(v));
                sums.add(sum.getFieldKey() + "=" + show(v));
            }
            if (!sums.isEmpty()) {
                FormRuntime.print("    sum " + String.join(" | ", sums));
            }
        }
        // rows that are gone are no longer selected
        List<Object> pks = new ArrayList<Object>();
        for (DynamicObject row : rows) {
            pks.add(row.get("id"));
        }
        selectedRows.removeIf(r -> !pks.contains(r.getPrimaryKeyValue()));
        if (focusRow != null && !pks.contains(focusRow.getPrimaryKeyValue())) {
            focusRow = null;
        }
        syncBillList();
    }

    /** Number of rows matching the current filter. */
    public int queryDataCount() {
        ListFilterParameter filter = buildFilter();
        QueryBuilder query = new QueryBuilder();
        query.setEntityName(getBillFormId());
        query.setSelectFields("id");
        query.setFilters(filter.getQFilters().toArray(new QFilter[0]));
        ListDataProvider counter = new ListDataProvider();
        counter.setQueryBuilder(query);
        return counter.getRealCount();
    }

    private ListSelectedRow rowInfo(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow info = new ListSelectedRow(row.get("id"));
        info.setRowKey(index);
        if (row.getDataEntityType().getProperty("number") != null) {
            info.setNumber(row.getString("number"));
            info.setBillNo(row.getString("number"));
        }
        if (row.getDataEntityType().getProperty("name") != null) {
            info.setName(row.getString("name"));
        }
        return info;
    }

    private void syncBillList() {
        BillList list = getBillList();
        if (list != null) {
            list.setSelectedRows(selectedRows);
            list.setFocusRow(focusRow);
        }
    }

    /** The user selects rows (indexes from 0); the last one gets the focus; listRowClick is fired. */
    public void select(int... indexes) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (int index : indexes) {
            if (index < 0 || index >= rows.size()) {
                print("no row #" + (index + 1));
                return;
            }
            selection.add(rowInfo(index));
        }
        selectedRows = selection;
        focusRow = selection.isEmpty() ? null : selection.get(selection.size() - 1);
        syncBillList();
        print("selected " + selection.size() + " row(s): " + java.util.Arrays.toString(selection.getPrimaryKeyValues()));
        ListRowClickEvent event = new ListRowClickEvent(getBillList(), selectedRows, focusRow);
        for (ListRowClickListener listener : new ArrayList<ListRowClickListener>(getBillList().getListRowClickListeners())) {
            listener.listRowClick(event);
        }
    }

    /** The user clicks the hyperlink of a cell: billListHyperLinkClick, else the record opens. */
    public void hyperLink(String fieldName, int index) {
        if (index < 0 || index >= rows.size()) {
            print("no row #" + (index + 1));
            return;
        }
        focusRow = rowInfo(index);
        syncBillList();
        HyperLinkClickArgs args = new HyperLinkClickArgs(this,
                new HyperLinkClickEvent(getBillList(), fieldName, index));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId(getBillFormId());
            show.setPkId(focusRow.getPrimaryKeyValue());
            show.setStatus(OperationStatus.EDIT);
            showForm(show);
        }
    }

    // ---- operations on the selected rows ----

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return selectedRows;
    }

    /** The list export: the shown rows (the selected ones, else all) with the shown columns, as an xlsx download. */
    private OperationResult exportRows() {
        List<Object> pks = new ArrayList<Object>(java.util.Arrays.asList(selectedRows.getPrimaryKeyValues()));
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(getBillFormId());
        int r = 0;
        for (Map<String, String> shown : shownRows) {
            if (!pks.isEmpty() && !pks.contains(Long.valueOf(shown.get("id")))) {
                continue;
            }
            if (r == 0) {
                org.apache.poi.ss.usermodel.Row head = sheet.createRow(r++);
                int c = 0;
                for (String key : shown.keySet()) {
                    head.createCell(c++).setCellValue(key);
                }
            }
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(r++);
            int c = 0;
            for (String value : shown.values()) {
                row.createCell(c++).setCellValue(value);
            }
        }
        String url = kd.sit.sitbp.business.helper.excel.ExcelHelper.storeFile(book, getBillFormId() + ".xlsx");
        download(url);
        OperationResult result = new OperationResult();
        result.setBillCount(Math.max(r - 1, 0));
        return result;
    }

    @Override
    protected ListSelectedRow focusRowForOperation() {
        return focusRow;
    }

    @Override
    protected OperationResult runStandardOperation(String type, FormOperate operate) {
        if ("new".equals(type) || "addnew".equals(type)) {
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId(getBillFormId());
            show.setStatus(OperationStatus.ADDNEW);
            showForm(show);
            return new OperationResult();
        }
        if ("exportlist".equals(type)) {
            return exportRows();
        }
        if (selectedRows.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setShowMessage(false);
            showTipNotification("请选择要执行操作的数据。");
            return result;
        }
        MainEntityType type2 = MetadataRegistry.get().getType(getBillFormId());
        DynamicObject[] data = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), type2);
        return kd.bos.service.operation.OperationServiceImpl.invoke(operate.getOperateKey(), type, getBillFormId(), data,
                operate.getOption());
    }

    @Override
    protected String operationEntity() {
        return getBillFormId();
    }

    /** The selected rows' records, for an operation without standard work and its plug-ins. */
    @Override
    protected DynamicObject[] dataForOperation() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), MetadataRegistry.get().getType(getBillFormId()));
    }

    @Override
    protected void afterOperation(String type, FormOperate operate, OperationResult result) {
        if (!operate.isCancelRefresh() && !operate.getOperateKey().startsWith("donothing")
                && !"refresh".equals(type) && !"close".equals(type) && !isClosed()) {
            refresh();
        }
    }
}
