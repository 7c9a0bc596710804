/*
 * Intercepts operations on the list of declaration persons under one declaration record, which is
 * read from the form's custom parameters. It exports persons through a multithreaded task, marks
 * or unmarks persons as declared through the batch-operation plugin, and blocks a person update
 * when the record status is "D". Marking with nothing ticked takes two passes. The first pass
 * shows a confirmation dialog, releases the mutex lock and cancels. A Yes answer re-invokes the
 * operation with a confirmation flag, and that second pass selects every person matching the list
 * filters. After marking or undeclaring, the second-delete batch state is cleared and the list is
 * refreshed; after an update, a declaration record is generated.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.formplugin.web.declare.dclrecord.AbsDclRecordOpList;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.formplugin.web.SITOpBatchExecutePlugin;

/**
 * <p>
 * 申报人员管理-单据列表
 */
public class DclPersonOpList extends AbsDclRecordOpList {

    /**-------------------------------  静态变量   ------------------------*/
    // 是否明确标记为已申报
    private final static String IS_CONFIRM_DECLARE = "isConfirmDeclare";
    // 标记已申报确认框的回调ID
    private final static String CONFIRM_CALBACKID_DECLARE = "confirm_calbackid_declare";

    // 导出用多线程任务线程池
    private static final ThreadPool PREPARE_POOL =
            ThreadPools.newFixedThreadPool("HCSI_DclPerson_MultiThreadTaskExecutorPrepare", 4);
    /**
     * The two fixed pools are static, so every instance of this list plugin shares them. Export
     * hands the four-thread pool and this two-thread pool to MultiThreadTaskExecutor.execute.
     */
    private static final ThreadPool HANDLE_POOL =
            ThreadPools.newFixedThreadPool("HCSI_DclPerson_MultiThreadTaskExecutorHandle", 2);

    /**-------------------------------  事件   ------------------------*/

    // 操作前处理、过滤选中数据
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 公用参数
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The DTO is rebuilt from the form's custom parameters, so it carries the record id and
        // status of the record this list was opened for.
        DclPersonCacheDTO dclPersonCacheDTO = getDclPersonCacheDTO();
        Long dclRecordId = dclPersonCacheDTO.getDclRecordId();

