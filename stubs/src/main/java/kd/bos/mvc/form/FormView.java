// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.store.EntityMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * One opened form: page id, show parameter, model, page cache (shared by page id, see {@link PageCache}), parent
 * view, the controls by key (from the form's metadata), its plug-ins (in the metadata's order) and the return data.
 * What the user would see (notifications, confirms, opened forms, visibility, downloads) goes to the journal of
 * {@link FormRuntime}; operations run through the plug-ins' before/after events and OperationServiceHelper.
 */
public class FormView implements IFormView, AbstractFormDataModel.ChangeHandler {

    private List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private EntityMeta meta;
    private final Map<String, Boolean> visible = new LinkedHashMap<String, Boolean>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<String, Boolean>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<String, Map<String, Object>>();
    private boolean closed;

    private String pageId;
    private FormShowParameter formShowParameter;
    private IDataModel model;
    private IPageCache pageCache;
    private IFormView parentView;
    private Container rootControl;
    private final Map<String, Control> controls = new LinkedHashMap<String, Control>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    private Object returnData;

    public FormView() {
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    /** The metadata of the form (or of the listed entity), or null for a form without metadata. */
    public EntityMeta getMeta() {
        return meta;
    }

    public void setMeta(EntityMeta meta) {
        this.meta = meta;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Visibility set by the plug-ins (key -> visible); keys never set are visible. */
    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    protected String name() {
        return getEntityId();
    }

    protected void print(String line) {
        FormRuntime.print("  [" + name() + "] " + line);
    }

    /** Sets up the view of one page: the host calls this when it opens a form. */
    public void initialize(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.pageId = formShowParameter.getPageId();
        this.model = model;
        this.pageCache = new PageCache(pageId);
        SessionManager.getCurrent().put(pageId, this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        SessionManager.getCurrent().putFormShowParameter(pageId, formShowParameter);
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache == null) {
            pageCache = new PageCache(pageId);
        }
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && key != null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control == null && model != null && model.getDataEntityType() != null
                    && model.getDataEntityType().findProperty(key) != null) {
                // a field of the form without a declared control: its plain field editor
                Object p = model.getDataEntityType().findProperty(key);
                control = FormRuntime.newControl(key, p instanceof MulBasedataProp ? "mulbasedata"
                        : p instanceof BasedataProp ? "basedata" : "field", meta);
            }
            if (control != null) {
                addControl(control);
            }
        }
        return (T) control;
    }

