/*
 * Guards concurrent operations on insurance declaration records with one mutex lock per record,
 * for the declaration record list and the declaration person list. Before a net-controlled
 * operation, beforeDoOperation locks each record through addDclRecordMutexLock and drops any
 * record that another controlled operation already holds. The kept IDs and the lock error messages
 * are Base64-serialized into the operation options. afterDoOperation reads them back, releases the
 * locks and, when there were lock errors, merges them with the operation's own errors into one
 * summary. Both hooks use the same option keys, so a subclass that changes them must change both.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * <p>参保申报记录列表、参保申报名单列表的抽象类（统一处理互斥锁逻辑）
 *
 * <p>操作前：对需控制并发的操作加锁，已被锁定的记录不参与本次操作
 * <p>操作后：释放操作锁，并提示加锁失败及操作失败的信息
 *
 */
public abstract class AbsDclRecordOpList extends AbstractListPlugin implements SITBaseConstants {

    protected static final Log log = LogFactory.getLog(AbsDclRecordOpList.class);

    /**
     * 操作锁定锁信息
     */
    public static final String OP_LOCK_ERROR = "opLockError";

    /**
     * 参保申报记录ID
     */
    public static final String DCL_RECORD_IDS = "dclRecordIds";

    /**
     * 是否互斥操作
     */
    public static final String IS_MUTEX_OP = "isMutexOp";

