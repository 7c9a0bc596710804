/*
 * Drives the edit page for declaration display schemes: a field tree on the left, the scheme's
 * column list (entryentity) in the middle, and a read-only view of the stored scheme
 * (entryentityview). Tree nodes are deserialized from page-cache entries (CACHE_TREE_DATA keyed by
 * field value, CACHE_ROOT_NODE as root list), and the check state of the tree is kept in step with
 * the fieldvalue of each column row. The flag CACHE_IS_ADDNEW in the page cache separates a new
 * scheme from an existing one. Operations are vetted in beforeDoOperation and acted on in
 * afterDoOperation only when they succeed. Scheme-specific rules are delegated to a
 * DclDisplaySchemeHandler built anew on each call, and saving an existing scheme is replaced by a
 * local "confirmchange" operation on a copied instance.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.helper.AbsDisplayScmHelper;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.hcsi.business.scheme.service.AbsDisplayScmService;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.AbsDisplaySchemePlugin;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.IDisplaySchemeHandler;
import kd.sit.sitbp.common.cache.SITPageCache;

/**
 * @description: 申报展示方案编辑页面插件
 */
public class DclDisplaySchemeEdit extends AbsDisplaySchemePlugin {

    /**
     * super is called first so the base class's listeners are in place before this page adds its
     * search, tree-check, button and toolbar listeners.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // This search filters the read-only list entryentityview by fieldnameview, as dispatched
        // in search().
        Search search_col = getView().getControl("col_search_view");
        // 注册回车搜索符合列名的树节点
        search_col.addEnterListener(this);
        // Check events are intercepted so that nodes already in the scheme cannot be unchecked,
        // see treeNodeCheck.
        TreeView tv_col_fieldAp = getView().getControl("treeviewap");
        // 注册树节点勾选事件
        tv_col_fieldAp.addTreeNodeCheckListener(this);
        addClickListeners("btn_close", "btn_cancel", "btn_save");
        addClickListeners("btn_addcolumn", "btn_removecolumn");

        // pc端 取消编辑
        addClickListeners("cancel_icon", "cancel_lb");

        // 注册回车搜索符合树节点的列名
        Search treeColumnSearch = getView().getControl("treesearchap");
        treeColumnSearch.addEnterListener(this);

        // 注册回车搜索符合列名的树节点
        Search listColumnSearch = getView().getControl("col_search");
        listColumnSearch.addEnterListener(this);
        // 注册元素菜单事件
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The page cache holds the string "true" under this key while a new scheme is being
        // created; then nothing is loaded here.
        String isAddNew = "CACHE_IS_ADDNEW";

        if (Boolean.TRUE.toString().equals(this.getPageCache().get(isAddNew))) {
            return;
        }
        /*
         * 非新增时，直接生成页面树和右侧方案信息。
         */
        String displaySchmIdStr = (String) getView().getFormShowParameter().getCustomParam("displaySchmId");
        // Only an existing scheme opened outside the history detail view gets its node cached and
        // the title set.
        if (HRStringUtils.isNotEmpty(displaySchmIdStr) && !isOpenHistoryDetailView()) {
            //缓存一个节点，方案树saveData后setValue来源。
            getSpecificNodeAndCacheIt(displaySchmIdStr);
            // 设置显示名称
            getView().setFormTitle(getModel().getDataEntityType().getDisplayName());
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // 构建字段树，需在绑定数据前完成
        buildFieldTree();

        // The field tree must exist before the base class binds data, because later steps look up
        // tree nodes by field value.
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查询枚举值
        DynamicObjectCollection dyCol2Fields =
            getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Map from stored field value to display name; a value missing from the map leaves
        // fieldname null on that row.
        Map<String, String> fieldName2Enum = AbsDisplayScmService.getFieldValAndNameMap("sitbs_schemecol", "1010_S");
        for (DynamicObject dyadd : dyCol2Fields) {
            String desc = dyadd.getString("fieldvalue");
            dyadd.set("fieldname", fieldName2Enum.get(desc));
        }
        this.getView().updateView("entryentity");
        // The fieldname fill-in is display-only, so the dirty flag is cleared to keep cancel from
        // asking about unsaved changes.
        getModel().setDataChanged(false);
        // Opened from the history list: both the right edit page and the bottom buttons are
        // hidden, and the panel flexpanelap_view too.
        if (isOpenHistoryDetailView()) {
            // 从历史列表进来
            openCustomView(false, false);
            getView().setVisible(false, "flexpanelap_view");
            getView().updateView("flexpanelap_view");
        }

        // Fixed columns go into entryentity before the tree is checked, because the checked nodes
        // are derived from entryentity's fieldvalue.
        addSpecialColumn();
        selectNeededNodesInFieldTree();

        // 插入固定列
        addSpecialColumn();
        // 勾选字段树节点
        selectNeededNodesInFieldTree();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        // The source control's key picks the target: the field tree, the editable column list, or
        // the read-only column list.
        switch (key) {
            case "treesearchap":
                // 搜索节点,选择匹配的节点
                AbsDisplayScmService.searchTreeNode(searchText, getView(), true);
                // After the tree search, the checks are re-applied so exactly the nodes whose
                // field value is in entryentity stay checked.
                selectNeededNodesInFieldTree();
                break;
            case "col_search":
                AbsDisplayScmService.searchFieldName(searchText, getView(), "entryentity",
                    "fieldname");
                break;
            case "col_search_view":
                AbsDisplayScmService.searchFieldName(searchText, getView(), "entryentityview",
                    "fieldnameview");
                break;
            default:
                break;
        }
    }