    /** The controls created so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    /** Registers a control under its key and joins it to this view. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public Container getRootControl() {
        return rootControl;
    }

    public void setRootControl(Container rootControl) {
        this.rootControl = rootControl;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        if (serviceClass == kd.bos.form.IClientViewProxy.class && !services.containsKey(serviceClass)) {
            // the client's grid states are the grid controls' states (the host writes the user's selection there)
            services.put(serviceClass, new kd.bos.form.IClientViewProxy() {
                @Override
                public kd.bos.form.control.AbstractGrid.GridState getEntryState(String entryKey) {
                    for (Control c : controls.values()) {
                        if (c instanceof kd.bos.form.control.AbstractGrid && (entryKey.equals(c.getKey())
                                || entryKey.equals(((kd.bos.form.control.AbstractGrid) c).getEntryKey()))) {
                            return ((kd.bos.form.control.AbstractGrid) c).getEntryState();
                        }
                    }
                    return new kd.bos.form.control.AbstractGrid.GridState();
                }

                @Override
                public void addAction(String actionName, Object param) {
                    print("client action " + actionName + ": " + FormRuntime.json(param));
                }
            });
        }
        return (T) services.get(serviceClass);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && formShowParameter != null && formShowParameter.getParentPageId() != null) {
            return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        }
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the pending changes of that view are shown at once here: nothing to push
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle() != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            FormRuntime.openLater(parameter, this);
            return;
        }
        FormRuntime.open(parameter, this);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            print("close cancelled by a plug-in");
            return;
        }
        EventObject release = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.pageRelease(release);
        }
        closed = true;
        FormRuntime.closed(this);
        FormRuntime.print("closed " + name() + " [page " + pageId + "]"
                + (returnData == null ? "" : " returning " + FormRuntime.json(returnData)));
        CloseCallBack callBack = formShowParameter == null ? null : formShowParameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (callBack != null && parent instanceof FormView) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : ((FormView) parent).getPlugins()) {
                if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey);
        operate.setView(this);
        operate.setEntityId(getEntityId());
        // the operation's name from the metadata ({"type", "name"})
        com.alibaba.fastjson.JSONObject ops = meta == null || meta.json == null ? null : meta.json.getJSONObject("operations");
        if (ops != null && ops.get(operateKey) instanceof com.alibaba.fastjson.JSONObject
                && ops.getJSONObject(operateKey).getString("name") != null) {
            operate.setOperateName(new LocaleString(ops.getJSONObject(operateKey).getString("name")));
        }
        operate.setOption(option == null ? OperateOption.create() : option);
        ListSelectedRowCollection selected = selectedRowsForOperation();
        operate.setListSelectedData(selected);
        operate.setListFocusRow(focusRowForOperation());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            result.setShowMessage(false);
            print("operation " + operateKey + " cancelled by a plug-in");
            return result;
        }
        String type = meta == null ? null : meta.operations.get(operateKey);
        com.alibaba.fastjson.JSONObject spec = null;
        if (type != null && type.startsWith("{")) {
            // {"type": .., "name": .., ...}: the operation's designed parameters
            spec = com.alibaba.fastjson.JSON.parseObject(type);
            type = spec.getString("type");
        }
        if (type == null) {
            type = operateKey;
        }
        if (operateKey.startsWith("donothing") || "donothing".equals(type)) {
            // no standard work on the data; the operation plug-ins the entity names on the key do theirs
            result = kd.bos.service.operation.OperationServiceImpl.invoke(operateKey, "donothing", operationEntity(),
                    dataForOperation(), operate.getOption());
        } else if ("refresh".equals(type) && meta != null && "report".equals(meta.type)) {
            result = new OperationResult();
            reportQuery();
        } else if ("refresh".equals(type)) {
            result = new OperationResult();
            refresh();
        } else if ("close".equals(type)) {
            result = new OperationResult();
            close();
        } else if ("importdata_hr".equals(type) && spec != null) {
            // the HR import: its start page for the entity, with the import plug-in the operation names
            result = new OperationResult();
            FormShowParameter start = new FormShowParameter();
            start.setFormId(spec.getString("form"));
            start.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
            start.setCustomParam("importEntity", spec.getString("entity") != null ? spec.getString("entity") : getEntityId());
            start.setCustomParam("importPlugin", spec.getString("importPlugin"));
            showForm(start);
        } else if ("exportentry".equals(type) && spec != null && model != null && model.getDataEntity() != null) {
            // the rows of the entry the operation names, as a workbook the user downloads
            result = new OperationResult();
            download(exportEntry(spec.getString("entry")));
        } else if ("deleteentry".equals(type)) {
            // removes the rows the user selected in the entry grids
            result = new OperationResult();
            for (Control c : new ArrayList<Control>(controls.values())) {
                if (c instanceof kd.bos.form.control.AbstractGrid && model instanceof kd.bos.entity.datamodel.AbstractFormDataModel
                        && ((kd.bos.form.control.AbstractGrid) c).getSelectRows().length > 0) {
                    kd.bos.form.control.AbstractGrid grid = (kd.bos.form.control.AbstractGrid) c;
                    ((kd.bos.entity.datamodel.AbstractFormDataModel) model).deleteEntryRows(
                            grid.getEntryKey() == null ? grid.getKey() : grid.getEntryKey(), grid.getSelectRows());
                    grid.selectRows(new int[0], -1);
                }
            }
        } else if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            result = new OperationResult();
            moveEntryRows("moveentryup".equals(type));
        } else if ("new".equals(type) && newData()) {
            result = new OperationResult();
        } else if ("newentry".equals(type) || "deleteentry".equals(type)) {
            result = entryOperation(type);
        } else {
            result = runStandardOperation(type, operate);
        }
        print("operation " + operateKey + (type.equals(operateKey) ? "" : " (" + type + ")") + ": "
                + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null || !result.isSuccess() && result.isShowMessage() ? ""
                        : " - " + result.getMessage()));
        // a page shown read-only turns editable with a modify operation, and read-only again once saved
        if (result.isSuccess() && getFormShowParameter() != null) {
            if (java.util.Arrays.asList("edit", "modify", "modifyafteraudit").contains(type)
                    && getFormShowParameter().getStatus() == kd.bos.bill.OperationStatus.VIEW) {
                getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.EDIT);
                modifiedFromView = true;
            } else if (modifiedFromView && java.util.Arrays.asList("save", "saveafteraudit").contains(type)) {
                getFormShowParameter().setStatus(kd.bos.bill.OperationStatus.VIEW);
                modifiedFromView = false;
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        afterOperation(type, operate, result);
        return result;
    }

    /**
     * Entry operations on the form's (first) entry grid: "newentry" adds a row and focuses it, "deleteentry" deletes
     * the selected rows.
     */
    protected OperationResult entryOperation(String type) {
        OperationResult result = new OperationResult();
        kd.bos.form.control.EntryGrid grid = null;
        for (Control c : getControls().values()) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                grid = (kd.bos.form.control.EntryGrid) c;
                break;
            }
        }
        if (grid == null || model == null) {
            result.setSuccess(false);
            result.setMessage("no entry grid for " + type);
            return result;
        }
        String entry = grid.getEntryKey() != null ? grid.getEntryKey() : grid.getKey();
        kd.bos.entity.datamodel.AbstractFormDataModel m = (kd.bos.entity.datamodel.AbstractFormDataModel) model;
        if ("newentry".equals(type)) {
            int row = m.createNewEntryRow(entry);
            m.setEntryCurrentRowIndex(entry, row);
            grid.selectRows(new int[] {row}, row);
        } else {
            int[] rows = grid.getSelectRows();
            if (rows != null && rows.length > 0) {
                m.deleteEntryRows(entry, rows);
                grid.selectRows(new int[0], -1);
            }
        }
        return result;
    }

    /** moveentryup / moveentrydown: each row selected in a grid moves one row up / down, the selection with it. */
    private void moveEntryRows(boolean up) {
        for (Control c : new ArrayList<Control>(controls.values())) {
            if (!(c instanceof kd.bos.form.control.AbstractGrid)
                    || ((kd.bos.form.control.AbstractGrid) c).getSelectRows().length == 0) {
                continue;
            }
            kd.bos.form.control.AbstractGrid grid = (kd.bos.form.control.AbstractGrid) c;
            String entry = grid.getEntryKey() != null ? grid.getEntryKey() : grid.getKey();
            DynamicObjectCollection data = model.getEntryEntity(entry);
            int[] rows = grid.getSelectRows().clone();
            java.util.Arrays.sort(rows);
            int[] moved = new int[rows.length];
            for (int k = 0; k < rows.length; k++) {
                int i = up ? k : rows.length - 1 - k;
                int to = up ? rows[i] - 1 : rows[i] + 1;
                int neighbour = k == 0 ? -2 : moved[up ? i - 1 : i + 1];
                if (to < 0 || to >= data.size() || to == neighbour) {
                    moved[i] = rows[i];
                } else {
                    data.add(to, data.remove(rows[i]));
                    moved[i] = to;
                }
            }
            AbstractFormDataModel.renumber(data);
            grid.selectRows(moved, moved[moved.length - 1]);
            ((AbstractFormDataModel) model).setEntryCurrentRowIndex(entry, moved[0]);
            return;
        }
        print("no row selected to move");
    }

    /** The rows of an entry of the form's data in a workbook (captions = field names); its file-store url. */
    private String exportEntry(String entryKey) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(entryKey);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet(entryKey);
            List<String> fields = new ArrayList<String>();
            for (Object p : rows.getDynamicObjectType().getProperties()) {
                String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
                if (!name.endsWith("_id") && !"id".equals(name) && !"seq".equals(name)) {
                    fields.add(name);
                }
            }
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    row.createCell(c).setCellValue(show(rows.get(r).get(fields.get(c))));
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            wb.write(out);
            return kd.bos.fileservice.LocalFileStore.save("tempfile/export/" + System.nanoTime() + "/" + getEntityId() + "_"
                    + entryKey + ".xlsx", new java.io.ByteArrayInputStream(out.toByteArray()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot export " + entryKey + ": " + e, e);
        }
    }

    /** Operation "new" on an edit page: puts a new data entity in the page (false: the page has no data to renew). */
    protected boolean newData() {
        return false;
    }

    /** The rows an operation of this view works on (a list: the selected rows). */
    /** The entity whose operations the view runs. */
    protected String operationEntity() {
        return getEntityId();
    }

    /** The data entities an operation without standard work hands to its plug-ins: the form's record, if stored. */
    protected DynamicObject[] dataForOperation() {
        DynamicObject data = model == null ? null : model.getDataEntity();
        EntityMeta entity = kd.bos.orm.store.MetadataRegistry.get().find(getEntityId());
        return data == null || entity == null || "dynamic".equals(entity.type) ? new DynamicObject[0] : new DynamicObject[] {data};
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return null;
    }

    protected ListSelectedRow focusRowForOperation() {
        return null;
    }

    /** Runs a standard operation (save, submit, audit, delete, ...) on the form's data entity. */
    protected OperationResult runStandardOperation(String type, FormOperate operate) {
        DynamicObject data = model == null ? null : model.getDataEntity();
        if (data == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("no data to run " + type + " on");
            return result;
        }
        OperationResult result = kd.bos.service.operation.OperationServiceImpl.invoke(operate.getOperateKey(), type,
                getEntityId(), new DynamicObject[] {data}, operate.getOption());
        if (result.isSuccess() && model != null) {
            model.setDataChanged(false);
        }
        return result;
    }

    /** After an operation: a list reloads its rows unless the operation said not to. */
    protected void afterOperation(String type, FormOperate operate, OperationResult result) {
    }

    /** Reloads the view's data (a form: its record; a list: its rows). */
    /**
     * A report's query: the filter panel's fields become the query's filter items (a multi base data field gives
     * the picked records); every report plug-in may refuse it (verifyQuery), then each gets beforeQuery.
     */
    private void reportQuery() {
        kd.bos.entity.report.FilterInfo filter = new kd.bos.entity.report.FilterInfo();
        DynamicObject data = model.getDataEntity();
        if (data != null) {
            for (Object o : data.getDataEntityType().getProperties()) {
                kd.bos.dataentity.metadata.IDataEntityProperty p = (kd.bos.dataentity.metadata.IDataEntityProperty) o;
                Object value = data.get(p.getName());
                if (p instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection picked = new DynamicObjectCollection();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (row.getDynamicObject("fbasedataid") != null) {
                            picked.add(row.getDynamicObject("fbasedataid"));
                        }
                    }
                    value = picked;
                }
                filter.addFilterItem(p.getName(), value);
            }
        }
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
        param.setFilter(filter);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin
                    && !((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                print("report query refused by a plug-in");
                return;
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        print("report queried");
    }

    /** Whether a modify operation made this read-only page editable (a save makes it read-only again). */
    private boolean modifiedFromView;

    public void refresh() {
        if (model instanceof AbstractFormDataModel && model.getDataEntity() != null
                && model.getDataEntity().getPkValue() != null && !Long.valueOf(0L).equals(model.getDataEntity().getPkValue())
                && model.getDataEntityType() != null) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[] {model.getDataEntity().getPkValue()},
                    model.getDataEntityType());
            if (loaded != null && loaded.length > 0) {
                ((AbstractFormDataModel) model).setDataEntity(model.getDataEntityType(), loaded[0]);
                EventObject event = new EventObject(this);
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.afterLoadData(event);
                }
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.beforeBindData(event);
                }
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.afterBindData(event);
                }
            }
        } else if (!(this instanceof kd.bos.list.IListView)) {
            // a page without a record (a dynamic form) binds its data again
            EventObject event = new EventObject(this);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeBindData(event);
            }
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterBindData(event);
            }
            printContent();
        }
        print("refreshed");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder b = new StringBuilder(result.isSuccess() ? "operation result: " : "operation failed: ");
        b.append(result.getMessage() == null ? "" : result.getMessage());
        for (Object info : result.getAllErrorOrValidateInfo()) {
            b.append(" | ").append(info instanceof kd.bos.entity.operate.result.IOperateInfo
                    ? ((kd.bos.entity.operate.result.IOperateInfo) info).getMessage() : String.valueOf(info));
        }
        print(b.toString());
    }

    /**
     * The tip, error, success, message and field-tip methods below only print a line through
     * FormRuntime.print here, while the platform displays them to the user on the page.
     */
    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        print("field tip: " + FormRuntime.json(fieldTip));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        FormRuntime.confirm(this, null, message, options, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        FormRuntime.confirm(this, null, message, options, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        FormRuntime.confirm(this, null, message, options, callBack, btnNameMaps, customValue);
    }

    /** The platform's confirm with a message and its detail text (shown below the message). */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        FormRuntime.confirm(this, null, detail == null || detail.isEmpty() ? message : message + "\n" + detail, options,
                callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        FormRuntime.confirm(this, null, detail == null || detail.isEmpty() ? message : message + "\n" + detail, options,
                callBack, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        FormRuntime.confirm(this, null, detail == null || detail.isEmpty() ? message : message + "\n" + detail, options,
                callBack, btnNameMaps, customValue);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only recorded in this view's map, which getVisibility and printContent
        // read; the platform shows or hides the controls on the user's page. A null argument
        // counts as hidden here.
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        // Here the enabled state is only recorded in a map keyed by control key, or by key plus
        // "#" and the row for the row overload; the platform locks or unlocks the controls on the
        // user's page.
        for (String key : keys) {
            this.enabled.put(key, Boolean.TRUE.equals(enabled));
        }
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, Boolean.TRUE.equals(enabled));
        }
    }

    @Override
    public void updateView() {
        // values are read from the model when shown: nothing to push
    }

    @Override
    public void updateView(String key) {
        // values are read from the model when shown: nothing to push
    }

    @Override
    public void updateView(String key, int row) {
        // values are read from the model when shown: nothing to push
    }

    @Override
    public void setFormTitle(LocaleString title) {
        // Here the new title is only printed, while the platform changes the title the user sees
        // on the page.
        print("title: " + title);
    }

    @Override
    public void download(String url) {
        // Here the url is only printed, while the platform has the user's browser download the
        // file.
        print("download: " + url);
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            addControl(control);
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            if (!controls.containsKey(key)) {
                addControl(FormRuntime.newControl(key, null, meta));
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    // ---- model changes -> plug-ins ----

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforePropertyChanged(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData change = e.getChangeSet()[0];
        print("changed " + (e.getProperty() == null ? "?" : e.getProperty().getName()) + ": "
                + FormView.show(change.getOldValue()) + " -> " + FormView.show(change.getNewValue()));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(e);
        }
    }

    /** A value as the user reads it: base data by number/name, dates as yyyy-MM-dd. */
    public static String show(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String name = d.containsProperty("name") ? d.getString("name") : null;
            String number = d.containsProperty("number") ? d.getString("number") : null;
            return (number == null ? "" : number + " ") + (name == null ? "#" + d.getPkValue() : name);
        }
        if (v instanceof java.util.Collection) {
            List<String> parts = new ArrayList<String>();
            for (Object o : (java.util.Collection<?>) v) {
                parts.add(show(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? ((DynamicObject) o).get("fbasedataid") : o));
            }
            return "[" + String.join(", ", parts) + "]";
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /** Prints what the opened form shows: its head field values, label texts and the hidden controls. */
    public void printContent() {
        if (showsFields() && model != null && model.getDataEntity() != null) {
            List<String> parts = new ArrayList<String>();
            for (Object p : model.getDataEntity().getDataEntityType().getProperties()) {
                IDataEntityProperty property = (IDataEntityProperty) p;
                if (property instanceof kd.bos.entity.property.EntryProp || property.getName().endsWith("_id")) {
                    continue;
                }
                String value = show(model.getDataEntity().get(property.getName()));
                if (!value.isEmpty() && !"0".equals(value) && !"false".equals(value)) {
                    parts.add(property.getName() + "=" + value);
                }
            }
            if (!parts.isEmpty()) {
                print("fields: " + String.join(", ", parts));
            }
        }
        List<String> labels = new ArrayList<String>();
        for (Control c : controls.values()) {
            if (c instanceof Label && ((Label) c).getText() != null && !Boolean.FALSE.equals(visible.get(c.getKey()))) {
                labels.add(c.getKey() + "=" + ((Label) c).getText());
            }
        }
        if (!labels.isEmpty()) {
            print("labels: " + String.join(", ", labels));
        }
        List<String> tips = new ArrayList<String>();
        for (Control c : controls.values()) {
            for (kd.bos.entity.Tips tip : c.getTips()) {
                tips.add(c.getKey() + "=" + (tip.getContent() == null ? "" : tip.getContent().toString()));
            }
        }
        if (!tips.isEmpty()) {
            print("tips: " + String.join(", ", tips));
        }
        List<String> hidden = new ArrayList<String>();
        List<String> shown = new ArrayList<String>();
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            Control c = controls.get(e.getKey());
            if (!e.getValue()) {
                hidden.add(e.getKey());
            } else if (!(c instanceof Label && ((Label) c).getText() != null)) {
                shown.add(e.getKey());
            }
        }
        if (!shown.isEmpty()) {
            print("shown: " + String.join(", ", shown));
        }
        if (!hidden.isEmpty()) {
            print("hidden: " + String.join(", ", hidden));
        }
    }

    /** Whether the page shows the fields of its data entity (a list shows rows instead). */
    protected boolean showsFields() {
        return true;
    }
}
