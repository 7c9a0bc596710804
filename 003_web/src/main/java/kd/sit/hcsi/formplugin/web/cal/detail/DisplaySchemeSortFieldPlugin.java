/*
 * Runs a sort-field picker dialog: a tree on the left lists the fields held in the parent form's
 * entry, and an entry on the right collects up to five chosen sort fields with their priority and
 * direction. On binding, the dialog fills the tree with fields that are not yet sorted and copies
 * the parent's existing sort settings into the right-hand entry. The add and remove buttons,
 * moving rows and searching all rebuild the tree from the parent entry minus the right-hand
 * fields. The page cache keeps the latest tree nodes and search text so that later rebuilds and
 * the root-node check can reuse them. Confirm puts the right-hand entry into the return data, and
 * closing the dialog hands that data to the parent.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.dto.RptDisplayFieldEntity;
import kd.sit.hcsi.business.scheme.helper.DisplaySchemeHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

public class DisplaySchemeSortFieldPlugin extends AbstractBillPlugIn
    implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener, TreeNodeCheckListener {
    /**
     * Used only to record deserialization failures of the cached tree nodes.
     */
    private static final Log logger = LogFactory.getLog(DisplaySchemeSortFieldPlugin.class);

    /**
     * The tree control key and this form's right-hand entry key. The same entry key is also read
     * from the parent form's model.
     */
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ROOT = "root";

    /**
     * Column keys of the right-hand entry. The parent entry uses different names for the same
     * data: priority, fieldname, field and order.
     */
    private static final String KEY_PRIORITY = "sortpriority";
    private static final String KEY_FIELD_NAME = "fieldname";
    private static final String KEY_FIELD_KEY = "fieldkey";
    private static final String KEY_SORT = "sort";

    /**
     * Page-cache keys: the serialized node list from the last tree build and the search text that
     * build used.
     */
    private static final String TREE_NODE = "treeNode";
    private static final String SEARCH_TEXT = "searchText";
    private static final String FIELD_TYPE_ITEM = "3";

    private static final String SIT_HCSI_FORM_PLUGIN = "sit-hcsi-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        this.addClickListeners("btn_add");
        this.addClickListeners("btn_remove");
        this.addClickListeners("btn_confirm");

        this.addItemClickListeners("advcontoolbarap");

        Search search = getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }

        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //处理已设置排序的字段
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        // The dialog must be opened with an orgId custom parameter. A missing one is concatenated
        // into the text "null", which Long.parseLong rejects with a NumberFormatException.
        Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("orgId") + "");
        Set<String> itemCodeSet = assembleItemCodeSet(orgId);
        //右侧单据体已添加的
        List<String> sortList = new ArrayList<>();
        // Parent rows whose order is empty or "0" count as unsorted. Only rows with a real order
        // are kept out of the tree.
        for (DynamicObject dynamicObject : entryEntity) {
            String sort = dynamicObject.getString("order");
            String fieldKey = dynamicObject.getString("field");
            if (SITStringUtils.isNotEmpty(sort) && !"0".equals(sort)) {
                sortList.add(fieldKey);
            }
        }

        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        //查询左侧树形列表
        String text = "";
        List<TreeNode> treeNodeList = buildTree(itemCodeSet, entryEntity, text, sortList, false);
        // The node list is cached so that treeNodeCheck can check or uncheck every field node when
        // the root node is toggled.
        String treeNodeStr = SerializationUtils.serializeToBase64(treeNodeList);
        this.getPageCache().put(TREE_NODE, treeNodeStr);
        this.getPageCache().put(SEARCH_TEXT, text);

        //回显右侧已添加字段
        buildTable(entryEntity);
    }

    /**
     * Collects the field values of every child item under each insurance item, plus every sum item
     * for the organization. buildTree uses this set to keep these codes out of the unfiltered
     * tree. An empty or missing list from the helper simply adds nothing.
     */
    private Set<String> assembleItemCodeSet(Long orgId) {
        List<RptDisplayColumnEntity> insuranceItemList = DisplaySchemeHelper.queryInsuranceItemList();
        List<RptDisplayColumnEntity> sumItemList = DisplaySchemeHelper.querySumItemList(orgId);

        Set<String> itemCodeSet = new HashSet<>(16);
        if (!SITListUtil.isEmpty(insuranceItemList)) {
            for (RptDisplayColumnEntity insurance : insuranceItemList) {
                List<RptDisplayColumnEntity> itemList = insurance.getChildren();
                if (!SITListUtil.isEmpty(itemList)) {
                    itemCodeSet.addAll(itemList.stream().map(RptDisplayFieldEntity::getFieldValue).collect(Collectors.toSet()));
                }
            }
        }
        if (!SITListUtil.isEmpty(sumItemList)) {
            itemCodeSet.addAll(sumItemList.stream().map(RptDisplayFieldEntity::getFieldValue).collect(Collectors.toSet()));
        }
        return itemCodeSet;
    }

    /**
     * Copies the parent's prioritised rows into this form's entry, packed into consecutive rows.
     * For example, parent priorities 2 and 5 become rows 0 and 1 with sortpriority 1 and 2. Rows
     * whose priority is empty or "0" are skipped, and only priorities "1" to "5" are looked up.
     */
    private void buildTable(DynamicObjectCollection entryEntity) {
        int newSize = 0;
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String priority = dynamicObject.getString("priority");
            if (SITStringUtils.isNotEmpty(priority) && !"0".equals(priority)) {
                newSize++;
                resultMap.put(priority, dynamicObject);
            }
        }
        if (newSize == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Appends all rows in one call before filling them. The loop then writes each row by
        // index, starting at 0.
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, newSize);
        int index = 0;
        for (int i = 1; i <= 5; i++) {
            DynamicObject dynamicObject = resultMap.get(String.valueOf(i));
            if (dynamicObject != null) {
                String fieldKey = dynamicObject.getString("field");
                this.getModel().setValue(KEY_FIELD_KEY, fieldKey, index);
                this.getModel().setValue(KEY_FIELD_NAME, dynamicObject.getString("fieldname"), index);
                this.getModel().setValue(KEY_PRIORITY, index + 1, index);
                this.getModel().setValue(KEY_SORT, dynamicObject.getString("order"), index);
                index++;
            }
        }
    }

    /**
     * Adds a visible, expanded root node and hangs field nodes under it. Fields already in
     * sortList are always left out. Without search text, codes in itemCodeSet are also left out.
     * With search text, a field matches when its name contains the text, and itemCodeSet is not
     * consulted. The "nothing found" tip appears only when isSearch is true, so rebuilds after add
     * or remove stay silent.
     */
    private List<TreeNode> buildTree(Set<String> itemCodeSet, DynamicObjectCollection fieldEntry, String text, List<String> sortList, Boolean isSearch) {
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        List<TreeNode> nodes = new ArrayList<>();

        treeView.addNode(getRootNode());
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.expand(KEY_ROOT);

        treeView.setDraggable(true);
        treeView.setDroppable(true);

        if (text.isEmpty()) {
            for (int i = 0; i < fieldEntry.size(); i++) {
                DynamicObject dynamicObject = fieldEntry.get(i);
                String field = dynamicObject.getString("field");
                if (!sortList.contains(field) && !itemCodeSet.contains(field)) {
                    nodes.add(new TreeNode(KEY_ROOT, field, dynamicObject.getString("fieldname")));
                }
            }
        } else {
            boolean flag = false;
            for (int i = 0; i < fieldEntry.size(); i++) {
                DynamicObject dynamicObject = fieldEntry.get(i);
                String field = dynamicObject.getString("field");
                String fieldname = dynamicObject.getString("fieldname");
                if (fieldname.contains(text) && !sortList.contains(field)) {
                    nodes.add(new TreeNode(KEY_ROOT, field, dynamicObject.getString("fieldname")));
                    flag = true;
                }
            }
            if (!flag && isSearch) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "DisplaySchemeSortFieldPlugin_1", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            }
        }

        // Returns the same nodes that were added to the tree, so the caller can cache them for the
        // root-node check.
        treeView.addNodes(nodes);
        return nodes;
    }

    private TreeNode getRootNode() {
        // Has an empty id as its parent id and starts with an empty child list. Field nodes attach
        // to it through their parent id, which is the root key.
        TreeNode root = new TreeNode("", KEY_ROOT, ResManager.loadKDString("字段列表", "DisplaySchemeSortFieldPlugin_2", SIT_HCSI_FORM_PLUGIN, new Object[0]));
        root.setChildren(new ArrayList<>());
        return root;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Reads the right-hand entry once, before dispatching, and passes it to the handler for
        // whichever button was clicked.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        switch (key) {
            case "btn_add":
                //添加
                checkIsNeedAddSortColumn(entryentity);
                break;
            case "btn_remove":
                //删除
                removeSortColumn(entryentity);
                break;
            case "btn_confirm":
                //确认
                saveSortColumn(entryentity);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the entry under the key sortEntryEntity as return data and closes the view.
     * beforeClosed then forwards that data to the parent form.
     */
    private void saveSortColumn(DynamicObjectCollection entryEntity) {
        Map<String, Object> sortColumnMap = new HashMap<>();
        sortColumnMap.put("sortEntryEntity", entryEntity);
        getView().setReturnData(sortColumnMap);
        getView().close();
    }

    /**
     * Sets each remaining row's priority to its seq, so priorities are numbered again in row
     * order. The tree is then rebuilt so that any field no longer in the right-hand entry shows up
     * again.
     */
    private void removeSortColumn(DynamicObjectCollection entryEntity) {
        //重新排列，恢复优先级排序
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            int seq = dynamicObject.getInt("seq");
            dynamicObject.set(KEY_PRIORITY, seq);
        }
        //恢复左侧树形列表
        rebuildLeftTree(false);
        getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * Ignores the root node among the selected nodes. It refuses when nothing else is selected, or
     * when the existing rows plus the selection would exceed five. For example, 3 rows plus 3
     * selected gives 6, which is rejected even if some selected fields are already present.
     */
    private void checkIsNeedAddSortColumn(DynamicObjectCollection entryEntity) {
        TreeView tree = getView().getControl(KEY_TREEVIEW);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        List<Map<String, Object>> resultNodesList = new ArrayList<>();
        for (Map<String, Object> selectedNodes : selectedNodesList) {
            String id = (String) selectedNodes.get("id");
            if (KEY_ROOT.equals(id)) {
                continue;
            }
            resultNodesList.add(selectedNodes);
        }
        int selectSize = resultNodesList.size();
        if (selectSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DisplaySchemeSortFieldPlugin_3", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        int cunt = model.getEntryRowCount(KEY_ENTRYENTITY);
        int totalSize = cunt + selectSize;
        if (totalSize > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("为保证性能，可选择5个以内的字段作为排序字段，请重新选择。", "DisplaySchemeSortFieldPlugin_4", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            return;
        }

        // The tree is rebuilt after rows are added, so the newly added fields disappear from it.
        addSortEntryRow(entryEntity, resultNodesList, model, cunt);
        rebuildLeftTree(false);
    }

    /**
     * Compares the selected node ids against the existing fieldkey values and adds only the new
     * ones. A new row's direction defaults to "1" and its priority continues the count. For
     * example, with cunt 2 and two new fields, the rows at index 2 and 3 get priorities 3 and 4.
     */
    private void addSortEntryRow(DynamicObjectCollection entryEntity, List<Map<String, Object>> resultNodesList, AbstractFormDataModel model, int cunt) {
        List<String> existFieldList = entryEntity.stream().map(single -> single.getString("fieldkey")).collect(Collectors.toList());
        //已存在的字段不再添加
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldKey = (String) selectedNodes.get("id");
            if (!existFieldList.contains(fieldKey)) {
                newSize++;
            }
        }
        if (newSize == 0) {
            return;
        }
        // The new rows are appended after the existing cunt rows, which is why the loop writes at
        // index cunt + tag.
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, newSize);

        int tag = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldKey = (String) selectedNodes.get("id");
            String fieldName = (String) selectedNodes.get("text");
            if (!existFieldList.contains(fieldKey)) {
                getModel().setValue(KEY_FIELD_KEY, fieldKey, cunt + tag);
                getModel().setValue(KEY_FIELD_NAME, fieldName, cunt + tag);
                getModel().setValue(KEY_SORT, "1", cunt + tag);
                getModel().setValue(KEY_PRIORITY, cunt + tag + 1, cunt + tag);
                tag++;
            }
        }
        // Pushes the values written into the model out to the client view.
        this.getView().sendFormAction(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if ("moveentryup".equals(opKey) || "moveentrydown".equals(opKey)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                dynamicObject.set(KEY_PRIORITY, seq);
            }
            int size = entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView(KEY_PRIORITY, i);
            }
        }
    }

    /**
     * Clears the tree before the parent entry is checked. When the parent has no entry, the tree
     * therefore stays empty. The field keys of every right-hand row are excluded from the result.
     * With isSearch set to true, a search with no matches shows a tip.
     */
    public void search(SearchEnterEvent evt) {
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        //清理将旧节点
        treeView.deleteAllNodes();
        String text = evt.getText();

        //查询左侧树形列表
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> sortList = new ArrayList<>();

        for (DynamicObject dynamicObject : rightEntryEntity) {
            String key = dynamicObject.getString(KEY_FIELD_KEY);
            sortList.add(key);
        }
        updateTreeNodeCache(entryEntity, sortList, text, true);
    }

    public void queryTreeNodeChildren(TreeNodeEvent event) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        Object nodeId = e.getNodeId();
        //选择根节点时同时选择所有节点
        if (KEY_ROOT.equals(nodeId)) {
            TreeView treeView = getView().getControl(KEY_TREEVIEW);
            String treeNodeStr = this.getPageCache().get(TREE_NODE);
            Boolean flag = e.getChecked();
            try {
                // The cached list was written by serializeToBase64 in beforeBindData or
                // updateTreeNodeCache. When it fails to deserialize, the error message is logged
                // and a generic error notice is shown.
                List<TreeNode> treeNodeList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(treeNodeStr);
                if (flag) {
                    treeView.checkNodes(treeNodeList);
                } else {
                    treeView.uncheckNodes(treeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList()));
                }
            } catch (Exception exception) {
                logger.error(exception.getMessage());
                getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "DisplaySchemeSortFieldPlugin_5", SIT_HCSI_FORM_PLUGIN, new Object[0]));
            }
        }
    }

    /**
     * Returns null both when there is no parent view and when the parent's entry is missing or
     * empty. Callers treat either case as "nothing to show".
     */
    private DynamicObjectCollection getParentEntryEntity() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        IDataModel model = parentView.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRYENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return null;
        }
        return entryEntity;
    }

    /**
     * Keeps the cached search text, so after an add or remove the tree stays filtered the same way
     * the user last searched.
     */
    private void rebuildLeftTree(Boolean isSearch) {
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        //清理将旧节点
        treeView.deleteAllNodes();
        //查询左侧树形列表
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> sortList = new ArrayList<>();

        for (DynamicObject dynamicObject : rightEntryEntity) {
            String fieldKey = dynamicObject.getString(KEY_FIELD_KEY);
            sortList.add(fieldKey);
        }
        String text = this.getPageCache().get(SEARCH_TEXT);
        updateTreeNodeCache(entryEntity, sortList, text, isSearch);
    }

    /**
     * Builds the excluded item-code set again on every rebuild and rebuilds the tree. It then
     * overwrites both cache entries, so the root-node check always works on the tree currently
     * shown.
     */
    private void updateTreeNodeCache(DynamicObjectCollection entryEntity, List<String> sortList, String text, Boolean isSearch) {
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);

        Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("orgId") + "");
        Set<String> itemCodeSet = assembleItemCodeSet(orgId);
        List<TreeNode> treeNodeList = buildTree(itemCodeSet, entryEntity, text, sortList, isSearch);
        String treeNodeStr = SerializationUtils.serializeToBase64(treeNodeList);
        this.getPageCache().put(TREE_NODE, treeNodeStr);
        this.getPageCache().put(SEARCH_TEXT, text);
    }

}