    /**
     * The form ID picks the branch: on the person list the record ID comes from the page's custom
     * parameter, and on the record list it comes from the selected rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        String formId = ((IListView) this.getView()).getBillFormId();
        List<Long> dclRecordIdList = new ArrayList<>(10);
        List<String> msg = new ArrayList<>(10);
        // 需控制并发的操作
        if (this.getNetCtrlOpKeys().contains(operateKey)) {
            Map<Long, String> result = new HashMap<>(16);
            int totalNum = 0;
            // 参保申报人员列表
            if ("hcsi_dclperson".equals(formId)) {
                Long dclRecordId = (Long) this.getView().getFormShowParameter().getCustomParam("dclRecordId");
                dclRecordIdList.add(dclRecordId);
                // In a second batch pass no lock is taken, so result stays empty and totalNum
                // stays 0, but the ID is still written to the options and released afterwards.
                boolean isSecondBatch = SocialInsuranceCalHelper.isSecondDeleteBatch(option, this.getOpKeys(), operateKey);
                if (!isSecondBatch) {
                    // addDclRecordMutexLock removes a locked ID from dclRecordIdList in place, so
                    // an empty list afterwards means the one record was locked.
                    result = addDclRecordMutexLock(dclRecordIdList, operateKey, false);
                    totalNum = 1;
                }
            }
            // 申报记录列表
            if ("hcsi_dclrecord".equals(formId)) {
                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                if (listSelectedData.isEmpty()) {
                    return;
                }
                dclRecordIdList = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
                totalNum = dclRecordIdList.size();
                result = addDclRecordMutexLock(dclRecordIdList, operateKey, true);
                // 只对成功添加锁的单据进行操作
                Set<Long> idSet = new HashSet<>(dclRecordIdList);
                // Keeps the operation from touching locked rows: if rows 1, 2 and 3 are selected
                // and 2 is locked, only rows 1 and 3 go on to the operation.
                listSelectedData.removeIf(row -> !idSet.contains((Long) row.getPrimaryKeyValue()));
                formOperate.setListSelectedData(listSelectedData);
            }
            Set<Map.Entry<Long, String>> entries = result.entrySet();
            msg = entries.stream().map(Map.Entry::getValue).collect(Collectors.toCollection(() -> new ArrayList<>(10)));
            // Cancels when every record is locked, for example 3 selected and all 3 locked, with
            // successNum 0. On the person list this gives one record and one message, so
            // showErrorMsg shows a tip.
            if (CollectionUtils.isEmpty(dclRecordIdList)) {
                args.setCancel(true);
                this.showErrorMsg(msg, totalNum, 0, formOperate.getOperateName().getLocaleValue());
            }
            option.setVariableValue(IS_MUTEX_OP, "1");
        }
        // Written for every operation; when the operation is not net-controlled, both lists are
        // empty.
        option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
        option.setVariableValue(DCL_RECORD_IDS, SerializationUtils.serializeToBase64(dclRecordIdList));
        this.recordMutexInfo(option, dclRecordIdList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        // 仅处理需控制并发的操作
        if (!this.getNetCtrlOpKeys().contains(operateKey)) {
            log.info("AbsDclRecordOpList.afterDoOperation: netCtrlOpKeys does not contain {}.", operateKey);
            return;
        }
        OperateOption option = formOperate.getOption();
        // Defaults are used when beforeDoOperation did not store the variables.
        List<Long> dclRecordIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue(DCL_RECORD_IDS, Collections.emptyList().toString()));
        List<String> msg = SerializationUtils.deSerializeFromBase64(option.getVariableValue(OP_LOCK_ERROR, Collections.emptyList().toString()));
        // 操作后释放锁
        this.releaseDclRecordMutexLock(dclRecordIds, operateKey);
        // With no lock errors the platform's normal result message is left untouched.
        if (msg.isEmpty()) {
            return;
        }

        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            log.info("AbsDclRecordOpList.afterDoOperation: operationResult is empty.");
            return;
        }
        // This line is reached only when there are lock errors, so the result is always marked
        // unsuccessful.
        operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());
        int lockErrorNum = msg.size();
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorInfoList) {
            msg.add(info.getMessage());
        }
        // The bill count covers only the rows that went ahead. Example: 3 selected and 1 locked
        // gives 2 bills, 1 lock error and a total of 3; with 2 successful PKs the summary shows 2
        // succeeded and 1 failed.
        int totalNum = operationResult.getBillCount() + lockErrorNum;
        int successNum = operationResult.getSuccessPkIds().size();
        // The platform message is suppressed so that only the combined summary is shown.
        operationResult.setShowMessage(false);
        this.showErrorMsg(msg, totalNum, successNum, formOperate.getOperateName().getLocaleValue());
    }


    /**
     * 逐条校验并添加互斥锁，已被其他操作锁定的记录从列表中移除
     *
     * @param dclRecordIdList 参保申报记录ID
     * @param isDclRecordForm 是否参保申报记录列表
     * @return key-参保申报记录ID，value-错误提示信息
     */
    protected Map<Long, String> addDclRecordMutexLock(List<Long> dclRecordIdList, String operateKey, boolean isDclRecordForm) {
        // A successful lock lookup is treated as an existing lock. It blocks only when the holding
        // operation is itself net-controlled; otherwise the record stays in the list and no lock
        // is acquired. Free records are locked only when the current operation is net-controlled.
        // The record-list message includes the record number from idNameMap, and the person-list
        // message does not.
        Map<Long, String> result = new HashMap<>(16);
        // 校验参保申报记录（订单）是否可添加锁（操作）
        Map<Long, String> idNameMap = queryDclRecordById(dclRecordIdList);
        Iterator<Long> iterator = dclRecordIdList.iterator();
        while (iterator.hasNext()) {
            Long dclRecord = iterator.next();
            BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(dclRecord), operateKey);
            Set<String> allLockKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
            if (lockInfo.isSuccess()) {
                if (!allLockKeys.contains(lockInfo.getData().getOpKey())) {
                    continue;
                }
                String lockedOpName = this.getOperateName(lockInfo.getData().getOpKey());
                String currOpName = this.getOperateName(operateKey);
                String errorMessage = isDclRecordForm ?
                        HCSIErrInfoEnum.DCL_RECORD_LOCKED.getErrInfo(idNameMap.get(dclRecord), lockedOpName, currOpName) :
                        HCSIErrInfoEnum.DCL_PERSON_LOCKED.getErrInfo(lockedOpName, currOpName);
                result.put(dclRecord, errorMessage);
                // Removing through the iterator shrinks the caller's list, which is how
                // beforeDoOperation learns which records are left.
                iterator.remove();
                continue;
            }
            if (this.getNetCtrlOpKeys().contains(operateKey)) {
                MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecord), operateKey);
            }
        }
        return result;
    }

    /**
     * 释放申报记录锁（订单）
     *
     * @param dclRecordList 参保申报记录ID
     * @return 是否释放成功
     */
    protected boolean releaseDclRecordMutexLock(Collection<Long> dclRecordList, String opKey) {
        // Tries to release every ID even after a failure and returns false if any single release
        // failed.
        boolean isRelease = true;
        for (Long dclRecord : dclRecordList) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecord), opKey);
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
        // A single record with a single message gets a tip; anything else opens a result form.
        if (totalNum == 1 && msg.size() == 1) {
            this.getView().showTipNotification(msg.get(0));
            return;
        }
        // The title carries the total, the operation name, the successes and total minus
        // successes: for example 5, name, 3, 2.
        String title = HCSIErrInfoEnum.DCL_RECORD_COMMON_SUM_ERROR.getErrInfo(totalNum, opName, successNum, totalNum - successNum);
        this.getView().showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }

    private static Map<Long, String> queryDclRecordById(List<Long> dclRecordIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        QFilter filter = new QFilter("id", "in", dclRecordIdList);
        DynamicObjectCollection collection = helper.queryOriginalCollection("id,number", new QFilter[]{filter});
        // The message names the record by its number ("编码"). Duplicate IDs keep the first; IDs with no row give null.
        return collection.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number"), (oldVal, newVal) -> oldVal));
    }

    /**
     * 并发控制的操作
     */
    protected Set<String> getNetCtrlOpKeys() {
        // Both the lock check and the lock list use this set, so a subclass that overrides it
        // changes which operations are locked.
        return MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
    }

    protected String getOperateName(String opKey) {
        return MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
    }

    protected void addListQFilter(QFilter filter) {
        // Calls and on the given filter with each QFilter of the list control's general filter,
        // when that list is not null.
        Optional.ofNullable(((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent(qFilters -> qFilters.forEach(filter::and));
    }

    /**
     * 记录操作成功的日志
     */
    protected void recordSuccessfulOpLog(String opKey) {
        String opDesc = this.getOperateName(opKey);
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opDesc, HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opDesc));
    }

    protected void recordFailedOpLog(String opKey) {
        String opDesc = this.getOperateName(opKey);
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opDesc, HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opDesc));
    }

    /**
     * 用于判断申报名单列表是否为二次批量操作的操作标识
     */
    protected Collection<String> getOpKeys() {
        // Passed to SocialInsuranceCalHelper.isSecondDeleteBatch on the person list; when that
        // call returns true, no lock is taken.
        return Sets.newHashSet("donothing_mark_declare", "donothing_undeclare");
    }

    /**
     * 在操作参数中记录需释放的互斥锁信息
     *
     * @param dclRecordIds 参保申报记录ID
     */
    protected void recordMutexInfo(OperateOption option, Collection<Long> dclRecordIds) {
        // Marks in the options that locks need releasing, and stores the entity and the
        // Base64-serialized record IDs that the locks belong to.
        option.setVariableValue("NeedReleaseMutex", Boolean.TRUE.toString());
        option.setVariableValue("MutexEntityNumber", "hcsi_dclrecord");
        option.setVariableValue("MutexEntityPKIds", SerializationUtils.serializeToBase64(dclRecordIds));
    }
}
