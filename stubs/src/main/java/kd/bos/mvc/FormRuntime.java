// Stand-in internal helper (not a platform class): the open views of the host, their plug-ins and controls, and what the host prints.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityMeta;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The client side of the one user session: opens forms and lists from their metadata (view, model, controls,
 * plug-ins in the metadata's order, the opening events in the platform's order), keeps the open views in opening
 * order (the last one the user works in is the current one), the pending confirm, and a journal of what the user
 * sees (notifications, confirms, opened/closed forms, changed values, list rows, downloads). The host reads the
 * journal after each user action.
 */
public final class FormRuntime {

    private static final List<String> JOURNAL = new ArrayList<String>();
    private static final List<FormView> OPEN = new ArrayList<FormView>();
    private static Pending pending;
    private static int pageCounter;

    private static final class Pending {
        final FormView view;
        final String message;
        final MessageBoxOptions options;
        final ConfirmCallBackListener callBack;
        final String customValue;

        Pending(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener callBack,
                String customValue) {
            this.view = view;
            this.message = message;
            this.options = options;
            this.callBack = callBack;
            this.customValue = customValue;
        }
    }

    private FormRuntime() {
    }

    // ---- journal ----

    public static synchronized void print(String line) {
        JOURNAL.add(line);
    }

    /** What was printed since the last call, one line each. */
    private static final List<Runnable> DEFERRED = new ArrayList<Runnable>();

    /**
     * An embedded page (InContainer) opens after the event that asked for it, as on the platform's client: the
     * caller gets its page id at once and may prepare the page's cache before it opens.
     */
    public static void openLater(final FormShowParameter p, final IFormView parent) {
        synchronized (FormRuntime.class) {
            if (p.getPageId() == null) {
                String entity = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                        ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
                p.setPageId(entity + "-" + (++pageCounter));
            }
            DEFERRED.add(() -> open(p, parent));
        }
    }

    /** Runs the action after the current user action, as the platform's client does a page's timer work. */
    public static void later(Runnable action) {
        synchronized (FormRuntime.class) {
            DEFERRED.add(action);
        }
    }

    /** Opens the pages asked for with {@link #openLater} (the host calls it after each user action). */
    public static void openDeferred() {
        while (true) {
            Runnable next;
            synchronized (FormRuntime.class) {
                if (DEFERRED.isEmpty()) {
                    return;
                }
                next = DEFERRED.remove(0);
            }
            next.run();
        }
    }

    public static synchronized List<String> drain() {
        List<String> lines = new ArrayList<String>(JOURNAL);
        JOURNAL.clear();
        return lines;
    }

    public static String json(Object value) {
        return JSON.toJSONString(plain(value, 0), SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat);
    }

