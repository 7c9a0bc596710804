// Stand-in internal helper (not a platform class): the host: boots the stand-in platform (metadata, database, seed) and runs a script of user actions.
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Database;
import kd.bos.orm.store.SeedLoader;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * The host of the stand-in platform: boots it on a seed file (metadata, H2 tables, seed rows) and runs a script of
 * user actions, one a line, printing after each what the user sees. Verbs: list, form, set, select, click, item, op,
 * link, f7, confirm, close, task, call, upload, rows, wait, bgtask (see README). Usage: {@code Host <seed.json> <script.txt>}; the seed may
 * also be a classpath resource such as {@code seed/seed.json}.
 */
public final class Host {

    private static final Set<String> SEEDED = new HashSet<String>();
    private final Map<String, Integer> published = new HashMap<String, Integer>();
    private Set<Path> files = new HashSet<Path>();
    private final StringBuilder out = new StringBuilder();
    private int taskCounter;
    private static final java.util.concurrent.atomic.AtomicInteger JOBS = new java.util.concurrent.atomic.AtomicInteger();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Host <seed.json> <script.txt>");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        System.out.print(run(args[0], lines));
    }

    /** Boots on the seed (once per process and seed) and runs the lines; returns what was printed. */
    public static synchronized String run(String seedPath, List<String> lines) {
        boot(seedPath);
        FormRuntime.reset();
        Host host = new Host();
        host.files = listFiles();
        for (String line : lines) {
            host.exec(line);
        }
        return host.out.toString();
    }

    /** Boots the stand-in: the database (metadata tables) and the seed, a file or else a classpath resource. */
    private static void boot(String seedPath) {
        Database.get();
        Path file = Paths.get(seedPath).toAbsolutePath().normalize();
        if (SEEDED.add(Files.isRegularFile(file) ? file.toString() : seedPath)) {
            String text;
            try {
                if (Files.isRegularFile(file)) {
                    text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } else {
                    java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream(seedPath);
                    if (in == null) {
                        throw new IllegalArgumentException("no seed file or resource " + seedPath);
                    }
                    try (java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8")) {
                        text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the seed " + seedPath + ": " + e, e);
            }
            SeedLoader.load(text);
            registerServices();
        }
    }

    /**
     * Other apps' services the module calls, answered from the seeded data: the multi-view page config of a tax
     * region ("sitbs_pagecfg" rows) and the HR person service "hrpi/IHRPIPersonSyncService#listInfo" (hrpi_* rows).
     */
    private static void registerServices() {
        SITMServiceUtils.register("sitbs", "ISITBSService", "getPageCfgMapByTaxRegionId", Host::pageCfg);
        SITMServiceUtils.register("hrpi", "IHRPIPersonSyncService", "listInfo", Host::personListInfo);
    }

    /** getPageCfgMapByTaxRegionId({taxregionid, businesstype}): {cfgid, formid} of the region's config, or empty. */
    private static Object pageCfg(Object[] args) {
        Map<?, ?> params = (Map<?, ?>) args[0];
        DynamicObject[] cfgs = BusinessDataServiceHelper.load("sitbs_pagecfg", "id,formid", new QFilter[] {
                new QFilter("taxregion", "=", params.get("taxregionid")),
                new QFilter("businesstype", "=", params.get("businesstype")) });
        Map<String, Object> answer = new HashMap<String, Object>();
        if (cfgs.length > 0) {
            answer.put("cfgid", cfgs[0].getPkValue());
            answer.put("formid", cfgs[0].getString("formid"));
        }
        return answer;
    }

    /** listInfo(entity, id, boId, relationId): the rows as maps (base data as "key_id"); relation = person/employee. */
    private static Object personListInfo(Object[] args) {
        String entity = (String) args[0];
        List<QFilter> filters = new ArrayList<QFilter>();
        if (args[1] != null) {
            filters.add(new QFilter("id", "=", args[1]));
        }
        if (args[2] != null) {
            filters.add(new QFilter("boid", "=", args[2]));
        }
        if (args[3] != null) {
            filters.add(new QFilter("hrpi_empentrel".equals(entity) ? "employee" : "person", "=", args[3]));
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (Object p : o.getDataEntityType().getProperties()) {
                String name = ((IDataEntityProperty) p).getName();
                Object v = o.get(name);
                if (v instanceof DynamicObject) {
                    row.put(name + "_id", ((DynamicObject) v).getPkValue());
                } else if (!(v instanceof java.util.Collection)) {
                    row.put(name, v);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private void println(String line) {
        out.append(line).append('\n');
    }

    /** Runs one script line and prints what the user sees afterwards. */
    public void exec(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        println("> " + text);
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            act(words[0], rest);
            FormRuntime.openDeferred();
        } catch (RuntimeException | Error e) {
            if (Boolean.getBoolean("host.trace")) {
                e.printStackTrace(); // -Dhost.trace=true: the stack of a failed line on stderr
            }
            Throwable cause = e;
            while (cause.getCause() != null && cause != cause.getCause()) {
                cause = cause.getCause();
            }
            FormRuntime.print("  !! " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            StackTraceElement[] trace = cause.getStackTrace(); // where it failed, for the developer (stderr)
            System.err.println("!! " + cause);
            for (int i = 0; i < Math.min(25, trace.length); i++) {
                System.err.println("\tat " + trace[i]);
            }
        }
        for (String shown : FormRuntime.drain()) {
            println(shown);
        }
        for (String queue : MQFactory.getQueueNames()) {
            List<Object> messages = MQFactory.getMessages(queue);
            int seen = published.containsKey(queue) ? published.get(queue) : 0;
            for (int i = seen; i < messages.size(); i++) {
                println("  published to " + queue + ": " + FormRuntime.json(messages.get(i)));
            }
            published.put(queue, messages.size());
        }
        Set<Path> now = listFiles();
        for (Path file : now) {
            if (!files.contains(file)) {
                println("  file written: " + LocalFileStore.urlOf(file));
            }
        }
        files = now;
    }

    private void act(String verb, String rest) {
        act(verb, rest, FormRuntime.current());
    }

    private void act(String verb, String rest, FormView view) {
        List<String> args = rest.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(rest.split("\\s+")));
        switch (verb) {
            case "in": {
                // in <formId> <verb> ...: the action on the open page of that form (e.g. a page embedded in a panel)
                FormView target = null;
                for (FormView v : FormRuntime.openViews()) {
                    if (args.get(0).equals(v.getFormId()) && !v.isClosed()) {
                        target = v;
                    }
                }
                if (target == null) {
                    throw new IllegalStateException("no open page of " + args.get(0));
                }
                String line = rest.substring(args.get(0).length()).trim();
                String[] words = line.split("\\s+", 2);
                act(words[0], words.length > 1 ? words[1] : "", target);
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(args.get(0));
                p.setFormId("bos_list");
                Map<String, Object> listParams = params(args.subList(1, args.size()));
                Object listForm = listParams.remove("formId");
                if (listForm != null) {
                    // the list form of its own (e.g. hcsi_calpersonlist over hcsi_calperson)
                    p.setFormId(String.valueOf(listForm));
                }
                p.setCustomParams(listParams);
                FormRuntime.open(p, null);
                break;
            }
            case "form": {
                Map<String, Object> params = params(args.subList(1, args.size()));
                Object pk = params.remove("pkid");
                FormShowParameter p;
                if (pk != null) {
                    BaseShowParameter b = new BaseShowParameter();
                    b.setPkId(pk);
                    b.setStatus(OperationStatus.EDIT);
                    p = b;
                } else if (isEntityForm(args.get(0))) {
                    // a bill / base data form opens as the platform opens it: a new record
                    BaseShowParameter b = new BaseShowParameter();
                    b.setStatus(OperationStatus.ADDNEW);
                    p = b;
                } else {
                    p = new FormShowParameter();
                }
                p.setFormId(args.get(0));
                p.setCustomParams(params);
                FormRuntime.open(p, null);
                break;
            }
            case "set":
                set(need(view), args.get(0), rest.substring(args.get(0).length()).trim());
                break;
            case "select":
                select(need(view), args);
                break;
            case "click": {
                Control control = control(need(view), args.get(0));
                BeforeClickEvent before = new BeforeClickEvent(control);
                for (ClickListener l : new ArrayList<ClickListener>(control.getClickListeners())) {
                    l.beforeClick(before);
                }
                if (!before.isCancel()) {
                    String op = bound(view, args.get(0));
                    if (op != null) {
                        view.invokeOperation(op); // the button's operation, then its click
                    }
                    for (ClickListener l : new ArrayList<ClickListener>(control.getClickListeners())) {
                        l.click(new java.util.EventObject(control));
                    }
                }
                break;
            }
            case "item":
                item(need(view), args.get(0));
                break;
            case "op":
                need(view).invokeOperation(args.get(0));
                break;
            case "link":
                list(view).hyperLink(args.get(0), Integer.parseInt(args.get(1)) - 1);
                break;
            case "f7":
                f7(need(view), args.get(0));
                break;
            case "confirm":
                FormRuntime.answer(args.isEmpty() || args.get(0).matches("(?i)yes|y|ok|true|1"));
                break;
            case "close":
                close(need(view), rest);
                break;
            case "detail": {
                // detail <field> [row#]: the user opens the record picked in a base data field (its view-detail)
                Control control = control(need(view), args.get(0));
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("rowKey", args.size() > 1 ? Integer.parseInt(args.get(1).replace("#", "")) - 1 : -1);
                try {
                    control.getClass().getMethod("viewDetail", Map.class).invoke(control, param);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause().toString(), e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(args.get(0) + " has no view-detail: " + e, e);
                }
                break;
            }
            case "rows":
                if (view instanceof AbstractListView) {
                    list(view).refresh();
                } else {
                    printEntries(need(view));
                }
                break;
            case "task":
                task(args.get(0), rest.substring(args.get(0).length()).trim());
                break;
            case "call":
                call(args.get(0), rest.substring(args.get(0).length()).trim());
                break;
            case "upload":
                upload(need(view), args.get(0), rest.substring(args.get(0).length()).trim());
                break;
            case "wait":
                waitProgress(args.isEmpty() ? 10 : Integer.parseInt(args.get(0)));
                break;
            case "bgtask":
                backgroundTask(args.isEmpty() ? null : args.get(0));
                break;
            case "node":
            case "check":
            case "uncheck":
            case "tree":
                tree(need(view), verb, args);
                break;
            case "page": {
                // page <entrykey> <n> [rows]: the user sets the page size (if given) and goes to page n of the grid
                kd.bos.form.control.EntryGrid grid = (kd.bos.form.control.EntryGrid) control(need(view), args.get(0));
                if (args.size() > 2) {
                    grid.setPageRows(Integer.parseInt(args.get(2)));
                }
                grid.fetchPage(Integer.parseInt(args.get(1)));
                FormRuntime.print("  [" + view.getEntityId() + "] " + args.get(0) + " page " + args.get(1) + " of "
                        + grid.getPageRow() + " rows");
                break;
            }
            case "search": {
                kd.bos.form.control.Search search = (kd.bos.form.control.Search) control(need(view), args.get(0));
                String text = rest.substring(args.get(0).length()).trim();
                search.setSearchKey(text);
                for (kd.bos.form.control.events.SearchEnterListener l
                        : new ArrayList<kd.bos.form.control.events.SearchEnterListener>(search.getEnterListeners())) {
                    l.search(new kd.bos.form.control.events.SearchEnterEvent(search, text));
                }
                break;
            }
            default:
                FormRuntime.print("  unknown verb " + verb
                        + " (list, form, set, select, click, item, op, link, f7, confirm, close, task, call, upload, rows, wait,"
                        + " node, check, uncheck, tree, search, bgtask)");
        }
    }

    /**
     * node <tree> <id>: the user clicks the node; check|uncheck <tree> <id..>: ticks the nodes' boxes, one event
     * each; tree <tree>: prints the tree's nodes, its focused node and its ticked nodes.
     */
    private static void tree(FormView view, String verb, List<String> args) {
        kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView) control(view, args.get(0));
        if ("tree".equals(verb)) {
            List<String> nodes = new ArrayList<String>();
            treeText(tree.getNodes(), nodes);
            FormRuntime.print("  [" + view.getEntityId() + "] tree " + args.get(0) + ": " + String.join(", ", nodes)
                    + " | focus " + tree.getTreeState().getFocusNodeId() + " | ticked "
                    + tree.getTreeState().getCheckedNodeIds());
            return;
        }
        for (String id : args.subList(1, args.size())) {
            kd.bos.entity.tree.TreeNode node = tree.getNode(id);
            if ("node".equals(verb)) {
                tree.treeNodeClick(node == null ? null : node.getParentid(), id);
                continue;
            }
            boolean checked = "check".equals(verb);
            if (checked) {
                tree.checkNode(node == null ? new kd.bos.entity.tree.TreeNode(null, id, id) : node);
            } else {
                tree.uncheckNodes(java.util.Collections.singletonList(id));
            }
            for (kd.bos.form.control.events.TreeNodeCheckListener l
                    : new ArrayList<kd.bos.form.control.events.TreeNodeCheckListener>(tree.getTreeNodeCheckListeners())) {
                l.treeNodeCheck(new kd.bos.form.control.events.TreeNodeCheckEvent(tree, id, checked));
            }
        }
    }

    private static void treeText(List<kd.bos.entity.tree.TreeNode> nodes, List<String> out) {
        if (nodes == null) {
            return;
        }
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            List<String> children = new ArrayList<String>();
            treeText(n.getChildren(), children);
            out.add(n.getId() + " " + n.getText() + (children.isEmpty() ? "" : " {" + String.join(", ", children) + "}"));
        }
    }

    /** rows on a form: the rows of each entry of its data, one line a row (empty values left out). */
    private static void printEntries(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        if (data == null) {
            return;
        }
        for (Object o : data.getDataEntityType().getProperties()) {
            if (!(o instanceof kd.bos.entity.property.EntryProp)) {
                continue;
            }
            String entry = ((IDataEntityProperty) o).getName();
            kd.bos.dataentity.entity.DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            FormRuntime.print("  [" + view.getEntityId() + "] " + entry + " rows (" + rows.size() + "):");
            Set<Integer> selected = new HashSet<Integer>(); // rows the grid shows selected get a "*"
            if (view.getControl(entry) instanceof kd.bos.form.control.AbstractGrid) {
                for (int r : ((kd.bos.form.control.AbstractGrid) view.getControl(entry)).getSelectRows()) {
                    selected.add(r);
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                List<String> parts = new ArrayList<String>();
                for (Object p : rows.get(i).getDataEntityType().getProperties()) {
                    String name = ((IDataEntityProperty) p).getName();
                    if (name.endsWith("_id") || "seq".equals(name)) {
                        continue;
                    }
                    String shown = FormView.show(rows.get(i).get(name));
                    if (!shown.isEmpty()) {
                        parts.add(name + "=" + shown);
                    }
                }
                FormRuntime.print("    #" + (i + 1) + (selected.contains(i) ? "* " : " ") + String.join(" | ", parts));
            }
        }
    }

    private static boolean isEntityForm(String formId) {
        kd.bos.orm.store.EntityMeta meta = kd.bos.orm.store.MetadataRegistry.get().find(formId);
        return meta != null && ("bill".equals(meta.type) || "base".equals(meta.type) || "his".equals(meta.type));
    }

    private static FormView need(FormView view) {
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private static AbstractListView list(FormView view) {
        if (!(view instanceof AbstractListView)) {
            throw new IllegalStateException("the current page is not a list");
        }
        return (AbstractListView) view;
    }

    private static Control control(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getEntityId());
        }
        return control;
    }

    /** k=v pairs: numbers become Long, true/false Boolean, JSON stays JSON, the rest text. */
    private static Map<String, Object> params(List<String> pairs) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), value(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    /** A script value: a whole number is a Long, true/false a Boolean, a JSON object, array or "quoted text" as JSON. */
    private static Object value(String text) {
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("{") || text.startsWith("[") || text.startsWith("\"")) {
            return JSON.parse(text);
        }
        return text;
    }

    /** set <field> <value> [row#]: base data by id or number; multi base data by ids ([id,..] or one id). */
    private static void set(FormView view, String field, String text) {
        String[] parts = text.split("\\s+");
        int row = -1;
        if (parts.length > 1 && parts[parts.length - 1].matches("#\\d+")) {
            row = Integer.parseInt(parts[parts.length - 1].substring(1)) - 1;
            text = text.substring(0, text.lastIndexOf('#')).trim();
        }
        Object value = value(text);
        IDataEntityProperty p = view.getModel().getDataEntityType() == null ? null
                : view.getModel().getDataEntityType().findProperty(field);
        if (p instanceof BasedataProp && value instanceof String) {
            DynamicObject[] found = BusinessDataServiceHelper.load(((BasedataProp) p).getBaseEntityId(), "id",
                    new QFilter[] {new QFilter("number", "=", value)});
            if (found == null || found.length == 0) {
                throw new IllegalArgumentException("no " + ((BasedataProp) p).getBaseEntityId() + " numbered " + value);
            }
            value = found[0].getPkValue();
        }
        if (p instanceof MulBasedataProp && (value instanceof List || value instanceof Long)) {
            List<?> ids = value instanceof List ? (List<?>) value : Arrays.asList(value);
            Object[] pks = new Object[ids.size()];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(String.valueOf(ids.get(i)));
            }
            value = pks;
        }
        if (p instanceof BasedataProp && value instanceof Long && !(p instanceof MulBasedataProp)) {
            DynamicObject[] found = BusinessDataServiceHelper.load(new Object[] {value},
                    kd.bos.orm.store.MetadataRegistry.get().getType(((BasedataProp) p).getBaseEntityId()));
            value = found == null || found.length == 0 ? null : found[0];
        }
        if (row >= 0) {
            view.getModel().setValue(field, value, row);
        } else {
            view.getModel().setValue(field, value);
        }
    }

    /**
     * wait [seconds]: the user watches the open pages while their started progress bars poll (each poll calls the
     * bars' listeners; 100 stops a bar), until no bar runs or the seconds are over.
     */
    private static void waitProgress(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            boolean running = false;
            for (FormView v : FormRuntime.openViews()) {
                for (Control c : new ArrayList<Control>(v.getControls().values())) {
                    if (!(c instanceof kd.bos.form.control.ProgressBar) || v.isClosed()
                            || !((kd.bos.form.control.ProgressBar) c).isStarted()) {
                        continue;
                    }
                    running = true;
                    kd.bos.form.control.ProgressBar bar = (kd.bos.form.control.ProgressBar) c;
                    kd.bos.form.control.events.ProgressEvent event = new kd.bos.form.control.events.ProgressEvent(bar);
                    event.setProgress(bar.getPercent());
                    for (kd.bos.form.control.events.ProgresssListener l
                            : new ArrayList<kd.bos.form.control.events.ProgresssListener>(bar.getProgressListeners())) {
                        l.onProgress(event);
                    }
                    if (event.getProgress() != bar.getPercent()) {
                        FormRuntime.print("  [" + v.getEntityId() + "] " + c.getKey() + " " + event.getProgress() + "%");
                    }
                    bar.setPercent(event.getProgress());
                    if (event.getProgress() >= 100) {
                        bar.stop();
                    }
                }
            }
            if (!running || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * bgtask [formId]: the user clicks the latest background task (of that form) in the task window: the task
     * form's click plug-ins (AbstractBizTaskClick) get the job, the main view and the page that started it.
     */
    private static void backgroundTask(String formId) {
        kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.BackgroundTask task = null;
        for (kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.BackgroundTask t
                : kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getTasks()) {
            if (formId == null || formId.equals(t.getFormId())) {
                task = t;
            }
        }
        if (task == null) {
            throw new IllegalArgumentException("no background task" + (formId == null ? "" : " of " + formId));
        }
        FormView starter = null;
        for (FormView v : FormRuntime.openViews()) {
            if (v.getPageId().equals(task.getStartPageId()) && !v.isClosed()) {
                starter = v;
            }
        }
        if (starter == null) {
            throw new IllegalStateException("the page that started the task is closed");
        }
        boolean ended = task.getEndStatus() != null;
        FormRuntime.print("  [task window] clicked " + task.getTitle() + (ended ? " (ended)" : " (running)"));
        kd.bos.orm.store.EntityMeta meta = kd.bos.orm.store.MetadataRegistry.get().find(task.getFormId());
        for (String className : meta == null ? new ArrayList<String>() : meta.plugins) {
            try {
                Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                if (!(plugin instanceof kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick)) {
                    continue;
                }
                kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick click =
                        (kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick) plugin;
                kd.bos.schedule.form.JobFormInfo job = new kd.bos.schedule.form.JobFormInfo();
                job.setCaption(task.getTitle());
                job.setParentPageId(starter.getPageId());
                job.setParams(new HashMap<String, Object>(task.getParams()));
                click.setJobFormInfo(job);
                click.setMainView(starter);
                Method m = kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick.class
                        .getDeclaredMethod(ended ? "excuteOnEndTask" : "excuteOnRunningTask", kd.bos.form.IFormView.class);
                m.setAccessible(true);
                m.invoke(click, starter);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException(e.getCause().toString(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot run " + className + ": " + e, e);
            }
        }
    }

    /** select <row#...> (or id=<pk>) on a list; select <entrykey> <row#...> on a form's entry. */
    private static void select(FormView view, List<String> args) {
        if (view instanceof AbstractListView) {
            int[] rows = new int[args.size()];
            for (int i = 0; i < rows.length; i++) {
                if (args.get(i).startsWith("id=")) {
                    // the row of that primary key among the shown rows
                    rows[i] = -1;
                    List<Map<String, String>> shown = ((AbstractListView) view).getShownRows();
                    for (int r = 0; r < shown.size(); r++) {
                        if (args.get(i).substring(3).equals(shown.get(r).get("id"))) {
                            rows[i] = r;
                        }
                    }
                } else {
                    rows[i] = Integer.parseInt(args.get(i)) - 1;
                }
            }
            ((AbstractListView) view).select(rows);
            return;
        }
        String entry = args.get(0);
        int[] rows = new int[args.size() - 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Integer.parseInt(args.get(i + 1)) - 1;
        }
        kd.bos.entity.datamodel.AbstractFormDataModel model = (kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel();
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
        }
        for (Control c : view.getControls().values()) {
            if (c instanceof kd.bos.form.control.AbstractGrid && entry.equals(((kd.bos.form.control.AbstractGrid) c).getEntryKey())
                    || c instanceof kd.bos.form.control.AbstractGrid && entry.equals(c.getKey())) {
                ((kd.bos.form.control.AbstractGrid) c).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
            }
        }
        FormRuntime.print("  [" + view.getEntityId() + "] selected " + entry + " rows " + Arrays.toString(args.subList(1, args.size()).toArray()));
    }

    /** The operation bound to a toolbar item or button (metadata "items": {key: operation}), or null. */
    private static String bound(FormView view, String key) {
        return view.getMeta() == null || view.getMeta().json == null || view.getMeta().json.getJSONObject("items") == null
                ? null : view.getMeta().json.getJSONObject("items").getString(key);
    }

    /** item <key>: the toolbar item's operation if the form has one, then the item click to every item listener. */
    private static void item(FormView view, String key) {
        String op = bound(view, key);
        op = op == null ? key : op;
        if (view.getMeta() != null && view.getMeta().operations.containsKey(op)) {
            view.invokeOperation(op);
        }
        Set<ItemClickListener> called = new HashSet<ItemClickListener>();
        for (Control c : new ArrayList<Control>(view.getControls().values())) {
            for (ItemClickListener l : new ArrayList<ItemClickListener>(c.getItemClickListeners())) {
                if (called.add(l) && !view.isClosed()) {
                    l.itemClick(new ItemClickEvent(c, key));
                }
            }
        }
    }

    /** f7 <field>: beforeF7Select to the field's listeners, then the selection list of its base data opens. */
    private static void f7(FormView view, String field) {
        Control control = control(view, field);
        if (!(control instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is not a base data field");
        }
        IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(field);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : ((BasedataProp) p).getBaseEntityId();
        ListShowParameter show = ShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, p, show);
        for (BeforeF7SelectListener l : new ArrayList<BeforeF7SelectListener>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            FormRuntime.print("  [" + view.getEntityId() + "] F7 of " + field + " cancelled by a plug-in");
            return;
        }
        show.getListFilterParameter().getQFilters().addAll(((BasedataEdit) control).getQFilters());
        show.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        show.setCustomParam("f7field", field);
        show.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(show);
    }

    /** close [json]: return data to the parent (an F7 list returns its selected rows into the field) and close. */
    private static void close(FormView view, String json) {
        if (!json.isEmpty()) {
            view.returnDataToParent(value(json));
        }
        Object f7field = view.getFormShowParameter().getCustomParam("f7field");
        if (f7field != null && view instanceof AbstractListView && view.getParentView() instanceof FormView
                && !((AbstractListView) view).getSelectedRows().isEmpty()) {
            FormView parent = (FormView) view.getParentView();
            Object[] pks = ((AbstractListView) view).getSelectedRows().getPrimaryKeyValues();
            view.close();
            if (!view.isClosed()) {
                return;
            }
            IDataEntityProperty p = parent.getModel().getDataEntityType().findProperty((String) f7field);
            if (p instanceof MulBasedataProp) {
                parent.getModel().setValue((String) f7field, pks);
            } else {
                set(parent, (String) f7field, String.valueOf(pks[0]));
            }
        } else {
            if (json.isEmpty() && view instanceof AbstractListView && view.getFormShowParameter() instanceof ListShowParameter
                    && ((ListShowParameter) view.getFormShowParameter()).isLookUp()
                    && !((AbstractListView) view).getSelectedRows().isEmpty()) {
                // a lookup list gives its parent the rows the user picked
                view.returnDataToParent(((AbstractListView) view).getSelectedRows());
            }
            view.close();
        }
    }

    /** upload <control> <path>: the file goes to the file store as a browser upload; the control's listeners get its url. */
    private void upload(FormView view, String key, String path) {
        Control control = control(view, key);
        if (!(control instanceof kd.bos.form.control.Image)) {
            throw new IllegalArgumentException(key + " is not an upload control");
        }
        Path file = Paths.get(path);
        String url;
        try (java.io.InputStream in = Files.newInputStream(file)) {
            url = LocalFileStore.save("tempfile/upload/" + System.nanoTime() + "/" + file.getFileName(), in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path + ": " + e, e);
        }
        files.add(LocalFileStore.resolve(url));
        FormRuntime.print("  [" + view.getEntityId() + "] uploaded " + file.getFileName() + " as " + url);
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(control, new Object[] {url});
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<kd.bos.form.control.events.UploadListener>(
                ((kd.bos.form.control.Image) control).getUploadListeners())) {
            l.upload(event);
        }
    }

    /** task <class> [json params]: a scheduled task run as the scheduler runs it. */
    private void task(String className, String json) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            String id = "task-" + (++taskCounter);
            // each run is a job of its own (with its schedule), so a job one run disabled does not hide the next
            TaskInfo info = new TaskInfo(id, "job-" + className + "-" + JOBS.incrementAndGet(), "schedule-" + className + "-" + JOBS.get());
            new ScheduleManager().registerTask(info);
            task.setTaskId(id);
            @SuppressWarnings("unchecked")
            Map<String, Object> params = json.isEmpty() ? new HashMap<String, Object>() : JSON.parseObject(json, Map.class);
            task.execute(RequestContext.get(), params);
            ScheduleManager scheduler = new ScheduleManager();
            FormRuntime.print("  task " + className + " done; its job " + (scheduler.isJobEnabled(info.getJobId())
                    ? "enabled" : "disabled") + ", its schedule " + (scheduler.isScheduleEnabled(info.getScheduleId())
                    ? "enabled" : "disabled"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create task " + className + ": " + e, e);
        } catch (Exception e) {
            FormRuntime.print("  task " + className + " failed: " + e);
        }
    }

    /** A parameter whose JSON cannot say the Java types it holds: Object or a data object, also inside a collection. */
    private static boolean untyped(java.lang.reflect.Type type) {
        if (type instanceof java.lang.reflect.ParameterizedType) {
            for (java.lang.reflect.Type arg : ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()) {
                if (untyped(arg)) {
                    return true;
                }
            }
            return false;
        }
        return type == Object.class || type == DynamicObject.class || type instanceof java.lang.reflect.WildcardType;
    }

    /**
     * A script's JSON value as a calling app hands it over: whole numbers are Long, "yyyy-MM-dd" texts are dates, an
     * object with "_entity" is a data object of that entity (its other keys are field values, base data by id).
     */
    private static Object callValue(Object json) {
        if (json instanceof Integer) {
            return Long.valueOf((Integer) json);
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.sql.Date.valueOf((String) json);
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (JSONArray) json) {
                list.add(callValue(item));
            }
            return list;
        }
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            if (map.get("_entity") != null) {
                DynamicObject data = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper(String.valueOf(map.get("_entity")))
                        .generateEmptyDynamicObject();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!"_entity".equals(e.getKey())) {
                        data.set(String.valueOf(e.getKey()), callValue(e.getValue()));
                    }
                }
                return data;
            }
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                values.put(String.valueOf(e.getKey()), callValue(e.getValue()));
            }
            return values;
        }
        return json;
    }

    /** call <class>.<method> [json array of args]: a public service called with JSON arguments. */
    private void call(String target, String json) {
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        JSONArray args = json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        try {
            Class<?> c = Class.forName(className);
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.size()) {
                    continue;
                }
                Object[] values = new Object[args.size()];
                boolean fits = true; // an overload whose parameter cannot take the JSON value is not the one meant
                for (int i = 0; i < values.length; i++) {
                    java.lang.reflect.Type type = m.getGenericParameterTypes()[i];
                    try {
                        values[i] = untyped(type) ? callValue(args.get(i)) : args.getObject(i, type);
                        values[i] = m.getParameterTypes()[i].isInstance(values[i]) ? values[i] : null;
                    } catch (RuntimeException notThisOverload) {
                        values[i] = null;
                    }
                    fits &= values[i] != null || args.get(i) == null;
                }
                if (!fits) {
                    continue;
                }
                Object target0 = null;
                if (!Modifier.isStatic(m.getModifiers())) {
                    Method getInstance = null;
                    try {
                        getInstance = c.getMethod("getInstance");
                    } catch (NoSuchMethodException none) {
                        // a plain service class
                    }
                    target0 = getInstance != null ? getInstance.invoke(null) : c.getDeclaredConstructor().newInstance();
                }
                Object result = m.invoke(target0, values);
                String shown = m.getReturnType() == void.class ? "(void)" : FormRuntime.json(result);
                // an object without readable data (a service) is shown by its class
                FormRuntime.print("  returned: " + ("{}".equals(shown) ? result.getClass().getName() + " " : "") + shown);
                return;
            }
            throw new IllegalArgumentException("no public method " + methodName + " with " + args.size() + " args in " + className);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause().toString(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + target + ": " + e, e);
        }
    }

    private static Set<Path> listFiles() {
        Set<Path> all = new HashSet<Path>();
        Path root = LocalFileStore.root();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile).forEach(all::add);
            } catch (IOException e) {
                // an unreadable folder shows no files
            }
        }
        return all;
    }
}