    /**
     * 右侧字段树勾选事件
     *
     * @param evt
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView fieldTreeView = (TreeView) evt.getSource();
        // Only an uncheck on treeviewap is handled; checking a node passes through unchanged.
        if (!"treeviewap".equals(fieldTreeView.getKey()) || !Boolean.FALSE.equals(evt.getChecked())) {
            return;
        }
        // 已添加到方案的字段节点不可取消勾选
        List<TreeNode> checkNodes = getAllCheckNodes(null);
        if (!CollectionUtils.isEmpty(checkNodes)) {
            // Re-checks every node whose field value is in entryentity, so unchecking one of those
            // is undone at once, while unchecking a node not yet added stays in effect.
            fieldTreeView.checkNodes(checkNodes);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eventName = ((Control) evt.getSource()).getKey();
        switch (eventName) {
            case "cancel_icon":
            case "cancel_lb":
                // With no selected node cached, or when checkDataChange returns false, editing
                // ends at once; otherwise the confirm box with callback id
                // CALLBACK_CHECK_DATA_CHANGE_CANCEL decides in confirmCallBack.
                if (HRStringUtils.isEmpty(getPageCache().get("CACHE_SELECTED_NODE")) || !checkDataChange("CALLBACK_CHECK_DATA_CHANGE_CANCEL", null)) {
                    cancelEditing();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A null or failed result leaves the page untouched, so the follow-up steps below only run
        // after a successful operation.
        if (operationResult == null) {
            return;
        }
        if (!operationResult.isSuccess()) {
            // 操作失败 不处理
            return;
        }
        switch (args.getOperateKey()) {
            case "donothing_edit_scheme":
                // 编辑
                // 清除右侧顶部searchap
                clearColSearchView();
                break;
            // Adding runs the handler's pre-add check on the entities of the checked tree nodes;
            // false stops before any row is added.
            case "do_addcolumn":
                // 添加左侧树的勾选项
                // 校验以及操作前事件校验
                if (!checkBeforeAddColumns()) {
                    break;
                }
                addColumn();
                break;
            case "do_removecolumn":
                // 删除方案内容树的勾选
                // 操作前事件校验
                if (beforeRemoveColumns()) {
                    // The fixed-column set is passed so those columns are treated specially by the
                    // shared remove logic.
                    AbsDisplayScmService.removeColumn(getView(), getDefaultSelectedNodes());
                }
                break;
            case "donothing_hisinfo":
                String currNodeId = getCurrNodeId();
                // checkCurrNodeExists shows a tip and rebuilds the trees when the scheme is gone,
                // so the history list opens only for a stored scheme; the node id must parse as a
                // long.
                if (currNodeId != null && checkCurrNodeExists(currNodeId)) {
                    long dclDisplayScmId = Long.parseLong(currNodeId);
                    openHistoryVersionOf(dclDisplayScmId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer acts; any other answer keeps the page in editing.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            switch (callBackId) {
                case "CALLBACK_CHECK_DATA_CHANGE_CANCEL":
                    // 确认放弃修改后取消编辑
                    cancelEditing();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取左侧树集合
     *
     * @return 左侧树数据集合
     */
    @Override
    protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
        // The handler supplies the field tree's source entities for the given column category.
        return getHandler().getLeftTreeDataList("1010_S");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String currNodeId = null;
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "save":
                currNodeId = getCurrNodeId();
                // Save is cancelled when no node is current or doValidBeforeSave rejects it.
                if ((currNodeId == null || !doValidBeforeSave(formOperate, Long.parseLong(currNodeId)))) {
                    args.setCancel(true);
                    break;
                }
                // For a new scheme (CACHE_IS_ADDNEW is "true") the platform save goes ahead; for
                // an existing one it is cancelled below and replaced by confirmChange.
                if (!("save".equals(opKey) && !Boolean.TRUE.toString().equals(getPageCache().get("CACHE_IS_ADDNEW")))) {
                    break;
                }
                args.setCancel(true);
                // The view is refreshed only when the confirm-change operation reported no
                // messages.
                if (confirmChange()) {
                    updateViewAfterSaveData();
                }
                break;
            case "donothing_edit_scheme":
                //对于僵尸数据的处理（本地无该节点），则需要刷新树
                currNodeId = getCurrNodeId();
                // Editing proceeds only when a node is current and checkSchemeEditing returns
                // false; every other path cancels the operation.
                if (currNodeId != null && !checkSchemeEditing(currNodeId)) {
                    // A node whose scheme was deleted from the database cancels the edit;
                    // checkCurrNodeExists has already rebuilt the trees.
                    if (!checkCurrNodeExists(currNodeId)) {
                        args.setCancel(true);
                        break;
                    }
                    // Reloads the scheme, shows the right edit page with its buttons and re-checks
                    // the tree; the dirty flag is then reset so the reload is not seen as a user
                    // change.
                    refreshDisplayScm(currNodeId);
                    openCustomView(true, true);
                    selectNeededNodesInFieldTree();
                    // 重置数据变更状态
                    getModel().setDataChanged(false);
                    break;
                }
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean checkCurrNodeExists(String currNodeId) {
        // Returns false when the scheme no longer exists; the cached selected node is dropped
        // first so the rebuilt tree starts with no selection.
        DynamicObject scmDy = getScmOf(currNodeId);
        if (HRObjectUtils.isEmpty(scmDy)) {
            getView().showTipNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_DISPLAY_HAVE_BEEN_DELETE.getErrInfo());
            this.getPageCache().remove("CACHE_SELECTED_NODE");
            // 这种情况再对整棵树进行刷新
            reBuildScmTrees(currNodeId);
            return false;
        }
        return true;
    }

    @Override
    protected boolean beforeDoSaveOperation() {
        // The handler returns messages grouped by level; null or an empty map means the save may
        // proceed.
        Map<String, List<String>> errMsgListMap = getHandler().beforeDoSaveOperation();
        // Any non-empty map fails the check; only messages under LEVEL_TIPS and LEVEL_ERROR are
        // shown, as tips and as errors respectively.
        boolean isValid = CollectionUtils.isEmpty(errMsgListMap);
        if (!isValid) {
            List<String> errMsgList = errMsgListMap.get("LEVEL_TIPS");
            if (!CollectionUtils.isEmpty(errMsgList)) {
                errMsgList.forEach(errMsg -> getView().showTipNotification(errMsg));
            }
            errMsgList = errMsgListMap.get("LEVEL_ERROR");
            if (!CollectionUtils.isEmpty(errMsgList)) {
                errMsgList.forEach(errMsg -> getView().showErrorNotification(errMsg));
            }
        }
        return isValid;
    }

    @Override
    protected Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return getHandler().getExtendFieldValue(rowData);
    }

    /**
     * 删除模板后的额外处理
     *
     * @param schemaId
     */
    @Override
    protected void afterDeleteDisplaySchema(String schemaId) {
        getHandler().afterDeleteDisplaySchema(schemaId);
    }

    /**
     * 添加前事件处理
     *
     * @return
     */
    @Override
    protected boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return getHandler().beforeAddColumns(entities);
    }

    @Override
    protected void openCustomView(Boolean isRightPageVisible, boolean isBottomBtnVisible) {
        // The base and handler views are set first; the preset-data lock runs last so it has the
        // final say on the edit controls.
        super.openCustomView(isRightPageVisible, isBottomBtnVisible);
        getHandler().setCustomView(isRightPageVisible, isBottomBtnVisible);
        // A visible right page clears the read-only list; a hidden one fills it from the stored
        // scheme.
        setEntryEntityView(Boolean.TRUE.equals(isRightPageVisible));
        // 锁住预置数据的编辑
        lockViewForPreSysData();
    }

    @Override
    protected String getCurrentRptDisplayFormId() {
        // Form id used for every scheme query, the version history list and the in-database check.
        return "hcsi_dcldisplayscm";
    }

    /**
     * 锁住预置数据
     */
    private void lockViewForPreSysData() {
        String currNodeId = this.getCurrNodeId();
        // An empty node id means a new scheme, which is never locked.
        if (HRStringUtils.isEmpty(currNodeId)) {
            // 新建状态 不锁编辑
            return;
        }
        Long currScmId = DclScmHelper.getScmId(currNodeId);
        DynamicObject scmDy =
            DclScmHelper.querySchemeByFilter(this.getCurrentRptDisplayFormId(), new QFilter("id", "=", currScmId));
        // A missing scheme counts as not preset, so the edit controls stay enabled.
        Boolean isPreSysData = !HRObjectUtils.isEmpty(scmDy) && scmDy.getBoolean("issyspreset");
        if (isPreSysData) {
            // Preset schemes get the edit icon and label hidden and disabled; other schemes get
            // them enabled, with visibility left as it was.
            getView().setVisible(false, "edit_scheme_icon", "edit_scheme_lb");
        }
        getView().setEnable(!isPreSysData, "edit_scheme_icon", "edit_scheme_lb");
    }

    private IDisplaySchemeHandler getHandler() {
        // A new handler is built on every call, so nothing is kept in it between calls.
        return new DclDisplaySchemeHandler(getView());
    }

    private void clearColSearchView() {
        Search columnSearch = getView().getControl("col_search_view");
        // Clears the read-only list's search text and hides the field-name tip together.
        columnSearch.setSearchKey("");
        hideFieldTipForName();
    }

    @Override
    protected List<String> getAllNeedShowFieldBorderList() {
        return Arrays.asList("fieldname", "displayname");
    }

    private boolean checkIsRef(long currPkId) {
        // true means the scheme is referenced elsewhere; an error is shown and the caller treats
        // the node as invalid.
        boolean isRef = DclScmHelper.isRef((BasedataEntityType) getModel().getDataEntity().getDataEntityType(), currPkId);
        if (isRef) {
            getView().showErrorNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_REFERENCED.getErrInfo());
        }
        return isRef;
    }

    @Override
    protected Set<String> getDefaultSelectedNodes() {
        // The fixed-column set doubles as the default nodes: addColumn skips them and removeColumn
        // receives them.
        return RptDisplayConstants.FIXED_COLUMN_ADDED;
    }

    @Override
    protected boolean checkCurrNodeInvalid(String currNodeId) {
        // true means invalid. Preset schemes are always invalid; for an existing scheme the
        // reference check decides, and for a new one checkSchemeEditing does. Example: a stored,
        // non-preset, unreferenced scheme returns false.
        long currPkId = Long.parseLong(currNodeId);
        if (checkIsSysPreData(currPkId)) {
            return true;
        }

        if (!Boolean.TRUE.toString().equals(this.getPageCache().get("CACHE_IS_ADDNEW"))) {
            return checkIsRef(currPkId);
        }
        if (checkSchemeEditing(currNodeId)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新视图时，添加固定列
     */
    protected void addSpecialColumn() {
        DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The handler inserts the fixed columns into the page's column rows.
        getHandler().addSpecialColumn(entryEntities);
        // In VIEW status the inserted rows are not user edits, so the dirty flag is cleared.
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getModel().setDataChanged(false);
        }
        getView().updateView("entryentity");
    }

    /**
     * 设置右侧的方案列表是否显示
     *
     * @param isRightPageVisible 是否显示
     */
    private void setEntryEntityView(boolean isRightPageVisible) {
        // true: the right page is used for editing, so the read-only list is emptied. false: the
        // stored scheme's header fields and columns are copied into the view fields.
        if (isRightPageVisible) {
            // 清空右侧方案字段列表
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("entryentityview");
            getView().updateView("entryentityview");
        } else {
            // 展示方案的字段明细
            DynamicObject currDyInDb = getCurrDataEntity();
            // Without a stored scheme or with no columns, the read-only list is left as it was.
            if (currDyInDb == null || HRObjectUtils.isEmpty(currDyInDb)
                || CollectionUtils.isEmpty(currDyInDb.getDynamicObjectCollection("entryentity"))) {
                return;
            }
            // 设置右侧自定义查看列表字段明细
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // The copy runs between beginInit and endInit so the values are loaded as initial data
            // rather than as edits.
            model.beginInit();
            DynamicObject currDyInView = getModel().getDataEntity(true);
            currDyInView.set("name", currDyInDb.get("name"));
            currDyInView.set("description", currDyInDb.getString("description"));
            currDyInView.set("isdefaultscheme", currDyInDb.getBoolean("isdefaultscheme"));
            currDyInView.set("isshowinbaseview", currDyInDb.getBoolean("isshowinbase"));
            DynamicObjectCollection entityView = currDyInView.getDynamicObjectCollection("entryentityview");
            // 设置字段明细
            entityView.clear();
            // 清空并且从数据更新到界面 给予初值
            model.deleteEntryData("entryentityview");
            // 查询枚举值
            Map<String, String> fieldName2Enum = AbsDisplayScmService.getFieldValAndNameMap("sitbs_schemecol", "1010_S");
            for (DynamicObject entryDy : currDyInDb.getDynamicObjectCollection("entryentity")) {
                DynamicObject entryViewDy = entityView.addNew();
                // The display name comes from the enum map keyed by the stored field value; seq is
                // copied so the rows keep their stored order.
                entryViewDy.set("fieldnameview", fieldName2Enum.get(entryDy.getString("fieldvalue")));
                entryViewDy.set("displaynameview", entryDy.get("displayname"));
                entryViewDy.set("seq", entryDy.getInt("seq"));
            }
            model.endInit();
            getView().updateView("entryentityview");
            // 更新是否在基础视图显示
            getView().updateView("isshowinbaseview");
            // Filling the read-only list must not mark the page as changed.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 获取原方案
     *
     * @return
     */
    private DynamicObject getCurrDataEntity() {
        DynamicObject currDyInDb = null;
        // In the history detail view the model already holds the opened version; otherwise the
        // current version whose boid equals the node id is read from the database.
        if (isOpenHistoryDetailView()) {
            currDyInDb = getModel().getDataEntity(true);
        } else {
            String currNodeId = getCurrNodeId();
            if (HRStringUtils.isNotEmpty(currNodeId)) {
                Long pkId = Long.parseLong(currNodeId);
                String currEntityName = getCurrentRptDisplayFormId();
                QFilter filter = new QFilter("boid", "=", pkId);
                filter.and("iscurrentversion", "=", "1");
                currDyInDb = new HRBaseServiceHelper(currEntityName).queryOne(
                    "id,name,description,isdefaultscheme,isshowinbase," + "entryentity.displayname," + "entryentity.fieldvalue," + "entryentity.seq",
                    filter.toArray());
            }
        }
        // null when no node is current or no current version row exists.
        return currDyInDb;
    }

    /**
     * 方案树失去编辑状态
     */
    protected void cancelEditing() {
        // 释放调用者锁
        this.releaseLock(null);
        // 右侧取消编辑等同于点击方案树刷新
        String currNodeId = getCurrNodeId();
        // The cached selected node is dropped so the scheme tree no longer treats any node as
        // being edited.
        this.getPageCache().remove("CACHE_SELECTED_NODE");

        // A scheme still stored is reloaded; a deleted one, or no node at all, rebuilds the whole
        // tree and clears the new-scheme flag.
        if (HRStringUtils.isNotEmpty(currNodeId) && AbsDisplayScmHelper.isDisplayScmInDb(getCurrentRptDisplayFormId(), Long.parseLong(currNodeId))) {
            // 展示方案库有，从本地刷新
            refreshDisplayScm(currNodeId);
        } else {
            // 展示方案被删除 或者 无选中节点
            buildScmTree();
            // 清除缓存变量
            this.getPageCache().remove("CACHE_IS_ADDNEW");
        }
        // Reloading is not a user change, so the dirty flag is reset before the right-hand search
        // is cleared.
        getModel().setDataChanged(false);
        // 清空searchview
        clearColSearchView();
    }

    @Override
    protected void clearSearchKey() {
        // 清空searchap
        Search treeSearch = getView().getControl("treesearchap");
        // Clears three things in turn: the tree search text, every check in the field tree, and
        // the column list search text.
        treeSearch.setSearchKey("");

        // 清空字段树的勾选
        SITPageCache pageCache = new SITPageCache(this.getView());
        String cacheTreeNodeStr = pageCache.get("CACHE_TREE_DATA", String.class);
        // Without cached tree data there are no node ids to uncheck, so that step is skipped.
        if (cacheTreeNodeStr != null) {
            Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
            List<String> nodeIds = new ArrayList<>(nodeMap.size());
            for (Map.Entry<String, TreeNode> node : nodeMap.entrySet()) {
                nodeIds.add(node.getValue().getId());
            }
            TreeView treeView = getView().getControl("treeviewap");
            treeView.uncheckNodes(nodeIds);
        }

        // 清空方案列表搜索
        Search columnSearch = getView().getControl("col_search");
        columnSearch.setSearchKey("");
    }

    /**
     * 是否是预置数据
     *
     * @return
     */
    private boolean checkIsSysPreData(Long currPkId) {
        // Looks up the current version by boid; when it is preset a tip is shown and true is
        // returned.
        QFilter filter = new QFilter("boid", "=", currPkId);
        filter.and("iscurrentversion", "=", '1');
        DynamicObject sysScmDy = DclScmHelper.querySchemeByFilter(this.getCurrentRptDisplayFormId(), filter);
        if (sysScmDy != null && sysScmDy.getBoolean("issyspreset")) {
            getView().showTipNotification(HCSIErrInfoEnum.COMMON_CAN_NOT_DELETE_PRE_DATA.getErrInfo());
            return true;
        }
        return false;
    }

    private boolean checkBeforeAddColumns() {
        TreeView treeView = this.getControl("treeviewap");
        // The entities of the checked nodes go to the handler's pre-add check; null is passed when
        // nothing is checked or the tree cache is empty.
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        return beforeAddColumns(getTreeDataByIds(checkedNodeIds));
    }

    /**
     * 从缓存中获取树的实体数据
     *
     * @param ids
     * @return
     */
    private List<RptDisplayColumnEntity> getTreeDataByIds(List<String> ids) {
        Map<String, RptDisplayColumnEntity> treeMap = getTreeMap();
        boolean isEmpty = treeMap == null || treeMap.isEmpty();
        // Returns null for empty ids or an empty tree; ids without an entity are skipped. Example:
        // ids [a, x] where only a is in the tree gives a one-element list.
        if (!CollectionUtils.isEmpty(ids) && !isEmpty) {
            List<RptDisplayColumnEntity> resultList = new ArrayList<>(10);
            for (String id : ids) {
                RptDisplayColumnEntity rptDisplayColumnEntity = treeMap.get(id);
                if (rptDisplayColumnEntity != null) {
                    resultList.add(rptDisplayColumnEntity);
                }
            }
            return resultList;
        }
        return null;
    }

    private Map<String, RptDisplayColumnEntity> getTreeMap() {
        List<TreeNode> treeRootNodeList = getTreeRootNodeList();
        // null when the root-node cache is missing or empty.
        if (CollectionUtils.isEmpty(treeRootNodeList)) {
            return null;
        }
        return flatTreeListToMap(treeRootNodeList);
    }

    /**
     * 获取树的根节点集合
     *
     * @return 树缓存的根节点集合
     */
    private List<TreeNode> getTreeRootNodeList() {
        SITPageCache pageCache = new SITPageCache(getView());
        String rootNodeStr = pageCache.get("CACHE_ROOT_NODE", String.class);
        // The roots are stored as a Base64-serialized list under CACHE_ROOT_NODE; an empty entry
        // yields null.
        if (HRStringUtils.isEmpty(rootNodeStr)) {
            return null;
        }
        @SuppressWarnings("unchecked") List<TreeNode> rootNodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rootNodeStr);
        return rootNodes;
    }

    /**
     * 拍平节点缓存
     *
     * @param treeRootNodeList
     * @return
     */
    private Map<String, RptDisplayColumnEntity> flatTreeListToMap(List<TreeNode> treeRootNodeList) {
        // Walks the tree depth-first, putting each node's data under its id; a root A with
        // children B and C yields keys A, B, C. A repeated id keeps the entry put last.
        Map<String, RptDisplayColumnEntity> treeNodeMap = new HashMap<>(16);
        for (TreeNode treeNode : treeRootNodeList) {
            List<TreeNode> children = treeNode.getChildren();
            treeNodeMap.put(treeNode.getId(), (RptDisplayColumnEntity) treeNode.getData());
            if (!CollectionUtils.isEmpty(children)) {
                treeNodeMap.putAll(flatTreeListToMap(children));
            }
        }
        return treeNodeMap;
    }

    /**
     * 勾选左侧树中，已经添加到编辑页面的字段节点
     */
    @Override
    protected void selectNeededNodesInFieldTree() {
        // Every cached node is unchecked first, then the nodes matching entryentity are checked,
        // so the tree mirrors the column list exactly.
        Map<String, TreeNode> nodeMap = getNodeMap();
        List<TreeNode> checkNodes = getAllCheckNodes(nodeMap);
        TreeView treeView = getView().getControl("treeviewap");
        if (!CollectionUtils.isEmpty(nodeMap)) {
            treeView.uncheckNodes(new ArrayList<>(nodeMap.keySet()));
        }
        if (!CollectionUtils.isEmpty(checkNodes)) {
            treeView.checkNodes(checkNodes);
        }
    }

    /**
     * 左侧树中，增加列到entryentity且seq为递增 保留row
     */
    public void addColumn() {
        IFormView formView = getView();
        TreeView treeView = formView.getControl("treeviewap");

        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // With nothing checked a tip is shown and no row is added.
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            formView.showTipNotification(HCSIErrInfoEnum.COMMON_SELECT_DATA_FIRST.getErrInfo());
            return;
        }

        Map<String, TreeNode> nodeMap = getNodeMap();
        // Nodes already bound to a table row; added nodes are put into this map too, so a node is
        // added at most once.
        Map<String, Integer> treeNodeTableRowMap = AbsDisplayScmService.geTreeNodeBindTableRowMap(formView);

        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");

        int index = 0;
        // New rows are numbered after the rows already there (seq is 1-based): with 6 rows the first
        // added row gets seq 7, the next 8.
        int entrySeq = entryEntities.size() + 1;
        for (String selectNodeId : selectNodeIds) {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            // 只添加叶子节点，并且还未添加
            if (selectNode == null || !selectNode.isLeaf() || treeNodeTableRowMap.containsKey(selectNodeId)) {
                continue;
            }
            RptDisplayColumnEntity rowData = (RptDisplayColumnEntity) selectNode.getData();
            // A fixed column without child entities is never added here.
            if (getDefaultSelectedNodes().contains(selectNodeId) && CollectionUtils.isEmpty(rowData.getChildren())) {
                // 非虚拟字段的特殊字段跳过
                continue;
            }
            DynamicObject entry = entryEntities.addNew();
            entry.set("seq", entrySeq++);
            entry.set("fieldname", rowData.getFieldTreeNodeText());
            entry.set("fieldvalue", rowData.getFieldValue());
            // The handler's extra field values are written onto the new row by field name.
            setExtendFieldValue(entry, rowData);
            treeNodeTableRowMap.put(selectNodeId, index);

            index++;
        }
        getView().updateView("entryentity");
    }

    /**
     * 设置扩展字段的值
     */
    private void setExtendFieldValue(DynamicObject entry, RptDisplayColumnEntity rowData) {
        Map<String, Object> extendFieldValue = getExtendFieldValue(rowData);
        // A null or empty map, or a null row, leaves the row unchanged.
        boolean condition = extendFieldValue != null && !extendFieldValue.isEmpty() && entry != null;
        if (condition) {
            extendFieldValue.forEach(entry::set);
        }
    }

    private Map<String, TreeNode> getNodeMap() {
        SITPageCache pageCache = new SITPageCache(getView());
        String cacheTreeNodeStr = pageCache.get("CACHE_TREE_DATA", String.class);
        // The map is keyed by field value, which is how entryentity rows are matched to tree
        // nodes.
        @SuppressWarnings("unchecked") Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        return nodeMap;
    }

    /**
     * 获取树当前需要勾选的节点
     *
     * @return 需要勾选的节点
     */
    protected List<TreeNode> getAllCheckNodes(Map<String, TreeNode> nodeMap) {
        // With a null argument the node map is read from the page cache.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, TreeNode> currNodeMap = nodeMap == null ? getNodeMap() : nodeMap;
        // Each row's fieldvalue is looked up in order; values without a node are dropped. Example:
        // rows [a, z] with only a in the tree give one node.
        return entryEntity.stream().map(entry -> entry.getString("fieldvalue")).map(currNodeMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 打开历史列表
     *
     * @param dclDisplayScmId 方案id
     */
    private void openHistoryVersionOf(Long dclDisplayScmId) {
        //查看展示方案创建历史列表时候，弹出历史列表f7，查询条件为当前节点库表上对应的所有版本数据。
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(getCurrentRptDisplayFormId(), false, 0);
        // The custom parameters mark the list as a version-history list for the given boid; the
        // form id is then switched to the F7 list form.
        showParameter.setCustomParam("hisinfolist", "hisinfolist");
        showParameter.setCustomParam("donothing_view_versions", "donothing_view_versions");
        showParameter.setCustomParam("boid", dclDisplayScmId);
        showParameter.setFormId("sitbp_dcldisplayscmf7");
        showParameter.setCaption(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_HISTORY_VERSION_LIST_NAME.getErrInfo());
        // The filter limits the list to all versions sharing the scheme's boid.
        QFilter filter = new QFilter("boid", "=", dclDisplayScmId);
        showParameter.getListFilterParameter().getQFilters().add(filter);
        showParameter.setCustomParam("openHistoryVersionWithF7List", Boolean.TRUE);
        this.getView().showForm(showParameter);
    }

    /**
     * 保存调整确认
     *
     * @return 是否确认成功
     */
    private boolean confirmChange() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 数据库是否有更新版本
        long boid = dataEntity.getLong("boid");
        // Reads sourcevid from the stored current version of this boid; with no current version
        // the method returns false without any message.
        QFilter filter = new QFilter("boid", "=", boid);
        filter.and("iscurrentversion", "=", "1");
        DynamicObject sourceDy = HRBaseServiceHelper.create("hcsi_dcldisplayscm").queryOne("sourcevid", filter);
        if (sourceDy == null) {
            return false;
        }
        long sourceId = sourceDy.getLong("sourcevid");

        // The page data is copied into a fresh instance with a new id, status "A" and the current
        // version's sourcevid; the page entity gets the same sourcevid.
        DynamicObject instance = (DynamicObject) EntityMetadataCache.getDataEntityType("hcsi_dcldisplayscm").createInstance();
        HRDynamicObjectUtils.copy(dataEntity, instance);
        long pkId = DB.genLongId("hcsi_dcldisplayscm");
        instance.set("id", pkId);
        instance.set("status", "A");
        instance.set("sourcevid", sourceId);
        OperationServiceImpl operationService = new OperationServiceImpl();
        dataEntity.set("sourcevid", sourceId);
        // 调用本地操作
        OperationResult tempOpResult = operationService.localInvokeOperation("confirmchange", new DynamicObject[]{instance}, OperateOption.create());
        // Every error or validation message counts as failure; messages are joined with commas
        // into one error notice.
        List<String> messages = tempOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(messages)) {
            // 保存确认失败，提示错误信息
            String errMsg = String.join(",", messages);
            getView().showErrorNotification(errMsg);
            return false;
        }
        return true;
    }

}
