/*
 * Backs a form that edits personal display schemes: a left tree (schm_tree_view) lists the saved
 * schemes from the database, and the right page shows the selected scheme. The selected node is
 * stored serialized in the page cache under CACHE_SELECTED_NODE. The unsaved-new state is stored
 * under CACHE_IS_ADDNEW, and per-node edit marks under "edit_scheme_lb" plus the id. Tree clicks,
 * operations and confirm callbacks all read and write these entries. A guarded operation is
 * cancelled in beforeDoOperation and a confirm is shown; on Yes, confirmCallBack re-invokes it
 * with an option variable, and afterDoOperation then does the work. Subclasses supply the field
 * tree data and may override the no-op hooks.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.helper.AbsDisplayScmHelper;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 方案列表插件基类
 */
public abstract class AbsDisplaySchemePlugin extends HRDataBaseEdit implements TreeNodeClickListener,
        TreeNodeCheckListener, SearchEnterListener, RptDisplayConstants {

    /**
     * Entity id of the parent list. When this form's parent view is a list of this entity,
     * isOpenHistoryDetailView is true, the scheme panel is hidden and tree clicks are cancelled.
     */
    protected static final String SITBP_DCLDISPLAYSCMF7 = "sitbp_dcldisplayscmf7";

    /**
     * Page-cache key whose value is "true" while the right page holds a scheme made by addNewNode
     * and not yet saved. checkDataChange counts it as a change, and the close confirm deletes that
     * scheme.
     */
    protected static final String CACHE_IS_ADDNEW = "CACHE_IS_ADDNEW";

    /**
     * Static and shared by every instance, so any change a caller makes to the set returned by
     * getDefaultSelectedNodes is seen by all forms. This class never adds to it.
     */
    private static final Set<String> DEFAULT_SELECTED_NODES = new HashSet<>(16);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView scmTreeView = (TreeView) this.getView().getControl("schm_tree_view");
        scmTreeView.addTreeNodeClickListener(this);
        this.addClickListeners("btn_add_scm", "btn_delete_scm");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        // Puts the locale caption from the form configuration on the show parameter before the
        // form opens.
        showParameter.setCaption(showParameter.getFormConfig().getCaption().getLocaleValue());
        // 禁用原生样式改造
        showParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        // 使用ue样式
        showParameter.setCustomParam("ue_param", Boolean.TRUE.toString());
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        if (isAddNew() || isOpenHistoryDetailView()) {
            return;
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        if (pkId == null) {
            return;
        }
        // The id is turned into a string here and parsed back to a long in getScmOf. If no scheme
        // row is found, nothing is cached.
        this.getSpecificNodeAndCacheIt(pkId + "");
    }

    @Override
    public void beforeBindData(EventObject event) {
        if (!this.isOpenHistoryDetailView()) {
            // 构建报表方案tree
            this.buildScmTree();
        }
        // The title is set both before and after binding, using the entity display name.
        getView().setFormTitle(this.getModel().getDataEntityType().getDisplayName());
    }

    @Override
    public void afterBindData(EventObject event) {
        if (this.isOpenHistoryDetailView()) {
            SplitContainer splitContainer = (SplitContainer) getView().getControl("splitcontainerap");
            // 隐藏方案列表
            splitContainer.hidePanel(SplitDirection.left, true);
        }
        getView().setFormTitle(this.getModel().getDataEntityType().getDisplayName());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String currNodeId = null;
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "donothing_delete_scm":
                this.deleteDisplayScheme(args);
                break;
            case "new":
                // A "new" invoked by reBuildScmTrees carries btn_delete_scm. It only clears the
                // changed flag and does not prompt or add a node.
                if (formOperate.getOption().tryGetVariableValue("btn_delete_scm", new RefObject<>())) {
                    // 删除后创建，保持编辑状态不变
                    this.getModel().setDataChanged(false);
                    return;
                }
                // A "new" invoked by addNewNode carries btn_add_scm; returning here stops it
                // calling addNewNode again. If a user-started "new" finds unsaved changes, the
                // confirm's Yes branch (CALLBACK_CHECK_DATA_CHANGE_ADD) calls addNewNode later. In
                // both cases the operation itself is not cancelled.
                if (formOperate.getOption().tryGetVariableValue("btn_add_scm", new RefObject<>())
                        || this.checkDataChange("CALLBACK_CHECK_DATA_CHANGE_ADD", null)) {
                    // 新增并继续添加时，不需要进行切换处理
                    return;
                }
                // A user-started "new" with no pending change creates the new tree node directly.
                this.addNewNode();
                break;
            case "donothing_make_sure":
                currNodeId = this.getCurrNodeId();
                // A node marked as editing blocks the confirm, so the parent never receives an
                // unsaved scheme id.
                if (this.isNodeEditing(currNodeId)) {
                    this.getView()
                            .showTipNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_HAD_NOT_BEEN_SAVED.getErrInfo());
                    // 未保存方案，不能取消选择及确认
                    args.setCancel(true);
                    break;
                }
                // Passes when nothing is selected or the node still exists. checkCurrNodeExists
                // returns true in this class, so only an override can reach the cancel below.
                if (!HRStringUtils.isNotEmpty(currNodeId) || this.checkCurrNodeExists(currNodeId)) {
                    break;
                }
                // 当前点击的节点已经被删除
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            // 未执行具体的操作
            return;
        }
        if (operationResult.isSuccess()) {
            String currNodeId = null;
            switch (args.getOperateKey()) {
                case "donothing_delete_scm":
                    // Reached only by the confirmed second invocation, because deleteDisplayScheme
                    // cancels the first one.
                    currNodeId = this.getCurrNodeId();
                    if (HRStringUtils.isEmpty(currNodeId)) {
                        return;
                    }
                    // checkCurrNodeInvalid returns false here; an override returning true stops
                    // the delete before anything is removed.
                    if (this.checkCurrNodeInvalid(currNodeId)) {
                        return;
                    }
                    // The cached id must be numeric. Ids come from DB.genLongId or from database
                    // rows.
                    AbsDisplayScmHelper.deleteRptDisplaySchemeById(this.getCurrentRptDisplayFormId(),
                            Long.valueOf(currNodeId));
                    this.getView().showSuccessNotification(HCSIErrInfoEnum.COMMON_DELETE_SUCCESSFULLY.getErrInfo());
                    // 删除后刷新方案列表
                    this.reBuildScmTrees(currNodeId);
                    break;
                case "donothing_add_scm":
                    // With a node selected and unsaved changes, the confirm is shown and
                    // addNewNode runs from the Yes callback. Otherwise the new node is created at
                    // once.
                    if (!HRStringUtils.isEmpty(getPageCache().get("CACHE_SELECTED_NODE"))
                            && this.checkDataChange("CALLBACK_CHECK_DATA_CHANGE_ADD", null)) {
                        break;
                    }
                    this.addNewNode();
                    break;
                case "save":
                    // 保存成功后，更新树、右侧编辑显示页
                    this.updateViewAfterSaveData();
                    break;
                case "donothing_make_sure":
                    // 选择方案时，返回选中的方案节点
                    currNodeId = this.getCurrNodeId();
                    if (HRStringUtils.isNotEmpty(currNodeId)) {
                        Map<String, String> returnData = new HashMap<>(1);
                        returnData.put("displaySchmId", currNodeId);
                        this.getView().returnDataToParent(returnData);
                    }
                    this.releaseLock(null);
                    break;
                default:
                    // 未执行具体的操作
                    break;
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (this.isOpenHistoryDetailView()) {
            // 历史环境下，禁止点击方案节点
            evt.setCancel(true);
            return;
        }
        // 获取节点
        String nodeId = (String) evt.getNodeId();
        String lastNodeId = this.getCurrNodeId();
        // Clicking the node currently being edited is cancelled. Clicking the same node when it is
        // not being edited goes on and reloads it.
        if (HRStringUtils.equals(nodeId, lastNodeId) && this.isNodeEditing(lastNodeId)) {
            // 点击相同节点，不刷新列表
            evt.setCancel(true);
            return;
        }
        TreeView treeView = (TreeView) evt.getSource();
        // When checkDataChange shows a prompt, the clicked id travels as the confirm's custom
        // value. The Yes branch then switches to it, and the No branch refocuses the old node.
        if (HRStringUtils.equals(treeView.getKey(), "schm_tree_view")
                && !this.checkDataChange("CALLBACK_CHECK_DATA_CHANGE_TREE", nodeId)) {
            // 检测是否可以切换节点，若可以则处理
            this.switchNode(nodeId);
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // 双击撤销，节点只能选中，不能让他自动展开
        evt.setCancel(true);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {

    }

    /**
     * Starts an unsaved scheme under a freshly generated id and puts the form into "new" state for
     * it. The changed flag is cleared after each step that may set it, so the empty new scheme
     * alone does not count as an edit; the CACHE_IS_ADDNEW flag covers that instead.
     */
    protected void addNewNode() {
        // Must run before CACHE_SELECTED_NODE is overwritten below, because releaseLock(null)
        // reads the previous node's id from that cache.
        this.releaseLock(null);
        // The id is generated now, keyed by the entity name, not at save time. buildScmTree sees
        // it missing from the database and shows it as an extra node.
        long pkId = DB.genLongId(this.getCurrentRptDisplayFormId());
        TreeNode focusNode = new TreeNode("", String.valueOf(pkId),
                HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_DEFAULT_NEW_NAME.getErrInfo());
        // 记录为新增名称
        this.getPageCache().put(CACHE_IS_ADDNEW, Boolean.TRUE.toString());
        this.getModel().setDataChanged(false);
        this.getPageCache().put("CACHE_SELECTED_NODE", SerializationUtils.serializeToBase64(focusNode));
        OperateOption option = OperateOption.create();
        option.setVariableValue("btn_add_scm", Boolean.TRUE.toString());
        this.getModel().setDataChanged(false);
        // The btn_add_scm variable makes beforeDoOperation return early for this "new".
        this.getView().invokeOperation("new", option);
        // Only the page-cache editing mark is set here; no mutex lock is requested for the new id.
        this.markNodeIsEditing(focusNode.getId());
        this.getModel().setDataChanged(false);
    }

    /**
     * Subclasses supply the field tree. Each fieldValue must be unique across the whole tree,
     * children included, or buildBillTreeNodes throws.
     */
    protected abstract List<RptDisplayColumnEntity> getLeftTreeDataList();

    protected Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return null;
    }

    protected boolean beforeRemoveColumns() {
        return true;
    }

    protected boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return true;
    }

    /**
     * Returning false makes doValidBeforeSave fail before the default-scheme check is reached.
     */
    protected boolean beforeDoSaveOperation() {
        return true;
    }

    /**
     * 删除方案后钩子函数
     */
    protected void afterDeleteDisplaySchema(String schemaId) {

    }

    /**
     * Builds with the focus taken from CACHE_SELECTED_NODE.
     */
    protected void buildScmTree() {
        this.buildScmTree(null);
    }

    /**
     * Rebuilds the scheme tree from the user's personal schemes. It covers three cases: nothing to
     * show, a single unsaved new scheme, or saved schemes plus possibly one unsaved node. It then
     * sets panel visibility and reloads the right page when the focus differs from the loaded
     * pkId.
     */
    private void buildScmTree(TreeNode focusNode) {
        focusNode = focusNode == null ? getFocusNode() : focusNode;
        DynamicObject[] displayScmsInDb = AbsDisplayScmHelper.queryPersonalScheme(getCurrentRptDisplayFormId());

        // 集合中不存在节点，则新增,删除缓存中存储的ID。
        boolean notExistsNode = ArrayUtils.isEmpty(displayScmsInDb)
                && focusNode == null
                && (focusNode = this.getFocusNode()) == null;
        if (notExistsNode) {
            // With nothing to show, openCustomView receives null for right-page visibility. The
            // tree and the header fields are then cleared, and subclasses get a chance to
            // preselect field nodes.
            this.openCustomView(null, true);
            TreeView scmTreeView = (TreeView) this.getView().getControl("schm_tree_view");
            scmTreeView.deleteAllNodes();
            this.getView().updateView("schm_tree_view");
            this.delCurrPageData();
            this.selectNeededNodesInFieldTree();
            return;
        }
        // Boxed because openCustomView also accepts null.
        Boolean isRightPageVisible = true;
        boolean isBottomBtnVisible = true;
        // Stays true on the first-add path, which makes isPkIdChanged return false there, so no
        // reload happens.
        boolean isCurrNodeIdNotInDb = true;
        List<TreeNode> scmNodes = new ArrayList<>(displayScmsInDb.length);
        if (ArrayUtils.isEmpty(displayScmsInDb) && focusNode != null) {
            // 场景1：第一次新增时，显示新增方案名称开始编辑
            scmNodes.add(focusNode);
            this.getModel().setValue("name", focusNode.getText());
        } else if (!ArrayUtils.isEmpty(displayScmsInDb)) {
            // LinkedHashMap keeps the query order, so the first key is the default focus; a
            // duplicate id keeps the later name.
            Map<String, String> idAndNameMap = Arrays.stream(displayScmsInDb)
                    .collect(Collectors.toMap(scm -> scm.getString("id"), scm -> scm.getString("name"), (oldVal, newVal) -> newVal, LinkedHashMap::new));
            // 场景2：新增编辑时,显示左树，右方案编辑
            isCurrNodeIdNotInDb = focusNode != null && focusNode.getId() != null && !idAndNameMap.containsKey(focusNode.getId());
            if (isCurrNodeIdNotInDb) {
                scmNodes.add(focusNode);
                this.getModel().setValue("name", focusNode.getText());
            }
            // The right page is shown only while an unsaved new scheme is focused; for saved
            // schemes false is passed on to openCustomView.
            isRightPageVisible = isCurrNodeIdNotInDb;
            if (!isCurrNodeIdNotInDb) {
                // 场景3：编辑已存在的方案，或选择已有方案，维护选中焦点
                focusNode = this.getFocusNodeAndCache(idAndNameMap, focusNode);
            }
            for (DynamicObject schm : displayScmsInDb) {
                String id = schm.getString("id");
                String name = schm.getString("name");
                TreeNode rootNode = new TreeNode("", id, name);
                scmNodes.add(rootNode);
            }
        }
        TreeView scmTreeView = (TreeView) this.getView().getControl("schm_tree_view");
        scmTreeView.deleteAllNodes();
        scmTreeView.addNodes(scmNodes);
        if (focusNode != null) {
            // 选中焦点节点
            scmTreeView.focusNode(focusNode);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // VIEW status hides both the right page and the bottom buttons, whatever the earlier
        // values were.
        isRightPageVisible = isRightPageVisible && !OperationStatus.VIEW.equals(status);
        isBottomBtnVisible = isBottomBtnVisible && !OperationStatus.VIEW.equals(status);
        this.openCustomView(isRightPageVisible, isBottomBtnVisible);
        this.getView().updateView("schm_tree_view");
        // 左树刷新后，刷新右侧主单据
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Example: focus 900 with pkId 900 gives no reload. A null pkId becomes the string "null",
        // which differs from "900", so scheme 900 is loaded.
        if (focusNode != null && this.isPkIdChanged(isCurrNodeIdNotInDb, focusNode, showParameter.getPkId())) {
            this.refreshDisplayScm(focusNode.getId());
        }
    }

    /**
     * True only when the focus is a saved scheme (outside the unsaved-new case) and its id differs
     * from the string form of pkId.
     */
    protected boolean isPkIdChanged(boolean isCurrNodeIdNotInDb, TreeNode focusNode, Object pkId) {
        // 场景2下不需要刷新
        return !isCurrNodeIdNotInDb && focusNode != null && focusNode.getId() != null && !(focusNode.getId().equals(String.valueOf(pkId)));
    }

    /**
     * Returns null for an empty map. Otherwise it picks the id through getFocusNodeId, using the
     * first map key as the default, and re-caches a new node when the id or name changed. Example:
     * cached {900, "Old"} with map {900: "New"} gives node 900/"New", and that node is cached.
     */
    protected TreeNode getFocusNodeAndCache(Map<String, String> idAndNameMap, TreeNode focusNode) {
        // 左树从集合中获取名称
        if (CollectionUtils.isEmpty(idAndNameMap)) {
            return null;
        }
        focusNode = focusNode == null ? new TreeNode("", "", "") : focusNode;
        String focusNodeId = this.getFocusNodeId(idAndNameMap, focusNode.getId(), idAndNameMap.keySet().iterator().next());
        String focusNodeName = idAndNameMap.get(focusNodeId);
        if (!StringUtils.equals(focusNode.getId(), focusNodeId)
                || !StringUtils.equals(focusNode.getText(), focusNodeName)) {
            focusNode = new TreeNode("", focusNodeId, focusNodeName);
            this.cacheCurrNode(focusNode);
        }
        return focusNode;
    }

    /**
     * Deserializes the Base64 TreeNode kept in the page cache; returns null when nothing is
     * cached.
     */
    protected TreeNode getFocusNode() {
        TreeNode focusNode = null;
        String currSelectedNode = this.getPageCache().get("CACHE_SELECTED_NODE");
        if (!HRStringUtils.isEmpty(currSelectedNode)) {
            focusNode = (TreeNode) SerializationUtils.deSerializeFromBase64(currSelectedNode);
        }
        return focusNode;
    }

    protected String getCurrNodeId() {
        TreeNode focusNode = this.getFocusNode();
        if (focusNode != null) {
            return focusNode.getId();
        }
        return null;
    }

    /**
     * Picks the first id that the map contains, in this priority order: the current selection,
     * then the "id" custom parameter of the show parameter, then the given default.
     */
    private String getFocusNodeId(Map<String, String> idAndNameMap, String currSelectNodeId, String defaultSchmId) {
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String requestId = (String) formShowParameter.getCustomParam("id");
        String focusNodeId = null;
        if (idAndNameMap.containsKey(currSelectNodeId)) {
            focusNodeId = currSelectNodeId;
        } else if (idAndNameMap.containsKey(requestId)) {
            focusNodeId = requestId;
        } else {
            focusNodeId = defaultSchmId;
        }
        return focusNodeId;
    }

    /**
     * Hook for showing or hiding the right page and bottom buttons. Here it does nothing; the
     * first argument is null when no scheme exists.
     */
    protected void openCustomView(Boolean isRightPageVisible, boolean isBottomBtnVisible) {
    }

    /**
     * Fills the field tree from subclass data. Because the field tree is not scheme data, the
     * changed flag is cleared afterwards.
     */
    protected void buildFieldTree() {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        this.buildBillTreeNodes(treeView);
        this.getView().updateView("treeviewap");
        // 构建字段树不影响表头静止状态
        this.getModel().setDataChanged(false);
    }

    /**
     * Throws when field values repeat. Otherwise it caches a flat id-to-node map (CACHE_TREE_DATA)
     * and the root list (CACHE_ROOT_NODE) through SITPageCache before adding the nodes to the
     * tree.
     */
    private void buildBillTreeNodes(TreeView treeView) {
        List<RptDisplayColumnEntity> treeData = this.getLeftTreeDataList();
        if (!this.validTreeDataList(treeData)) {
            throw new IllegalArgumentException("AbsDisplaySchemePlugin.buildBillTreeNodes, data build error,treeData = " + treeData);
        }
        List<TreeNode> rootNodes = this.convertToTreeNode(treeData, null);
        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, TreeNode> treeNodeMap = this.getTreeNodeMap(rootNodes);
        pageCache.put("CACHE_TREE_DATA", SerializationUtils.serializeToBase64(treeNodeMap));
        pageCache.put("CACHE_ROOT_NODE", SerializationUtils.serializeToBase64(rootNodes));
        treeView.addNodes(rootNodes);
    }

    // 校验整个treeData中唯一
    private boolean validTreeDataList(List<RptDisplayColumnEntity> treeData) {
        Set<String> validSet = new HashSet<>();
        return this.doCheckTreeDataList(treeData, validSet);
    }

    /**
     * Depth-first check sharing one set across all levels. For example, a root "a" with a child
     * "a" fails, because the second add returns false.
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
     * Returns null for an empty list, so leaves have null children. Node ids are the field values,
     * and parentid is set only below the root level.
     */
    private List<TreeNode> convertToTreeNode(List<RptDisplayColumnEntity> treeData, String parentId) {
        if (CollectionUtils.isEmpty(treeData)) {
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
     * Flattens the node tree into an id-keyed map. Duplicate ids would overwrite earlier entries,
     * but validTreeDataList has already rejected them.
     */
    private Map<String, TreeNode> getTreeNodeMap(List<TreeNode> rootNodes) {
        Map<String, TreeNode> result = new HashMap<>(16);

        if (CollectionUtils.isEmpty(rootNodes)) {
            return result;
        }

        for (TreeNode treeNode : rootNodes) {
            result.put(treeNode.getId(), treeNode);
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            result.putAll(this.getTreeNodeMap(treeNode.getChildren()));
        }
        return result;
    }

    /**
     * Points the show parameter at the scheme and picks VIEW or EDIT bill status from the form
     * status. It re-applies the style parameters set in preOpenForm, caches the parameter, and
     * loads the scheme into the current view.
     */
    protected void refreshDisplayScm(Object scmId) {
        BaseView view = (BaseView) this.getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        showParameter.setPkId(scmId);
        BillOperationStatus billOperationStatus = showParameter.getStatus()
                == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT;
        showParameter.setBillStatus(billOperationStatus);
        // 禁用原生样式改造
        showParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        // 使用ue样式
        showParameter.setCustomParam("ue_param", Boolean.TRUE.toString());

        view.cacheFormShowParameter();
        view.load(scmId);
        // Search text and the changed flag are reset so the loaded scheme starts clean.
        this.clearSearchKey();
        this.getModel().setDataChanged(false);
    }

    protected void clearSearchKey() {
    }

    /**
     * First call: the operation option lacks CALLBACK_DELETE, so the operation is cancelled and,
     * if a scheme is focused, a Yes/No confirm is shown. The Yes branch re-invokes it with the
     * variable, this method returns without cancelling, and afterDoOperation performs the delete.
     */
    private void deleteDisplayScheme(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate.getOption().tryGetVariableValue("CALLBACK_DELETE", new RefObject<String>(Boolean.TRUE.toString()))) {
            // 已确认删除，继续执行操作
            return;
        }
        args.setCancel(true);
        if (!this.checkSelectedScm()) {
            return;
        }
        this.getView().showConfirm(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_DELETEE_SCM.getErrInfo(), MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("CALLBACK_DELETE"));
    }

    private boolean checkSelectedScm() {
        // Reads the focus from the tree control's state rather than from the page cache.
        String currNodeId = ((TreeView) this.getView().getControl("schm_tree_view")).getTreeState().getFocusNodeId();
        if (currNodeId == null) {
            this.getView().showTipNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_SELECT_OR_ADD_FIRST.getErrInfo());
            return false;
        }
        return true;
    }

    /**
     * Both checks must pass. The default-scheme check may show a confirm and return false; the
     * confirmed save then comes back through the callback.
     */
    protected boolean doValidBeforeSave(FormOperate formOperate, long currNodeId) {
        return this.beforeDoSaveOperation() && this.confirmResetDefaultScheme(formOperate, currNodeId);
    }

    /**
     * When the current scheme is marked as default and another default scheme exists (excluding
     * currNodeId), a confirm is shown and the save stops. On Yes, save is re-invoked with
     * CALLBACK_RESET_DEFAULT_SCHEME, so this check passes on the second run.
     */
    private boolean confirmResetDefaultScheme(FormOperate formOperate, long currNodeId) {
        boolean confirm = formOperate.getOption().tryGetVariableValue("CALLBACK_RESET_DEFAULT_SCHEME", new RefObject<>());
        boolean currScmIsDefaultScm = this.getModel().getDataEntity(true).getBoolean("isdefaultscheme");
        if (currScmIsDefaultScm && !confirm) {
            DynamicObject defaultSchemeObj = AbsDisplayScmHelper
                    .querySchemeByFilter(getCurrentRptDisplayFormId(),
                            AbsDisplayScmHelper.getDefaultScmWithoutCurrScmId(currNodeId));
            if (!HRObjectUtils.isEmpty(defaultSchemeObj)) {
                this.getView().showConfirm(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_MAKE_SURE_DELETE_LAST.getErrInfo(),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("CALLBACK_RESET_DEFAULT_SCHEME"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            OperateOption operateOption = OperateOption.create();
            switch (callBackId) {
                case "CALLBACK_RESET_DEFAULT_SCHEME":
                    operateOption.setVariableValue("CALLBACK_RESET_DEFAULT_SCHEME", Boolean.TRUE.toString());
                    this.getView().invokeOperation("save", operateOption);
                    break;
                case "CALLBACK_DELETE":
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("CALLBACK_DELETE", Boolean.TRUE.toString());
                    this.getView().invokeOperation("donothing_delete_scm", option);
                    break;
                case "CALLBACK_CHECK_DATA_CHANGE_TREE":
                    // The custom value holds the clicked node id passed through checkDataChange.
                    String customValue = evt.getCustomVaule();
                    if (HRStringUtils.isNotEmpty(customValue)) {
                        this.switchNode(customValue);
                    }
                    break;
                case "CALLBACK_CHECK_DATA_CHANGE_CLOSE":
                    // 删除新增状态下的方案
                    this.checkNewDisplaySchm();
                    this.getView().getModel().setDataChanged(false);
                    operateOption.setVariableValue("btn_close", Boolean.TRUE.toString());
                    this.getPageCache().remove(CACHE_IS_ADDNEW);
                    this.getView().invokeOperation("close", operateOption);
                    break;
                case "CALLBACK_CHECK_DATA_CHANGE_ADD":
                    this.addNewNode();
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case "CALLBACK_CHECK_DATA_CHANGE_TREE":
                case "CALLBACK_CHECK_DATA_CHANGE_CLOSE":
                    TreeNode focusNode = this.getFocusNode();
                    if (focusNode != null) {
                        TreeView treeView = (TreeView) this.getView().getControl("schm_tree_view");
                        // 选中焦点节点
                        treeView.focusNode(focusNode);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检验当前方案是否正在编辑，隔离多人对同一方案编辑
     */
    protected boolean checkSchemeEditing(String currNodeId) {
        if (HRStringUtils.isEmpty(currNodeId)) {
            // 当前无任何选中节点
            return false;
        }
        this.markNodeIsEditing(currNodeId);
        BaseResult<MutexLockInfo> require =
                MutexServiceHelper.require(getCurrentRptDisplayFormId(), currNodeId, "donothing_edit_scheme_for_lock");
        if (!require.isSuccess()) {
            // 方案正在编辑中
            Long userId = Long.parseLong(require.getData().getUserId());
            String userName = new HRBaseServiceHelper("bos_user").loadSingle(userId).getString("name");
            this.getView().showTipNotification(
                    HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_EDITING.getErrInfo(new Object[] {userName}));
            return true;
        }
        return false;
    }

    /**
     * A null argument means the cached current node. The lock is released only for a node marked
     * as editing, and the mark is removed afterwards.
     */
    protected void releaseLock(String nodeId) {
        String currNodeId = nodeId != null ? nodeId : this.getCurrNodeId();
        if (this.isNodeEditing(currNodeId)) {
            MutexServiceHelper.release(getCurrentRptDisplayFormId(), currNodeId, "donothing_edit_scheme_for_lock");
            this.releaseCurrEditNode(currNodeId);
        }
    }

    protected void markNodeIsEditing(String currNodeId) {
        // Marks are per node id in the page cache, so several ids can be marked at once; an empty
        // id is ignored.
        if (HRStringUtils.isNotEmpty(currNodeId)) {
            this.getPageCache().put("edit_scheme_lb" + currNodeId, Boolean.TRUE.toString());
        }
    }

    protected boolean isNodeEditing(String currNodeId) {
        return HRStringUtils.isNotEmpty(currNodeId)
                && Boolean.TRUE.toString().equals(this.getPageCache().get("edit_scheme_lb" + currNodeId));
    }

    protected void releaseCurrEditNode(String currNodeId) {
        this.getPageCache().remove("edit_scheme_lb" + currNodeId);
    }

    /**
     * Deletes the scheme under the show parameter's pkId, but only when CACHE_IS_ADDNEW is "true";
     * a null or zero pkId does nothing.
     */
    private void checkNewDisplaySchm() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        long pkId = 0L;
        if (showParameter.getPkId() != null) {
            pkId = Long.parseLong(String.valueOf(showParameter.getPkId()));
        }
        if (pkId == 0L) {
            return;
        }
        String isAddNew = this.getPageCache().get(CACHE_IS_ADDNEW);
        if (Boolean.TRUE.toString().equals(isAddNew)) {
            // 删除新增状态下的方案
            DclScmHelper.deleteRptDisplaySchemeById(getCurrentRptDisplayFormId(), pkId);
            this.getPageCache().remove(CACHE_IS_ADDNEW);
        }
    }

    /**
     * Returns true when a confirm was shown, meaning the caller must stop and wait for the
     * callback id. An unsaved new scheme counts as changed. Any value of the "dataChangeContinue"
     * custom parameter forces false, and so does an empty change description. Example: add-new
     * flag set with an empty description gives false and no prompt.
     */
    protected boolean checkDataChange(String callBackId, String customValue) {
        // Prunes the row-level changed-field markers first, so only the fields the subclass lists
        // can produce a change description.
        this.clearNeededBizChanged();

        boolean isChange = this.getModel().getDataChanged();
        String isAddNew = this.getPageCache().get(CACHE_IS_ADDNEW);
        if (String.valueOf(Boolean.TRUE).equals(isAddNew)) {
            isChange = true;
        }

        // 检查标识通过添加自定义参数关闭
        String dataChangeContinue = (String) this.getView().getFormShowParameter().getCustomParam("dataChangeContinue");
        if (dataChangeContinue != null) {
            isChange = false;
        }
        // 当前页面必须有数据改变描述才能校验
        String changeDesc = this.getModel().getChangeDesc();
        isChange = isChange && StringUtils.isNotEmpty(changeDesc);

        // 校验数据变更
        if (isChange && StringUtils.isNotEmpty(changeDesc)) {
            BizChangedHelper.showConfirm(this, changeDesc, callBackId, customValue);
        }
        return isChange;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Cancels the close while the confirm is open. The Yes branch later clears the flags and
        // invokes close again.
        if (this.checkDataChange("CALLBACK_CHECK_DATA_CHANGE_CLOSE", Boolean.TRUE.toString())) {
            event.setCancel(true);
        }
    }

    @Override
    public void pageRelease(EventObject event) {
        // When the page is released, the lock of the cached node is released.
        this.releaseLock(null);
    }

    protected void selectNeededNodesInFieldTree() {
    }

    /**
     * The entity name of the model is used as the key for id generation, mutex locks and every
     * scheme query here.
     */
    protected String getCurrentRptDisplayFormId() {
        return this.getModel().getDataEntity(true).getDataEntityType().getName();
    }

    /**
     * Empties only the header fields in the data entity and refreshes their controls; entry rows
     * are left as they are.
     */
    protected void delCurrPageData() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("name", null);
        dataEntity.set("description", null);
        dataEntity.set("isdefaultscheme", Boolean.FALSE);
        dataEntity.set("isshowinbase", Boolean.FALSE);
        dataEntity.set("isshowinbaseview", Boolean.FALSE);
        this.getView().updateView("schm_tree_view");
        this.getView().updateView("name");
        this.getView().updateView("description");
        this.getView().updateView("isdefaultscheme");
        this.getView().updateView("isshowinbase");
        this.getView().updateView("isshowinbaseview");
    }

    /**
     * Releases the old node's lock before the cache is overwritten. A scheme that no longer exists
     * produces a tip and a rebuild. Otherwise the tree is rebuilt around the clicked node, which
     * reloads the right page when its id differs from the loaded pkId.
     */
    protected void switchNode(String nodeId) {
        this.releaseLock(null);
        TreeNode focusNode = this.getSpecificNodeAndCacheIt(nodeId);
        if (focusNode == null) {
            this.getView().showTipNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_DISPLAY_HAVE_BEEN_DELETE.getErrInfo());
            this.getPageCache().remove("CACHE_SELECTED_NODE");
            this.reBuildScmTrees(nodeId);
            return;
        }
        this.buildScmTree(focusNode);
        this.getModel().setDataChanged(false);
        // Dropping the flag means a later close no longer treats the previous id as an unsaved new
        // scheme.
        this.getPageCache().remove(CACHE_IS_ADDNEW);
    }

    protected void cacheCurrNode(TreeNode focusNode) {
        this.getPageCache().put("CACHE_SELECTED_NODE", SerializationUtils.serializeToBase64(focusNode));
    }

    /**
     * Passes the subclass field list in RETAIN mode to every row of entryentity; the list is empty
     * in this class.
     */
    protected void clearNeededBizChanged() {
        IDataModel dataModel = this.getModel();
        List<String> allNeedShowFieldBorderList = this.getAllNeedShowFieldBorderList();
        DynamicObjectCollection entryEntity = dataModel.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            BizChangedHelper.operateBizChangedSet(dynamicObject, allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.RETAIN);
        }
    }

    protected List<String> getAllNeedShowFieldBorderList() {
        return new ArrayList<>(0);
    }

    /**
     * Returns null and leaves the cache unchanged when no scheme row is found.
     */
    protected TreeNode getSpecificNodeAndCacheIt(String nodeId) {
        DynamicObject scmDy = this.getScmOf(nodeId);
        TreeNode focusNode = null;
        if (!HRObjectUtils.isEmpty(scmDy)) {
            focusNode = new TreeNode("", nodeId, scmDy.getString("name"));
            this.cacheCurrNode(focusNode);
        }
        return focusNode;
    }

    protected Set<String> getDefaultSelectedNodes() {
        return DEFAULT_SELECTED_NODES;
    }

    protected boolean checkCurrNodeInvalid(String currNodeId) {
        return false;
    }

    /**
     * True only when the parent view is a list view whose entity is SITBP_DCLDISPLAYSCMF7.
     */
    protected boolean isOpenHistoryDetailView() {
        IFormView parentView = this.getView().getParentView();
        return parentView instanceof IListView && SITBP_DCLDISPLAYSCMF7.equals(parentView.getEntityId());
    }

    /**
     * After a save, adjusts the default flag of the user's other schemes through the helper
     * overload chosen by isdefaultscheme. It then releases the lock and rebuilds the tree.
     */
    protected void updateViewAfterSaveData() {
        // 取消其他的默认方案
        Long boid = (Long) this.getModel().getValue("boid");
        Boolean isDefaultScheme = (Boolean) this.getModel().getValue("isdefaultscheme");
        if (Boolean.TRUE.equals(isDefaultScheme)) {
            AbsDisplayScmHelper.cancelOtherDefaultScheme(getCurrentRptDisplayFormId(), boid);
        } else {
            AbsDisplayScmHelper.cancelOtherDefaultScheme(getCurrentRptDisplayFormId(), new QFilter("boid", "=", boid));
        }
        this.releaseLock(null);
        // For a newly saved scheme the cached selection is dropped, so buildScmTree falls back to
        // the "id" custom parameter, or else the first listed scheme.
        if (this.isAddNew()) {
            this.getPageCache().remove("CACHE_SELECTED_NODE");
            this.getPageCache().remove(CACHE_IS_ADDNEW);
        }
        this.buildScmTree();
        this.hideFieldTipForName();
        // The changed flag is cleared after the rebuild because the rebuild may have set model
        // values.
        this.getModel().setDataChanged(false);
    }

    protected boolean isAddNew() {
        return Boolean.TRUE.toString().equals(this.getPageCache().get(CACHE_IS_ADDNEW));
    }

    /**
     * The node id must parse as a long. The history-view flag is passed on to the query.
     */
    protected DynamicObject getScmOf(String nodeId) {
        return AbsDisplayScmHelper.queryDisplayScheme(this.getCurrentRptDisplayFormId(), Long.parseLong(nodeId), this.isOpenHistoryDetailView());
    }

    /**
     * Clears the pkId and selection and runs the afterDeleteDisplaySchema hook. If the scheme is
     * gone from the database, it invokes "new" with btn_delete_scm, which beforeDoOperation
     * handles by only clearing the changed flag. Otherwise it empties the header fields and
     * rebuilds the tree.
     */
    protected void reBuildScmTrees(String currNodeId) {
        OperateOption operateOption = OperateOption.create();
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        showParameter.setPkId(null);
        this.getView().cacheFormShowParameter();
        this.getPageCache().remove("CACHE_SELECTED_NODE");
        afterDeleteDisplaySchema(currNodeId);
        if (!AbsDisplayScmHelper.isDisplayScmInDb(this.getCurrentRptDisplayFormId(), Long.parseLong(currNodeId))) {
            this.getPageCache().remove(CACHE_IS_ADDNEW);
            operateOption.setVariableValue("btn_delete_scm", Boolean.TRUE.toString());
            this.getView().invokeOperation("new", operateOption);
        } else {
            this.delCurrPageData();
            // 重组树
            this.buildScmTree();
        }
        // Releases by the explicit id, because the selection cache was already removed above.
        this.releaseLock(currNodeId);
    }

    protected boolean checkCurrNodeExists(String currNodeId) {
        // Always true here; subclasses can override it to let make-sure detect a deleted scheme.
        return true;
    }

    protected void hideFieldTipForName() {
        // Shows a field tip marked as success on the name field.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(true);
        fieldTip.setFieldKey("name");
        this.getView().showFieldTip(fieldTip);
    }
}