    /** Data entities as the user reads them: a row as its non-empty values, a referenced record as its text. */
    private static Object plain(Object value, int depth) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) value;
            if (depth > 0 && o.getDataEntityType() instanceof kd.bos.entity.MainEntityType) {
                return FormView.show(o);
            }
            Map<String, Object> row = new java.util.LinkedHashMap<String, Object>();
            for (Object p : o.getDataEntityType().getProperties()) {
                String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
                Object v = name.endsWith("_id") ? null : plain(o.get(name), depth + 1);
                if (v != null && !"".equals(v) && !(v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())) {
                    row.put(name, v);
                }
            }
            return row;
        }
        if (value instanceof java.util.Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (java.util.Collection<?>) value) {
                list.add(plain(o, depth + 1));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new java.util.LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), depth + 1));
            }
            return map;
        }
        return value;
    }

    // ---- open views ----

    /** The view the user works in: the last opened one that is not embedded in another form. */
    public static synchronized FormView current() {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            ShowType type = OPEN.get(i).getFormShowParameter().getOpenStyle().getShowType();
            if (type != ShowType.InContainer) {
                return OPEN.get(i);
            }
        }
        return null;
    }

    public static synchronized List<FormView> openViews() {
        return new ArrayList<FormView>(OPEN);
    }

    /** Closes nothing: forgets every view, the pending confirm and the journal (a new session). */
    public static synchronized void reset() {
        for (FormView v : OPEN) {
            SessionManager.getCurrent().remove(v.getPageId());
        }
        OPEN.clear();
        JOURNAL.clear();
        DEFERRED.clear();
        pending = null;
    }

    public static synchronized void closed(FormView view) {
        OPEN.remove(view);
        SessionManager.getCurrent().remove(view.getPageId());
    }

    // ---- confirms ----

    public static synchronized void confirm(FormView view, String title, String message, MessageBoxOptions options,
            ConfirmCallBackListener callBack, Map<Integer, String> buttons, String customValue) {
        pending = new Pending(view, message, options, callBack, customValue);
        print("confirm" + (title == null ? "" : " [" + title + "]") + ": " + message
                + (options == null ? "" : " (" + options + (buttons == null || buttons.isEmpty() ? "" : " " + buttons) + ")")
                + (callBack == null ? "" : " -> " + callBack.getCallBackId()));
    }

    /** The user answers the pending confirm: yes (Yes/OK) or no (No/Cancel). */
    public static void answer(boolean yes) {
        Pending p;
        synchronized (FormRuntime.class) {
            p = pending;
            pending = null;
        }
        if (p == null) {
            print("(no confirm is open)");
            return;
        }
        MessageBoxResult result;
        if (yes) {
            result = MessageBoxResult.Yes;
        } else {
            result = p.options == MessageBoxOptions.YesNo || p.options == MessageBoxOptions.YesNoCancel
                    ? MessageBoxResult.No : MessageBoxResult.Cancel;
        }
        print("answered " + result + ": " + p.message);
        if (p.callBack == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(p.view, p.callBack.getCallBackId(), result);
        event.setCustomVaule(p.customValue);
        for (AbstractFormPlugin plugin : p.view.getPlugins()) {
            if (p.callBack.getClassName() == null || p.callBack.getClassName().equals(plugin.getClass().getName())) {
                plugin.confirmCallBack(event);
            }
        }
    }

    // ---- opening ----

    /**
     * Opens a form (or a list for a ListShowParameter) for the parent view (null: from the main menu): creates
     * the view and its model from the metadata, attaches the plug-ins and fires the opening events. Returns the
     * view, or null when a plug-in cancelled the opening.
     */
    public static FormView open(FormShowParameter p, IFormView parent) {
        boolean isList = p instanceof ListShowParameter;
        String entity = isList && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        if (isList && p.getFormId() == null) {
            p.setFormId("bos_list");
        }
        if (isList && ((ListShowParameter) p).getBillFormId() == null) {
            ((ListShowParameter) p).setBillFormId(entity);
        }
        EntityMeta meta = MetadataRegistry.get().find(entity);
        // a list form of its own (metadata type "list" over the entity) brings the list's plug-ins, controls,
        // operations and columns
        EntityMeta listForm = isList && !entity.equals(p.getFormId()) ? MetadataRegistry.get().find(p.getFormId()) : null;
        EntityMeta viewMeta = listForm != null && "list".equals(listForm.type) ? listForm : meta;
        synchronized (FormRuntime.class) {
            if (!p.hasPageId()) {
                p.setPageId(entity + "-" + (++pageCounter));
            }
        }
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
        }
        if (p.getCaption() == null && meta != null) {
            p.setCaption(meta.name);
        }
        try {
            p.getFormConfig();
        } catch (UnsupportedOperationException noConfig) {
            FormConfig config = new FormConfig();
            config.setCaption(new LocaleString(p.getCaption() == null ? entity : p.getCaption()));
            p.setFormConfig(config);
        }
        boolean isEntity = meta != null && !"dynamic".equals(meta.type) && !"report".equals(meta.type);
        FormView view;
        if (isList) {
            view = new ListView();
        } else if (p instanceof BillShowParameter || isEntity) {
            view = new BaseView();
        } else {
            view = new FormView();
        }
        FormDataModel model = new FormDataModel();
        MainEntityType type = meta == null ? null : MetadataRegistry.get().getType(entity);
        view.initialize(p, model);
        view.setParentView(parent);
        view.setMeta(viewMeta);
        model.setChangeHandler(view);
        createControls(view, viewMeta, isList, entity);
        List<AbstractFormPlugin> plugins = newPlugins(viewMeta == null ? Collections.<String>emptyList()
                : isList ? viewMeta.listPlugins : viewMeta.plugins);
        view.setPlugins(plugins);
        synchronized (FormRuntime.class) {
            OPEN.add(view);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            closed(view);
            print("not opened (a plug-in cancelled it): " + entity);
            return null;
        }
        print("opened " + (isList ? "list " + entity : "form " + entity) + " [" + p.getOpenStyle().getShowType() + ", page "
                + p.getPageId() + (parent == null ? "" : ", parent " + parent.getPageId()) + "]"
                + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
                + (pkIdOf(p) == null ? "" : " pk=" + pkIdOf(p))
                + (p.getCustomParams().isEmpty() ? "" : " params " + json(p.getCustomParams()).replaceAll("\"([^\"]{60})[^\"]{40,}\"", "\"$1...\"")));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, type);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        if (isList) {
            ((AbstractListView) view).createList();
        }
        Object pkId = pkIdOf(p);
        model.beginInit();
        try {
            if (pkId != null && type != null) {
                DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[] {pkId}, type);
                if (loaded == null || loaded.length == 0) {
                    closed(view);
                    view.showErrorNotification("数据不存在或已被删除: " + entity + " " + pkId);
                    return null;
                }
                model.setDataEntity(type, loaded[0]);
                if (view instanceof BaseView) {
                    ((BaseView) view).setBillStatus(p.getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW
                            : BillOperationStatus.EDIT);
                }
            } else if (type != null) {
                model.createNewData(type);
            }
        } finally {
            model.endInit();
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (pkId != null) {
                plugin.afterLoadData(event);
            } else {
                plugin.afterCreateNewData(event);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
        model.setDataChanged(model.getDataChanged());
        view.printContent();
        if (isList) {
            ((AbstractListView) view).refresh();
        }
        return view;
    }

    private static Object pkIdOf(FormShowParameter p) {
        return p instanceof ListShowParameter ? null : p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId()
                : p.getCustomParam("pkId");
    }

    private static List<AbstractFormPlugin> newPlugins(List<String> classNames) {
        List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
        for (String name : classNames) {
            try {
                Class<?> c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                plugins.add((AbstractFormPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name + ": " + e, e);
            }
        }
        return plugins;
    }

    /** The controls of the form's metadata ("controls": key -> type or class name); lists always get a BillList. */
    private static void createControls(FormView view, EntityMeta meta, boolean isList, String entity) {
        if (meta != null) {
            for (Map.Entry<String, String> c : meta.controls.entrySet()) {
                view.addControl(newControl(c.getKey(), c.getValue(), meta));
            }
            embeddedLists(view, meta);
        }
        if (isList) {
            Control list = view.getControl("billlistap");
            if (!(list instanceof BillList)) {
                list = newControl("billlistap", "billlist", meta);
                view.addControl(list);
            }
            ((BillList) list).setEntityId(entity);
            ((BillList) list).setBillFormId(entity);
        }
        Container root = new Container();
        root.setKey("root");
        root.getItems().addAll(view.getControls().values());
        view.setRootControl(root);
    }

    /**
     * Lists embedded in a form: metadata "billLists" {control key: {"entity", "gridView", "listColumns"}} gives each
     * BillList its entity and its grid view the columns.
     */
    private static void embeddedLists(FormView view, EntityMeta meta) {
        com.alibaba.fastjson.JSONObject lists = meta.json == null ? null : meta.json.getJSONObject("billLists");
        if (lists == null) {
            return;
        }
        for (String key : lists.keySet()) {
            com.alibaba.fastjson.JSONObject spec = lists.getJSONObject(key);
            Control control = view.getControl(key);
            if (!(control instanceof BillList)) {
                continue;
            }
            BillList list = (BillList) control;
            list.setEntityId(spec.getString("entity"));
            list.setBillFormId(spec.getString("entity"));
            list.setListGridViewKey(spec.getString("gridView"));
            Control grid = view.getControl(spec.getString("gridView"));
            com.alibaba.fastjson.JSONArray columns = spec.getJSONArray("listColumns");
            if (grid instanceof kd.bos.form.container.Container && columns != null) {
                MainEntityType type = MetadataRegistry.get().getType(spec.getString("entity"));
                for (Object column : columns) {
                    kd.bos.list.ListColumn c = new kd.bos.list.ListColumn();
                    c.setKey(String.valueOf(column));
                    c.setListFieldKey(String.valueOf(column));
                    c.setFieldName(String.valueOf(column));
                    kd.bos.dataentity.metadata.IDataEntityProperty p = type.findProperty(String.valueOf(column));
                    c.setCaption(p != null && p.getDisplayName() != null ? p.getDisplayName()
                            : new LocaleString(String.valueOf(column)));
                    ((kd.bos.form.container.Container) grid).getItems().add(c);
                }
            }
        }
    }

    /** A control of the given type ("button", "label", ..., or a class name) with its key. */
    public static Control newControl(String key, String type, EntityMeta meta) {
        Control c;
        String t = type == null ? "" : type.toLowerCase();
        if (type != null && type.indexOf('.') > 0) {
            try {
                c = (Control) Class.forName(type, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key + " of " + type + ": " + e, e);
            }
        } else if (Arrays.asList("button", "toolbar", "baritem").contains(t)) {
            c = new Button();
        } else if ("label".equals(t)) {
            c = new Label();
        } else if ("image".equals(t)) {
            c = new Image();
        } else if ("progressbar".equals(t)) {
            c = new ProgressBar();
        } else if ("search".equals(t)) {
            c = new Search();
        } else if ("treeview".equals(t)) {
            c = new TreeView();
        } else if ("entrygrid".equals(t)) {
            c = new EntryGrid();
        } else if ("billlist".equals(t)) {
            c = new BillList();
        } else if ("listgridview".equals(t)) {
            c = new ListGridView();
        } else if ("basedata".equals(t) || "basedataedit".equals(t)) {
            c = new BasedataEdit();
        } else if ("mulbasedata".equals(t) || "mulbasedataedit".equals(t)) {
            c = new MulBasedataEdit();
        } else if ("combo".equals(t) || "comboedit".equals(t)) {
            c = new ComboEdit();
        } else if ("amount".equals(t) || "amountedit".equals(t)) {
            c = new AmountEdit();
        } else if ("field".equals(t) || "fieldedit".equals(t) || "text".equals(t)) {
            c = new FieldEdit();
        } else if (Arrays.asList("container", "flexpanel", "panel", "fieldset").contains(t)) {
            c = new Container();
        } else if ("advcontainer".equals(t)) {
            c = new kd.bos.form.container.AdvContainer();
        } else if ("tabpage".equals(t)) {
            c = new kd.bos.form.container.TabPage();
        } else if ("splitcontainer".equals(t)) {
            c = new kd.bos.form.control.SplitContainer();
        } else if ("hint".equals(t)) {
            c = new kd.bos.ext.hr.metadata.form.control.Hint();
        } else {
            c = new Control();
        }
        c.setKey(key);
        if (c instanceof FieldEdit) {
            FieldEdit f = (FieldEdit) c;
            f.setFieldKey(key);
        }
        return c;
    }
}
