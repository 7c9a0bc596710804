/*
 * Guards list operations on social insurance calculation tasks with a mutex lock per task.
 * beforeDoOperation maps the operate key to an operation through the subclass hook
 * getISocialOperationEnum. It collects task ids by form: the calculation person form, the task
 * list, or an id list supplied by the caller. It then calls addSocialTaskMutexLock, which drops
 * already-locked tasks from that list and returns their messages. The surviving ids and the
 * messages are serialized into the OperateOption, so afterDoOperation can release locks on those
 * tasks, merge the lock messages with the operation's own errors and show one result.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class AbstractCalOperationList extends AbstractListPlugin implements SITBaseConstants, SITEntityConstants {
    /**
     * Option variable that carries the Base64-serialized list of lock-conflict messages from
     * beforeDoOperation to afterDoOperation.
     */
    public static final String OP_LOCK_ERROR = "opLockError";
    /**
     * Option variable that carries the serialized task ids that passed the lock check;
     * afterDoOperation releases locks on exactly these ids.
     */
    public static final String TASK_IDS = "taskIds";
    /**
     * Option variable that a calling form fills with serialized task ids when the list is neither
     * the person form nor the task form.
     */
    public static final String TO_OP_TASK_IDS = "toOpTaskIds";
    /**
     * Set to "1" whenever the lock-check path runs; nothing in this class reads it back.
     */
    public static final String IS_MUTEX_OP = "isMutexOp";

    /**
     * 需要前端锁的操作keyNum
     * 以及将锁传递到后台的操作keyNum
     *
     * @return 需要锁的操作
     */
    protected Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        // Default empty: addSocialTaskMutexLock then takes no lock, and afterDoOperation goes on
        // to release for every mapped operation.
        return new HashSet<>(16);
    }

    /**
     * 增加锁的操作keyNum
     *
     * @return 需要增加锁的操作
     */
    protected Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // Default empty, so beforeDoOperation skips lock checking entirely until a subclass lists
        // operations here.
        return new HashSet<>(16);
    }

    /**
     * Returning null (the default) marks the key as not a social operation: beforeDoOperation does
     * no lock check and afterDoOperation returns at once. addSocialTaskMutexLock also uses this
     * method to name the operation that holds an existing lock.
     */
    protected Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        String formId = ((IListView) getView()).getBillFormId();
        List<Long> taskIds = new ArrayList<>(10);
        List<String> msg = new ArrayList<>(10);

        // 获得操作的枚举
        Enum<? extends ISocialOperationEnum> socOperationEnum = getISocialOperationEnum(operateKey);
        if (beforeOperationGetLockKey().contains(socOperationEnum)) {
            ISocialOperationEnum operationEnum = (ISocialOperationEnum)socOperationEnum;
            Map<Long, String> result = new HashMap<>(16);
            // totalNum becomes the total in the result popup and is taken before locked tasks are
            // removed.
            int totalNum = 0;
            if ("hcsi_calperson".equals(formId)) {
                // 计算人员信息表单的计算调用
                Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
                taskIds.add(taskId);

                // 当一次批量删除之后，后台会调用donothing执行第二次批量删除
                boolean isSecondBatch = SocialInsuranceCalHelper.isSecondDeleteBatch(option, getOpKeys(), operateKey);
                if (!isSecondBatch) {
                    // 增加名单锁
                    result = addSocialTaskMutexLock(taskIds, socOperationEnum, false);

                    totalNum = 1;
                }
            } else if ("hcsi_sinsurtask".equals(formId)) {
                // 计算任务表单的计算调用

                // 获取选中的行数据
                ListSelectedRowCollection listSelectedData = getSelectedRows();
                // Returns before any option variable is set when nothing is selected.
                if (listSelectedData.isEmpty()) {
                    return;
                }
                taskIds = listSelectedData.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
                // Counted before locking: for example, 5 selected rows with 2 of them locked keep
                // totalNum at 5 while taskIds shrinks to 3.
                totalNum = taskIds.size();

                // 增加任务锁
                result = addSocialTaskMutexLock(taskIds, socOperationEnum, true);

                // 以taskIds为依据，取消多选
                Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
                // Rows whose task was removed as locked are dropped from the selection, so the
                // operation runs only on the 3 unlocked tasks.
                Set<Long> idSet = new HashSet<>(taskIds);
                while (iterator.hasNext()) {
                    ListSelectedRow row = iterator.next();
                    if (idSet.contains(row.getPrimaryKeyValue())) {
                        continue;
                    }
                    iterator.remove();
                }

                // Writes the trimmed selection back so the operation itself sees only the unlocked
                // rows.
                formOperate.setListSelectedData(listSelectedData);
            } else {
                // 其他表单的计算调用
                List<Long> curOpTaskIds = (List<Long>) SerializationUtils
                    .deSerializeFromBase64(option.getVariableValue(TO_OP_TASK_IDS));
                // curOpTaskIds is only copied, so totalNum below is the original count while
                // taskIds loses the locked tasks.
                taskIds.addAll(curOpTaskIds);
                // 增加任务锁
                result = addSocialTaskMutexLock(taskIds, socOperationEnum, false);

                totalNum = curOpTaskIds.size();
            }

            Set<Map.Entry<Long, String>> entries = result.entrySet();
            msg = entries.stream().map(Map.Entry::getValue).collect(Collectors.toCollection(() -> new ArrayList<>(10)));

            // An empty taskIds means every task was locked, so the operation is cancelled and the
            // popup reports 0 successes out of totalNum.
            if (CollectionUtils.isEmpty(taskIds)) {
                args.setCancel(true);
                // 全部的数据都不满足操作，提示弹窗
                showErrorMsg(msg, totalNum, 0, operationEnum.getOperationName());
            }

            // 标识：存在需要TaskList操作，需要执行release锁
            option.setVariableValue(IS_MUTEX_OP, "1");
        }

        // 增加锁失败的消息，结合error提示的内容，在后台进行展示
        option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
        // Both variables are written on every path except the empty-selection return; when no lock
        // check ran, they hold an empty message list and empty ids.
        option.setVariableValue(TASK_IDS, SerializationUtils.serializeToBase64(taskIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();

        // 其他需要操作任务，但是在指定操作集合内，不需要操作锁的操作，直接跳出
        String operateKey = args.getOperateKey();
        Enum<? extends ISocialOperationEnum> iSocialOperationEnum = getISocialOperationEnum(operateKey);
        if (iSocialOperationEnum == null) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        // Operations listed in operationMutexLockKey keep their lock and return here, except
        // donothing_delete, which always goes on to release; a null result also returns.
        if (!"donothing_delete".equals(args.getOperateKey()) && operationMutexLockKey().contains(iSocialOperationEnum)
            || operationResult == null) {
            return;
        }
        ISocialOperationEnum operationEnum = (ISocialOperationEnum)iSocialOperationEnum;

        OperateOption option = formOperate.getOption();
        List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(TASK_IDS));
        List<String> msg = (List<String>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(OP_LOCK_ERROR));
        // Any lock-conflict message marks the whole result unsuccessful, even if the operation
        // itself succeeded.
        operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());

        // 将error信息：msg，添加到批处理信息中
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorInfoList) {
            msg.add(info.getMessage());
        }
        // successNum feeds the success and failure counts of the popup.
        int successNum = operationResult.getSuccessPkIds().size();

        // 统一释放任务锁
        releaseSocialTaskMutexLock(taskIds, operateKey);

        if (msg.isEmpty()) {
            return;
        }

        // msg不为空，提示弹窗
        operationResult.setShowMessage(false);
        showErrorMsg(msg, operationResult.getBillCount(), successNum, operationEnum.getOperationName());
    }

    /**
     * 根据操作给任务增加对应操作的锁
     *
     * @param taskIdList taskIdList
     * @param iSocialOperationEnum 操作枚举
     * @param isTaskForm 是否任务表单
     * @return key：taskId，value：msg
     */
    protected Map<Long, String> addSocialTaskMutexLock(List<Long> taskIdList,
        Enum<? extends ISocialOperationEnum> iSocialOperationEnum, boolean isTaskForm) {
        ISocialOperationEnum operationEnum = (ISocialOperationEnum)iSocialOperationEnum;
        Map<Long, String> result = new HashMap<>(16);
        Iterator<Long> iterator = taskIdList.iterator();
        // Task numbers for all ids are queried once, before any id is removed, for use in the
        // task-form message.
        Map<Long, String> idNumberMap = queryInsuranceTaskById(taskIdList);
        // Removing through the iterator mutates the caller's list, which is how beforeDoOperation
        // learns which tasks survived.
        while (iterator.hasNext()) {
            Long taskId = iterator.next();
            BaseResult<MutexLockInfo> lockInfo =
                MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(taskId), operationEnum.getOperationKey());
            // A successful lookup means a lock already exists on the task.
            if (lockInfo.isSuccess()) {
                // 明确标识存在锁，移除集合内数据
                Enum<? extends ISocialOperationEnum> iLockOperationEnum =
                    getISocialOperationEnum(lockInfo.getData().getOpKey());
                // A lock held by an operation the subclass cannot map is ignored: the task stays
                // in the list and no new lock is taken.
                if (iLockOperationEnum == null) {
                    continue;
                }
                ISocialOperationEnum lockOperationEnum = (ISocialOperationEnum)iLockOperationEnum;
                String errorMessage;
                if (isTaskForm) {
                    /*
                     * 存在锁的计算任务：提示任务编码、正在进行的操作及当前操作
                     */
                    errorMessage = MessageFormat.format(
                        ResManager.loadKDString("编码为{0}的社保计算：正在{1}中，不能进行{2}操作。", "AbstractCalOperationList_0",
                            "sit-hcsi-formplugin", new Object[0]),
                        idNumberMap.get(taskId), lockOperationEnum.getOperationName(), operationEnum.getOperationName());
                } else {
                    /*
                     * 当前计算人员所属任务已锁定：提示正在进行的操作及当前操作
                     */
                    errorMessage = HCSIErrInfoEnum.CAL_PERSON_TASK_LOCKED
                        .getErrInfo(lockOperationEnum.getOperationName(), operationEnum.getOperationName());
                }
                result.put(taskId, errorMessage);

                iterator.remove();
            } else {
                // 不存在任务锁，增加锁即可
                if (operationMutexLockKey().contains(iSocialOperationEnum)) {
                    MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), operationEnum.getOperationKey());
                }
            }
        }

        return result;
    }

    /**
     * Releases each task's lock under opKey and returns true only if every release succeeded. The
     * loop calls release for all ids even after a failure, and an empty list returns true.
     */
    protected boolean releaseSocialTaskMutexLock(List<Long> taskIdList, String opKey) {
        boolean isRelease = true;
        for (Long taskId : taskIdList) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);

            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    /**
     * 以弹窗的形式进行提示
     *
     * @param msg        msg
     * @param totalNum   totalNum
     * @param successNum successNum
     * @param opName     opName
     */
    private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
        // A single task with one message gets a plain notification instead of the result form.
        if (totalNum == 1 && msg.size() == 1) {
            getView().showErrorNotification(msg.get(0));
            return;
        }

        // 构造批量操作返回信息
        /*
         * 共%1条数据，%2成功%3条，失败%4条 % 0：数据条数，1：操作，2：成功数量，3：失败数量
         */
        String format = ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "AbstractCalOperationList_2", "sit-hcsi-formplugin", new Object[0]);
        // The failure count is derived: totalNum 5 and successNum 3 give a title of 5 records, 3
        // succeeded and 2 failed.
        String title = MessageFormat.format(format, totalNum, opName, successNum, totalNum - successNum);
        getView().showForm(
            SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }

    /**
     * Maps task id to task number; an id with no task row is absent, so the lookup in the message
     * yields null.
     */
    private static Map<Long, String> queryInsuranceTaskById(List<Long> taskIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", taskIdList);
        DynamicObjectCollection collection =
            helper.queryOriginalCollection("id,number", new QFilter[] {filter});
        return collection.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number")));
    }

    /**
     * 添加成功日志记录
     *
     * @param opEnum 操作枚举
     */
    protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
        // Writes a log entry under the hcsi app for the current list's form, using the operation
        // name and the standard success text.
        SITLogServiceHelper.addLog("hcsi", ((IListView) getView()).getBillFormId(), opEnum.getOperationName(),
            HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
    }

    /**
     * 添加失败日志记录
     *
     * @param opEnum 操作枚举
     */
    protected void recordFailedOpLog(SocialOperationEnum opEnum) {
        // Same entry as recordSuccessfulOpLog, but with the standard failure text.
        SITLogServiceHelper.addLog("hcsi", ((IListView) getView()).getBillFormId(), opEnum.getOperationName(),
            HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opEnum.getOperationName()));
    }

    /**
     * Keys passed to isSecondDeleteBatch to recognise the follow-up delete batch; subclasses can
     * override them.
     */
    protected List<String> getOpKeys() {
        return Collections.singletonList("donothing_delete");
    }
}
