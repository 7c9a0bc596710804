/*
 * Drives a social-insurance adjustment page that hosts the editable grid as a child form
 * ("hcsi_sinsurresultadjtmp") inside the "entitypanel" container. On binding, a DTO is read from
 * the show parameters and each item cell is filled with the stored adjustment value or 0. The DTO
 * is then cached under this page id and the child is opened. Search narrows the person set and
 * reopens the child. Add, delete and clear run on the child, while save compares the cached table
 * with freshly loaded originals and stores only changed cells. A page-cache flag under
 * OP_MUTEX_KEY stops a second operation from starting: checkOpLocked sets it, and each path calls
 * clearOpLock when done.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description  社保调整数据插件类
 */
public class SocInsuranceAdjustDataPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final Log logger = LogFactory.getLog(SocInsuranceAdjustDataPlugin.class);

    private static final String CLEAR_OP = "clear";
    private static final String ADD_OP = "donothing_add";
    private static final String IS_CREATE_DATA_FIRST = "is_create_data_first";
    private static final String SAVE_OP = "donothing_save";
    private static final String CLOSE_OP = "donothing_close";
    private static final String KEY_SEARCH = "searchap";
    /**
     * Holding "true" under this page-cache key marks an operation as in progress.
     */
    public static final String OP_MUTEX_KEY = "only_one_operate";


    @Override
    public void beforeBindData(EventObject e) {
        AdjustDataDTO adjustDataDTO = this.getAdjustDataDTOFromCustomParams();
        if (adjustDataDTO == null) {
            return;
        }
        AdjustDataDTO.updateInstance(adjustDataDTO);
        IFormView parentView = this.getView().getParentView();
        // 批量获取原始已存在的调整数据
        LinkedHashSet<Object> calPersonIdLinkedSet = adjustDataDTO.getCalPersonIdLinkedSet();
        // Result is keyed by person id, then item id, then stored adjustment value, for the listed
        // persons of this task and parent page.
        Map<Long, Map<Long, BigDecimal>> itemAdjustDataMap = AdjustDataHelper.queryItemAdjustData(calPersonIdLinkedSet, adjustDataDTO.getCalTaskId(), parentView.getPageId());
        HashBasedTable<Object, String, Object> personTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        // Round-type, fixed and "validItemIdList" columns are skipped, so only item-id columns
        // reach the Long.parseLong call below.
        for (Map.Entry<String, Map<Object, Object>> entry : personTable.columnMap().entrySet()) {
            String itemIdStr = entry.getKey();
            if (itemIdStr.contains("roundtype") || AdjustDataConstants.FIXED_COLUMN_SET.contains(itemIdStr)
                    || SITStringUtils.equals(itemIdStr, "validItemIdList")) {
                continue;
            }
            for (Map.Entry<Object, Object> rowCell : entry.getValue().entrySet()) {
                // Each cell is first reset to 0 through the column view, so persons with no stored
                // value show 0. For example, a stored 12.50 for person 5 and item 101 replaces the
                // 0, while a missing entry leaves 0.
                rowCell.setValue(0);
                // Row keys must be Long, or this cast throws.
                Long personId = (Long) rowCell.getKey();
                Map<Long, BigDecimal> personItemValueMap = itemAdjustDataMap.get(personId);
                if (personItemValueMap == null || personItemValueMap.size() == 0) {
                    continue;
                }
                BigDecimal itemValue = personItemValueMap.get(Long.parseLong(itemIdStr));
                if (itemValue != null) {
                    rowCell.setValue(itemValue);
                }
            }
        }
        // Search and save later read this cached copy back by page id.
        AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, this.getView().getPageId());
        // 打开动态列表视图
        this.openTmpView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // 监听社保查询框，对动态表单页子列表进行过滤处理
        if (StringUtils.equals("searchap", search.getKey())) {
            // 文本框搜索条件不发生变化的场景不要去触发查询
            String searchText = evt.getText();
            AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(this.getView().getPageId());
            // Unchanged text returns before the lock is taken, so there is nothing to release.
            if (StringUtils.equals(searchText, adjustDataDTO.getSearchText())) {
                return;
            }
            // 检查及加锁
            if (this.checkOpLocked()) {
                return;
            }
            adjustDataDTO.setSearchText(searchText);
            // 输入了查询条件，可以只查询person已经存在的数据
            if (StringUtils.isNotBlank(searchText)) {
                HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                List<Long> calPersonIds = calPersonIdAndDetailInfoBasedTable.rowKeySet().stream().map(pkIdObj -> (Long) pkIdObj).collect(Collectors.toList());
                // The three OR'ed match conditions let a hit on file number, person name or
                // employee number keep a person.
                QFilter filter = new QFilter("sinsurfilev.number", "match", searchText);
                filter.or("employee.person.name", "match", searchText);
                filter.or("employee.empnumber", "match", searchText);
                // 根据文本查询框过滤数据
                DynamicObject[] calPersonDyArr;
                try {
                    // The query is limited to the current row ids and sorted by id descending. If
                    // it is interrupted, the result is empty and no persons are shown.
                    calPersonDyArr = SITMultithreadedQueryHelper.getInstance().getData("hcsi_calperson", "id", calPersonIds, filter, "id desc");
                } catch (InterruptedException exception) {
                    logger.error("SocInsuranceAdjustDataPlugin.search, error info: ", exception);
                    calPersonDyArr = new DynamicObject[0];
                }
                // 此处需要利用DTO的linkedSet的有序性来控制数据的显示
                LinkedHashSet<Object> calPersonIdLinkedSet = new LinkedHashSet<>(16);
                for (DynamicObject calPersonDy : calPersonDyArr) {
                    calPersonIdLinkedSet.add(calPersonDy.getLong("id"));
                }
                adjustDataDTO.setCalPersonIdLinkedSet(calPersonIdLinkedSet);
            } else if (StringUtils.isBlank(searchText)) {
                // 搜索内容被清空时，显示全员数据
                adjustDataDTO.setCalPersonIdLinkedSet(null);
            }
            AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, this.getView().getPageId());
            // 重新加载子页面的数据
            this.openTmpView();
            // 清空操作状态
            this.clearOpLock();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (this.checkOpLocked()) {
            args.setCancel(true);
            return;
        }
        switch (formOperate.getOperateKey()) {
            case CLEAR_OP: {
                // The confirmation is answered in a later request, so the lock is released now and
                // the clear is cancelled. confirmCallBack later sends "clear" to the child on Yes.
                this.showClearAdjustDataConfirm();
                this.clearOpLock();
                args.setCancel(true);
                return;
            }
            // Having no break, this falls through to the add branch, so the child runs the same
            // operation key.
            case "deleteentry": {
                // 此操作是在对子页面进行，与新增一并转交子页面执行
            }
            case ADD_OP: {
                this.operateSubPage(formOperate.getOperateKey());
                this.clearOpLock();
                // SAVE_OP clears the lock when it is done; CLOSE_OP closes the page.
                break;
            }
            case SAVE_OP: {
                // 校验数据编辑权限(检查表单数据是否有修改权限)
                if (!SITPermissionServiceHelper.hasPerm("hcsi", "hcsi_calperson", "4715a0df000000ac")) {
                    this.getView().showErrorNotification(HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
                    args.setCancel(true);
                    this.clearOpLock();
                    return;
                }
                // A true result cancels the save and releases the lock.
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                    args.setCancel(true);
                    this.clearOpLock();
                    return;
                }
                // The cached DTO holds the values as edited in the grid.
                AdjustDataDTO currAdjustDataDTO = AdjustDataService.getAdjustDataDTOFromCache(this.getView().getPageId());
                Long calTaskId = currAdjustDataDTO.getCalTaskId();
                HashBasedTable<Object, String, Object> currPersonIdAndDetailInfoBasedTable = currAdjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                LinkedHashSet<Object> calPersonIdLinkedSet = currAdjustDataDTO.getCalPersonIdLinkedSet();
                List<Object> totalPersonIdList = new ArrayList<>(10);
                for (Object personId : calPersonIdLinkedSet) {
                    totalPersonIdList.add(personId);
                }
                // Originals for the same persons are loaded fresh from storage to compare against.
                AdjustDataDTO adjustDataDTOFromCustomParams = AdjustDataService.getAdjustDataDTOByCalPerson(totalPersonIdList, calTaskId, false);
                HashBasedTable<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable;
                // 当前与原始调整数据都存在时才做保存处理
                if (!currPersonIdAndDetailInfoBasedTable.isEmpty() && calTaskId != null && null != adjustDataDTOFromCustomParams && !(preCalPersonIdAndDetailInfoBasedTable = adjustDataDTOFromCustomParams.getCalPersonIdAndDetailInfoBasedTable()).isEmpty()) {
                    // 检查当前的调整数据中如果包含固定列，则要去除
                    for (String fixedColumn : AdjustDataConstants.FIXED_COLUMN_SET) {
                        // 备注列保留，不需要处理
                        if (SITStringUtils.equals("memo", fixedColumn)) {
                            continue;
                        }
                        // Fixed columns other than memo are dropped from the current table so they
                        // are not saved.
                        currPersonIdAndDetailInfoBasedTable.columnMap().remove(fixedColumn);
                    }
                    // 对比数据，只保存有差异的项目
                    Iterator<Table.Cell<Object, String, Object>> iterator = currPersonIdAndDetailInfoBasedTable.cellSet().iterator();
                    while (iterator.hasNext()) {
                        Table.Cell<Object, String, Object> cell = iterator.next();
                        String columnKey = cell.getColumnKey();
                        // 调整数据的有效险种项目要保留
                        if (SITStringUtils.equals("validItemIdList", columnKey) || SITStringUtils.equals("waitDeleteItemIdList", columnKey)) {
                            continue;
                        }
                        // 备注字段不需要校验
                        if (SITStringUtils.equals("memo", columnKey)) {
                            continue;
                        }
                        // 去除残留的四舍五入字段
                        if (String.valueOf(columnKey).contains("roundtype")) {
                            iterator.remove();
                            continue;
                        }
                        // A cell with no original value is kept and saved as-is.
                        Object preValue = preCalPersonIdAndDetailInfoBasedTable.get(cell.getRowKey(), columnKey);
                        if (preValue == null) {
                            // 做差异校验之前判断是否有校验值（因为空类型无法转换成BigDecimal类型，会报转换异常）
                            continue;
                        }
                        // The original may be an Integer or a BigDecimal. compareTo ignores scale,
                        // so a current "12.50" against an original 12.5 counts as the same and is
                        // removed, while a current 3 against 0 is kept.
                        BigDecimal preBigDecVal = preValue instanceof Integer ? new BigDecimal(String.valueOf(preValue)) : (BigDecimal) preValue;
                        boolean valIsSame = new BigDecimal(String.valueOf(cell.getValue())).compareTo(preBigDecVal) == 0;
                        if (valIsSame) {
                            iterator.remove();
                        }
                    }
                    logger.info("SocInsuranceAdjustDataPlugin.beforeDoOperation: begin to save data.");
                    // Only the changed cells remain in the current table when it is passed in with
                    // the original table.
                    AdjustDataService.saveAdjustData(calTaskId, currPersonIdAndDetailInfoBasedTable, preCalPersonIdAndDetailInfoBasedTable);
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SocInsuranceAdjustDataPlugin_1", "sit-hcsi-formplugin", new Object[0]));
                }
                // The lock is released whether or not anything was saved.
                this.clearOpLock();
                break;
            }
            case CLOSE_OP: {
                this.getView().close();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The callback id tells a permission-change notice apart from the clear confirmation
        // raised in showClearAdjustDataConfirm.
        String callBackId = event.getCallBackId();
        // 权限变更后关闭页面
        if (callBackId.equals(SInsuranceInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode())) {
            this.getView().close();
        } else if (SITStringUtils.equals(CLEAR_OP, callBackId)) {
            // 确认后清空选中行的调整数据
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                // The clear runs on the child only after Yes; any other answer just releases the
                // lock.
                this.operateSubPage(callBackId);
            } else {
                this.clearOpLock();
            }
        }
    }

    public void pageRelease(EventObject e) {
        // The child form is closed before the cached DTO for this page is dropped.
        IFormView childView = this.getChildView();
        if (childView != null) {
            childView.close();
        }
        // 清除缓存
        AdjustDataService.clearCache(this.getView().getPageId());
    }

    /**
     * 获取缓存的personIdList
     *
     * @return List<Object>
     */
    private List<Object> getExistPersonIdList() {
        // A Base64-serialized list under "existPersonIdList" in the cache is used first; otherwise
        // the "personIdList" show parameter is returned, which may be null.
        IPageCache pageCache = this.getView().getPageCache();
        String existPersonIdListStr = pageCache.get("existPersonIdList");
        if (SITStringUtils.isEmpty(existPersonIdListStr)) {
            List<Object> personIdList = (List<Object>) this.getView().getFormShowParameter().getCustomParam("personIdList");
            return personIdList;
        }
        return (List<Object>) SerializationUtils.deSerializeFromBase64(existPersonIdListStr);
    }

    /**
     * 显示清空调整数据的确认提示
     */
    private void showClearAdjustDataConfirm() {
        IFormView childView = this.getChildView();
        if (null == childView) {
            return;
        }
        IClientViewProxy clientViewProxy = childView.getService(IClientViewProxy.class);
        // These are the selected rows of the child's "entryentity" grid; with none selected, a tip
        // is shown and no confirmation is asked.
        int[] currRowIndexArr = clientViewProxy.getEntryState("entryentity").getSelectedRows();
        if (currRowIndexArr == null || currRowIndexArr.length == 0) {
            this.getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
            return;
        }
        // 清空前开启确认
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_OP, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("删除调整数据后，对应的险种项目结果将置为空，确定要删除调整数据吗？", "SocInsuranceAdjustDataPlugin_0", "sit-hcsi-formplugin", new Object[0]);
        this.getView().showConfirm(msg, options, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 从页面的参数中获取DTO对象
     *
     * @return AdjustDataDTO 调整数据DTO
     */
    private AdjustDataDTO getAdjustDataDTOFromCustomParams() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!CollectionUtils.isEmpty(customParams)) {
            // The DTO is read from a Base64 string keyed "hcsi_sinsurresultadj" plus the parent
            // page id. Empty params, a missing string or a null result give null.
            String adjustDataDTOStr = (String) customParams.get("hcsi_sinsurresultadj" + this.getView().getFormShowParameter().getParentPageId());
            if (!SITStringUtils.isEmpty(adjustDataDTOStr)) {
                AdjustDataDTO adjustDataDTO = (AdjustDataDTO) SerializationUtils.deSerializeFromBase64(adjustDataDTOStr);
                if (null != adjustDataDTO) {
                    return adjustDataDTO;
                }
            }
        }
        return null;
    }

    /**
     * 打开临时表单页
     *
     */
    private void openTmpView() {
        FormShowParameter formShow = new FormShowParameter();
        // The child opens in this view's status inside the "entitypanel" container.
        formShow.setStatus(this.getView().getFormShowParameter().getStatus());
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("entitypanel");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId("hcsi_sinsurresultadjtmp");
        formShow.setParentPageId(this.getView().getPageId());
        formShow.setCustomParam("personIdList", this.getExistPersonIdList());
        String pageId = this.getView().getPageId();
        IFormView childView = this.getChildView();
        // Any previous child is closed, so only one child stays open.
        if (childView != null) {
            childView.close();
        }
        // Storing the child page id under this page's id is what lets getChildView find the child
        // later.
        this.getPageCache().put(pageId, formShow.getPageId());
        this.getView().showForm(formShow);
    }

    /**
     * 操作子页面
     *
     * @param opKey 操作标识
     */
    private void operateSubPage(String opKey) {
        IFormView childView = this.getChildView();
        if (opKey == null || childView == null) {
            return;
        }
        // The operation runs on the server-side child view; sendFormAction then pushes the child's
        // client commands to the browser.
        childView.invokeOperation(opKey);
        // 将子页面的指令发送到前端
        this.getView().sendFormAction(childView);
    }

    /**
     * 获取子页面视图(表单)
     *
     * @return 子页面IFormView动态表单视图
     */
    private IFormView getChildView() {
        String pageId = this.getView().getPageId();
        // Returns null until openTmpView has recorded a child page id.
        String subPageId = this.getPageCache().get(pageId);
        if (null != subPageId) {
            return this.getView().getView(subPageId);
        }
        return null;
    }

    /**
     * 检查操作锁状态：如果当前执行的操作已经锁定，本次操作不执行
     *
     * true： 已经加锁，取消本次操作
     */
    private boolean checkOpLocked() {
        // The first call finds no flag, stores "true" and returns false. A second call before
        // clearOpLock returns true, and the caller cancels.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get(OP_MUTEX_KEY))) {
            return true;
        }
        this.getPageCache().put(OP_MUTEX_KEY, Boolean.TRUE.toString());
        return false;
    }

    /**
     * 释放操作锁
     */
    private void clearOpLock() {
        // Removing the key lets the next checkOpLocked call succeed.
        this.getPageCache().remove(OP_MUTEX_KEY);
    }
}
