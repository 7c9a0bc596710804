/*
 * Lets a user pick display columns for a scheme from a field tree into an ordered entry list, then
 * hands that list back to the calling form. On data binding it builds the tree from handler data
 * plus item nodes for the orgId passed in. It caches a map from node id to node in the page cache.
 * It also pre-checks the fields already in the parent's entry and copies them into this page. Add,
 * remove and move-to operations edit the "fieldselectentry" rows; after a removal or a tree search
 * the tree's check marks are recomputed from those rows. The move-to popup answers through the
 * close callback, and the save button returns the rows to the parent view and closes the page.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.helper.DisplaySchemeHelper;
import kd.sit.hcsi.business.scheme.service.AbsDisplayScmService;
import kd.sit.hcsi.formplugin.web.declare.scheme.DclDisplaySchemeHandler;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.IDisplaySchemeHandler;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @Desc:方案定义--字段选择页面
 */
public class DisplaySchemeSelectFieldPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final String ENTRY_SEARCH_LABEL = "columnsearchap";
    private static final String TREE_SEARCH_LABEL = "treesearchap";
    private static final String OK_BTN = "btnsave";
    /**
     * Operation keys: move-to is handled before the operation runs so it can be cancelled, while
     * add and remove are handled after it.
     */
    private static final String KEY_OPT_MOVETO = "donothing_moveto";
    private static final String SIT_HCSI_FORM_PLUGIN = "sit-hcsi-formplugin";
    private static final String KEY_OPT_ADDITEM = "donothing_addfield";
    private static final String KEY_OPT_REMOVEITEM = "donothing_removefield";
    private static final String KEY_FIELDSELECTENTRY = "fieldselectentry";
    private static final String MOVE_TO_CLOSED_LABEL = "movetoclosed";
    private static final String KEY_TREEVIEW = "treeviewap";
    /**
     * Page-cache keys under which buildFieldTree stores Base64-serialized tree data; CACHE_TREE
     * holds the id-to-node map that getNodeMap reads back in later handlers instead of rebuilding
     * the tree.
     */
    private static final String CACHE_ROOT_NODE = "CACHE_ROOT_NODE";
    private static final String CACHE_TREE = "CACHE_TREE_DATA";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // One plugin instance listens to both search boxes, so search() has to tell them apart by
        // the control key.
        Search formSearch = this.getView().getControl(ENTRY_SEARCH_LABEL);
        formSearch.addEnterListener(this);

        Search treeSearch = this.getView().getControl(TREE_SEARCH_LABEL);
        treeSearch.addEnterListener(this);

        this.addClickListeners(new String[]{OK_BTN});
    }

    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        Search search = (Search) event.getSource();
        String key = search.getKey();

        // After a tree search, nodes that match rows already in the entry are checked again
        // without clearing other checks (clean = false).
        if (SITStringUtils.equals(key, "treesearchap")) {
            AbsDisplayScmService.searchTreeNode(searchText, this.getView(), true);
            this.selectNeededNodesInFieldTree(false);
        } else if (SITStringUtils.equals(key, "columnsearchap")) {
            AbsDisplayScmService.searchFieldName(searchText, this.getView(), "fieldselectentry", "fieldname");
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The tree must exist before the view refresh; building it may also fill the entry from
        // the parent's rows through addField.
        this.buildFieldTree();
        this.getView().updateView(KEY_TREEVIEW);
        // Rows copied in from the parent while building are initial content, so the form is reset
        // to unchanged to avoid it counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();

        switch (optKey) {
            case KEY_OPT_MOVETO:
                // openMoveToPage cancels the operation through args when the selection is not
                // exactly one row.
                this.openMoveToPage(args);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        switch (args.getOperateKey()) {
            case KEY_OPT_ADDITEM:
                this.addField();
                break;
            case KEY_OPT_REMOVEITEM:
                this.removeItem();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();

        switch (clickedKey) {
            case "btnsave":
                this.btnOkClickEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        //在弹出框点击后回传值处理
        switch (actionId) {
            // Matches the action id passed to CloseCallBack in openMoveToPage.
            case MOVE_TO_CLOSED_LABEL:
                this.moveToClosedEvent(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the tree's check marks mirror the entry rows. With clean set, every cached node is
     * unchecked first, so a node whose row was removed loses its check before the remaining rows'
     * nodes are checked again.
     */
    protected void selectNeededNodesInFieldTree(boolean clean) {
        Map<String, TreeNode> nodeMap = this.getNodeMap();
        List<TreeNode> checkNodes = this.getAllCheckNodes(nodeMap);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        if (clean && !CollectionUtils.isEmpty(nodeMap)) {
            treeView.uncheckNodes(new ArrayList<>(nodeMap.keySet()));
        }

        if (!CollectionUtils.isEmpty(checkNodes)) {
            treeView.checkNodes(checkNodes);
        }
    }

    /**
     * Resolves each entry row's "field" value against the node map, which works because node ids
     * are field values (see convertToTreeNode). Rows with no matching node are dropped. A null map
     * argument falls back to the cached map.
     */
    protected List<TreeNode> getAllCheckNodes(Map<String, TreeNode> nodeMap) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_FIELDSELECTENTRY);
        Map<String, TreeNode> currNodeMap = nodeMap == null ? this.getNodeMap() : nodeMap;
        return entryEntity.stream().map(entry -> entry.getString("field")).map(currNodeMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Copies the tree's checked nodes into new entry rows. It reads the checked ids from the tree
     * state, so callers must check nodes first.
     */
    public void addField(){
        IFormView formView = this.getView();
        TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            formView.showTipNotification(HCSIErrInfoEnum.COMMON_SELECT_DATA_FIRST.getErrInfo());
            return;
        }
        Map<String, TreeNode> nodeMap = this.getNodeMap();
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(KEY_FIELDSELECTENTRY);
        List<String> entryNodeIdList = entryEntities.stream().map(single -> single.getString("treenodeid")).collect(Collectors.toList());
        // New rows take seq numbers after the existing rows (seq is 1-based), so with 3 rows present
        // the next added row gets seq 4.
        int entrySeq = entryEntities.size() + 1;
        for (String selectNodeId : selectNodeIds) {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            //去除已存在的列表数据
            if (selectNode != null && HRStringUtils.isNotEmpty(selectNode.getParentid()) && selectNode.isLeaf()
                    && !entryNodeIdList.contains(selectNodeId)) {
                RptDisplayColumnEntity rowData = (RptDisplayColumnEntity) selectNode.getData();
                DynamicObject entry = entryEntities.addNew();
                entry.set("seq", entrySeq++);
                entry.set("fieldname", rowData.getFieldTreeNodeText());
                entry.set("field", rowData.getFieldValue());
                // "treenodeid" and "field" end up holding the same value, because a node's id is
                // its field value.
                entry.set("treenodeid", selectNodeId);
                entry.set("fieldtype", rowData.getFieldSourceType());
            }
        }
        this.getView().updateView("fieldselectentry");
    }

    /**
     * Appends the node and then its ancestors by following parent ids through nodeMap, stopping at
     * a node with an empty parent id; e.g. a leaf under a group under a root adds leaf, group,
     * root in that order.
     */
    private void addNode(List<TreeNode> nodes, TreeNode treeNode, Map<String, TreeNode> nodeMap) {
        nodes.add(treeNode);
        String parentId = treeNode.getParentid();
        if (SITStringUtils.isNotEmpty(parentId)) {
            addNode(nodes, nodeMap.get(parentId), nodeMap);
        }
    }

    /**
     * Reads back the map written by buildFieldTree, so it depends on beforeBindData having run
     * first on this page.
     */
    private Map<String, TreeNode> getNodeMap() {
        SITPageCache pageCache = new SITPageCache(this.getView());
        String cacheTreeNodeStr = pageCache.get(CACHE_TREE, String.class);
        return SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
    }

    private void buildFieldTree() {
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        List<RptDisplayColumnEntity> treeData = this.getHandler().getLeftTreeDataList("1020_S");
        // Field values become node ids and map keys, so a duplicate anywhere in the handler data
        // would make one node silently replace another in the map; such data is rejected outright.
        if (!validTreeDataList(treeData)) {
            throw new IllegalArgumentException("DisplaySchemeSelectFieldPlugin.buildBillTreeNodes, data build error,treeData = " + treeData);
        }
        // The caller must pass "orgId" as a custom parameter. It is parsed from its string form,
        // so a value that is not numeric makes parseLong throw.
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("orgId") + "");

        // 给树的数据集合追加项目分支数据
        List<RptDisplayColumnEntity> itemNodesData = DisplaySchemeHelper.queryItemNodeList(orgId);
        // Item nodes are added after the uniqueness check, so they are not part of that
        // validation.
        treeData.addAll(itemNodesData);

        List<TreeNode> rootNodes = this.convertToTreeNode(treeData, null);

        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, TreeNode> treeNodeMap = getTreeNodeMap(rootNodes);
        pageCache.put(CACHE_TREE, SerializationUtils.serializeToBase64(treeNodeMap));
        pageCache.put(CACHE_ROOT_NODE, SerializationUtils.serializeToBase64(rootNodes));
        treeView.addNodes(rootNodes);

        // Fields already chosen in the parent form's "entryentity" are looked up by field value to
        // pre-check their nodes.
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("entryentity");
        List<TreeNode> checkNodes = new ArrayList<>(entryEntity.size());

        for (DynamicObject dynamicObject : entryEntity) {
            Object field = dynamicObject.get("field");
            TreeNode treeNode = treeNodeMap.get(field);
            if (treeNode != null) {
                checkNodes.add(treeNode);
            }
        }

        // Checking the nodes before calling addField matters, because addField takes its input
        // from the tree's checked ids.
        treeView.checkNodes(checkNodes);
        if (checkNodes.size() > 0) {
            this.addField();
        }

    }

    /**
     * Starts the recursive check with one shared set, so uniqueness is enforced across the whole
     * tree and not just among siblings.
     */
    private boolean validTreeDataList(List<RptDisplayColumnEntity> treeData) {
        Set<String> validSet = new HashSet<>();
        return this.doCheckTreeDataList(treeData, validSet);
    }

    /**
     * Depth-first: each field value is added to the shared set and the method stops at the first
     * value already present. For example, a root "A" with a child also valued "A" returns false. A
     * null or empty list counts as valid.
     */
    private boolean doCheckTreeDataList(List<RptDisplayColumnEntity> treeData, Set<String> validSet) {
        if (CollectionUtils.isEmpty(treeData)) {
            return true;
        }
        for (RptDisplayColumnEntity data : treeData) {
            if (!validSet.add(data.getFieldValue())) {
                return false;
            }
            if (!this.doCheckTreeDataList(data.getChildren(), validSet)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens the tree depth-first into id-to-node entries by recursing into children and merging
     * their maps.
     */
    private Map<String, TreeNode> getTreeNodeMap(List<TreeNode> rootNodes) {
        Map<String, TreeNode> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(rootNodes)) {
            return result;
        }
        //TODO 此处未区分字段值重复异常
        for (TreeNode treeNode : rootNodes) {
            result.put(treeNode.getId(), treeNode);
            List<TreeNode> children = treeNode.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                result.putAll(this.getTreeNodeMap(treeNode.getChildren()));
            }
        }

        return result;
    }

    /**
     * Builds TreeNodes recursively, using each entity's field value as the node id and passing it
     * down as the children's parent id. For top-level calls parentId is null, so root nodes keep
     * no parent id.
     */
    private List<TreeNode> convertToTreeNode(List<RptDisplayColumnEntity> treeData, String parentId) {
        if (CollectionUtils.isEmpty(treeData)) {
            // An empty child list comes back as null, so leaf nodes carry null children;
            // getTreeNodeMap tolerates this through its emptiness check.
            return null;
        }
        List<TreeNode> treeNodeList = new ArrayList<>(10);
        for (RptDisplayColumnEntity entity : treeData) {
            TreeNode treeNode = new TreeNode();
            treeNode.setData(entity);
            treeNode.setId(entity.getFieldValue());
            treeNode.setText(entity.getFieldTreeNodeText());
            treeNode.setLeaf(!entity.hasChild());
            treeNode.setChildren(this.convertToTreeNode(entity.getChildren(), entity.getFieldValue()));
            if (!HRStringUtils.isEmpty(parentId)) {
                treeNode.setParentid(parentId);
            }
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    /**
     * A new handler is created for each call; nothing is kept between calls.
     */
    private IDisplaySchemeHandler getHandler() {
        return new DclDisplaySchemeHandler(this.getView());
    }

    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        Map<String, Object> returnData = (Map)evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }

        // The move-to popup only counts as confirmed when it reports clickStatus "ok"; any other
        // outcome leaves the rows as they are.
        String clickStatus = (String)returnData.get("clickStatus");
        if (!SITStringUtils.equals("ok", clickStatus)) {
            return;
        }

        //分录列表选中的行号
        EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        int[] rows = entryGrid.getSelectRows();
        // Uses the grid's selection at the time the popup closes; openMoveToPage made sure exactly
        // one row was selected when it opened.
        int oldRow = rows[0];

        //要移动的位置,弹出框传回来的值需要自己转为integer
        int newRow = (Integer) returnData.get("rownumber");
        // The popup returns a 1-based row number and the model uses 0-based indexes, so 3 becomes
        // index 2.
        newRow--;

        IDataModel model = this.getModel();
        DynamicObjectCollection datas = model.getEntryEntity(KEY_FIELDSELECTENTRY);
        int size = datas.size();

        if (newRow > size - 1) {
            // Targets past the end are moved to the last row; with 5 rows, entering 9 gives index
            // 8, which is clamped to 4.
            newRow = size - 1;
        }

        //选中的行号等于要移动的行号，直接return,不处理
        if (oldRow == newRow) {
            return;
        }

        //先获取要移动的那一行
        DynamicObject oldObj = datas.get(oldRow);
        //删除要移动的那一行后，后续的数据下移一位
        model.deleteEntryRow(KEY_FIELDSELECTENTRY, oldRow);
        //往指定行添加已经存在的数据
        model.createNewEntryRow(KEY_FIELDSELECTENTRY, newRow, oldObj);

        //选中新插入的数据
        EntryGrid grid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        // Selecting the moved row lets the user move it again straight away.
        grid.selectRows(newRow, true);
    }

    public void btnOkClickEvent() {
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(KEY_FIELDSELECTENTRY);
        // An empty selection cannot be confirmed; the user is told to add items and the page stays
        // open.
        if (entryDatas == null || entryDatas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加项目再确定。", "DisplaySchemeSelectFieldPlugin_4", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            return;
        }

        // The live entry collection goes back to the parent through its close callback before this
        // page closes.
        this.getView().returnDataToParent(entryDatas);
        this.getView().close();
    }

    public void removeItem() {
        EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DisplaySchemeSelectFieldPlugin_3", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            return;
        }

        // All selected rows are deleted together by index. The tree is then resynced with clean =
        // true, so nodes of the deleted fields are unchecked while the remaining rows' nodes stay
        // checked.
        this.getModel().deleteEntryRows(KEY_FIELDSELECTENTRY, rows);
        this.selectNeededNodesInFieldTree(true);
    }

    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl(KEY_FIELDSELECTENTRY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DisplaySchemeSelectFieldPlugin_0", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            args.setCancel(true);
            return;
        }

        //根据分录选中的行号进行判断
        if (rows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "DisplaySchemeSelectFieldPlugin_1", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            args.setCancel(true);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        // Opens the move-to form as a modal popup whose close callback carries
        // MOVE_TO_CLOSED_LABEL. That callback reaches closedCallBack and then moveToClosedEvent,
        // which reads the "rownumber" the popup returns.
        showParameter.setFormId("hsas_calitemmoveto");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("移动到", "DisplaySchemeSelectFieldPlugin_2", SIT_HCSI_FORM_PLUGIN, new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, MOVE_TO_CLOSED_LABEL));
        this.getView().showForm(showParameter);
    }

}