        // 选中行
        SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());

        // 互斥操作涉及的申报记录ID
        List<Long> dclRecordIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("dclRecordIds"));
        // The flag defaults to "0", so the early return happens only when the option explicitly
        // marks a mutex operation and supplies no record ids; in that case no case of the switch
        // runs at all.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(dclRecordIds)) {// 互斥操作但无申报记录，跳过后续处理
            return;
        }
        switch (operateKey) {
            case "donothing_export_person":
                // Selected primary keys are cast to Long; an empty selection yields an empty list,
                // which makes exportDclPerson query every person matching the list filters
                // instead.
                ListSelectedRowCollection listSelectedData = getSelectedRows();
                List<Long> socialDetailIds = listSelectedData.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
                exportDclPerson(socialDetailIds);
                break;
            case "donothing_mark_declare":
                // The record id goes into the operation option as a string so the batch operation
                // can read which record it belongs to.
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                if (!getSelectedRows().isEmpty()) {// 有勾选数据时走批处理流程
                    // The second-delete batch key is set before the batch is invoked;
                    // afterDoOperation removes it again once the operation ends.
                    SocialInsuranceCalHelper.setSecondDeleteBatch(formOperate.getOption());
                    ListSelectedRowCollection listSelectedRows = getSelectedRows();
                    args.setListSelectedData(listSelectedRows);
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                } else {// 无勾选数据时处理当前列表的数据
                    // 批处理已完成时仅设置二次删除标记
                    boolean batchOpCompleted = Boolean.parseBoolean(
                            formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
                    // Breaking here keeps the follow-up pass after a finished batch from
                    // re-querying the list or asking for confirmation again.
                    if (batchOpCompleted) {
                        SocialInsuranceCalHelper.setSecondDeleteBatch(formOperate.getOption());
                        break;
                    }
                    // 确认标记申报，需要执行后续流程
                    if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DECLARE, new RefObject<String>())) {
                        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                        Map<Object, String> pkIdAndFileNumberMap = queryCurrentPageData();
                        // With no matching rows, the tip is shown, the lock taken for this
                        // operation is released and the operation is cancelled, so nothing is left
                        // locked.
                        if (pkIdAndFileNumberMap.size() == 0) {
                            this.getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL.getErrInfo());
                            releaseDclRecordMutexLock(dclRecordIds, operateKey);// 释放锁
                            args.setCancel(true);
                            return;
                        }
                        pkIdAndFileNumberMap.forEach((pkId, billNo) -> {
                            // Each synthetic row is flagged as selected and carries the billno
                            // from the query as its bill number, mirroring a row ticked by the
                            // user.
                            ListSelectedRow selectedRow = new ListSelectedRow(pkId, Boolean.TRUE);
                            selectedRow.setBillNo(billNo);
                            selectedRows.add(selectedRow);
                        });
                        SocialInsuranceCalHelper.setSecondDeleteBatch(formOperate.getOption());
                        args.setListSelectedData(selectedRows);
                        SITOpBatchExecutePlugin.invokeBatchOp(args);
                        break;
                    }
                    // 未确认标记申报，需要明确确认是否标记申报
                    this.getView().showConfirm(HCSIErrInfoEnum.DCL_PERSON_MARK_DCL_LABEL.getErrInfo(),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALBACKID_DECLARE));
                    // The lock is released because this pass is cancelled; a Yes answer starts a
                    // new invocation of the operation, which goes through beforeDoOperation again.
                    releaseDclRecordMutexLock(dclRecordIds, operateKey);// 释放锁
                    args.setCancel(true);
                }
                break;
            case "donothing_undeclare":
                SocialInsuranceCalHelper.setSecondDeleteBatch(formOperate.getOption());
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                SITOpBatchExecutePlugin.invokeBatchOp(args);
                break;
            case "donothing_update_person":
                // 存在已锁定或放弃申报场景下，更新申报人员无法执行
                if ("D".equals(dclPersonCacheDTO.getDclStatus())) {
                    this.getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }


    // 操作后处理
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Runs after the operation whether or not beforeDoOperation routed it to the batch plugin.
        switch (args.getOperateKey()) {
            case "donothing_mark_declare":
            case "donothing_undeclare":
                // 二次删除操作状态清理
                SocialInsuranceCalHelper.removeSecondDeleteBatchKey((FormOperate) args.getSource(), getOpKeys());
                // The list is refreshed only when at least one primary key succeeded; a fully
                // failed run leaves the view as it was.
                if (args.getOperationResult().getSuccessPkIds() != null && args.getOperationResult().getSuccessPkIds().size() > 0) {
                    // 操作成功后刷新列表
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "donothing_update_person": // 更新申报人员后生成申报记录
                DclPersonCacheDTO dclPersonCacheDTO = getDclPersonCacheDTO();
                // The service may return an empty Optional, in which case no declaration record is
                // generated.
                Optional<IDclRecordType> iDclRecordTypeOp = DclRecordService.getDclPersonListView(this.getView().getPageId(), dclPersonCacheDTO);
                iDclRecordTypeOp.ifPresent(IDclRecordType::generateRecord);
                break;
            default:
                break;
        }
    }

    // 回调处理
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_DECLARE:
                // Only Yes re-invokes the operation; Cancel does nothing more, because the lock
                // was already released when the dialog was shown.
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption declareOp = OperateOption.create();
                    declareOp.setVariableValue(IS_CONFIRM_DECLARE, Boolean.TRUE.toString());
                    this.getView().invokeOperation("donothing_mark_declare", declareOp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 从父类的网控操作中剔除更新申报人员
     * @return 需要网控的按钮
     */
    @Override
    protected Set<String> getNetCtrlOpKeys() {
        // The set from the parent is modified in place and returned, so updating persons is left
        // out of network control while every other parent key stays.
        Set<String> netCtrlOpKeys = super.getNetCtrlOpKeys();
        netCtrlOpKeys.remove("donothing_update_person");
        return netCtrlOpKeys;
    }

    /**-------------------------------  自定义方法   ------------------------*/

    // 申报人员导出
    private void exportDclPerson(List<Long> dclPersonIds) {
        DclPersonCacheDTO dclPersonCacheDTO = getDclPersonCacheDTO();
        // 多线程导出
        Map<Long, Long> recordIdAndScmIdMap = new LinkedHashMap<>(1);
        // The map holds a single entry, the record id mapped to its display scheme version id; its
        // key set is also the id set used to release the lock.
        recordIdAndScmIdMap.put(dclPersonCacheDTO.getDclRecordId(), dclPersonCacheDTO.getDclDisplayScmVId());
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(recordIdAndScmIdMap, this.getView());
        boolean hasData = !CollectionUtils.isEmpty(dclPersonIds);
        if (hasData) {
            // The task key is the record id as a string, and the ticked ids are passed as one
            // list.
            task.addData(dclPersonCacheDTO.getDclRecordId() + "", 100, dclPersonIds, 1);
        } else {
            // 未勾选数据，查询申报记录下符合列表过滤条件的全部申报人员
            QFilter filter = new QFilter("dclrecord", "=", dclPersonCacheDTO.getDclRecordId());
            // The list's own filters are added so an export with nothing ticked matches what the
            // user currently sees.
            addListQFilter(filter);
            // Only ids are fetched, ordered by insurance file number ascending, which fixes the
            // order in which they are handed to the task.
            List<DynamicObject> dclPersons = DclRecordHelper.queryDclPersonsByQFilter("id", filter, "sinsurfilev.number asc");
            if (!CollectionUtils.isEmpty(dclPersons)) {
                hasData = true;
                task.addData(dclPersonCacheDTO.getDclRecordId() + "", 100, dclPersons.stream().map(data -> data.getLong("id")).collect(Collectors.toList()), 1);
            }
        }
        // With no ticked and no matching persons, the lock is released, a tip is shown and a
        // failed operation log is written before any thread work starts.
        if (!hasData) {
            releaseDclRecordMutexLock(recordIdAndScmIdMap.keySet(), "donothing_export_person");
            this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
            recordFailedOpLog("donothing_export_person");
            return;
        }
        // The task is run across both static pools; the returned BatchResult decides whether a
        // success or a failure log is written.
        BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(task, true, PREPARE_POOL, HANDLE_POOL);
        if (!execute.isSuccess()) {
            // The failure message from the result is logged under the export operation text and
            // then shown to the user.
            showErrorMsg(execute, HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(""));
            recordFailedOpLog("donothing_export_person");
        } else {
            recordSuccessfulOpLog("donothing_export_person");
        }
    }

    // 错误信息输出
    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The result message is written to the operation log first and then shown, so both carry
        // the same text.
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    // 获取当前列表数据
    private Map<Object, String> queryCurrentPageData() {
        Long dclRecordId = getDclPersonCacheDTO().getDclRecordId();
        QFilter idFilter = new QFilter("dclrecord", "=", dclRecordId);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // A null filter list from the list control is skipped; otherwise each list filter is
        // passed to idFilter.and so the query follows the current list filtering.
        Optional.ofNullable(billList.generalFilterParameter().getQFilters()).ifPresent(qFilters -> qFilters.forEach(idFilter::and));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclperson");
        DynamicObject[] dclPersonDys = helper.queryOriginalArray("id,billno", idFilter.toArray());
        // When nothing is found, an empty immutable map is returned; beforeDoOperation checks its
        // size and cancels.
        Map<Object, String> pkIdAndFileNumberMap = Collections.emptyMap();
        if (dclPersonDys != null && dclPersonDys.length > 0) {
            // A LinkedHashMap keeps the query order, which becomes the order of the synthetic
            // selected rows.
            pkIdAndFileNumberMap = new LinkedHashMap<>(dclPersonDys.length);
            for (DynamicObject dclPersonDy : dclPersonDys) {
                // Keys are the raw id objects as queried, and values are the bill numbers later
                // set on each selected row.
                pkIdAndFileNumberMap.put(dclPersonDy.get("id"), dclPersonDy.getString("billno"));
            }
        }
        return pkIdAndFileNumberMap;
    }

    // 参数组装
    private DclPersonCacheDTO getDclPersonCacheDTO() {
        // The DTO is built anew on each call, so each caller gets a fresh parse of the same custom
        // parameters.
        return InsuranceStandardService
                .getDclPersonCacheDTO(this.getView().getFormShowParameter().getCustomParams());
    }

}
