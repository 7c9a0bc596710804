/*
 * Validates social insurance tasks and then audits or unaudits their calculation-person details,
 * from either a page view or an interface call. Validation filters one shared set of task ids in
 * stages: duplicates, missing or empty tasks, tasks still generating, closed tasks, and then
 * either authorization (page view) or a mutex lock (interface). Each rejected id adds one error
 * map with a code and a message. Surviving ids drive a detail query whose rows go to
 * SocialTaskAuditOrUnauditService, and the failed file numbers it returns, grouped by task number,
 * feed the result reporting and the task status refresh. A factory for calculation services and a
 * synchronous audit path for selected detail rows sit alongside.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialTaskAuditOrUnauditService;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保任务计算与审核/反审核服务
 */

public class SocialInsuranceCalService {

    private static final Log log = LogFactory.getLog(SocialInsuranceCalService.class);

    private static final String CAN_AUDIT = "can_audit";
    /**
     * Shared helpers for the task entity and the calculation-person detail entity; most queries
     * here and the single save in addAuditOrUnauditFailListAndSave go through them.
     */
    private static final HRBaseServiceHelper SINSUR_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    /**
     * Returns null when calType is empty or not one of "1" to "4". Codes "2" and "4" both build
     * the view implementation from taskIds. Codes "1" and "3" build their implementations from the
     * period and insured-company sets and ignore taskIds.
     */
    public static ICalService calServiceFactory(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet
            , String calType, Set<Long> taskIds, Map<String, Object> extendParams) {
        ICalService absCalService = null;
        if (HRStringUtils.isEmpty(calType)) {
            return absCalService;
        }

        switch (calType) {
            case "1":
                absCalService = new AddCalServiceImpl(pageId,
                        periodIdSet,
                        insuredCompanyIdSet,
                        extendParams);
                break;
            case "2":
            case "4":
                absCalService = new UpdateCalServiceImplForView(pageId, taskIds, extendParams);
                break;
            case "3":
                absCalService = new UpdateCalServiceImpl(pageId,
                        periodIdSet,
                        insuredCompanyIdSet,
                        extendParams);
                break;
            default: break;
        }

        return absCalService;
    }

    /**
     * 审核转状态服务
     * @param taskIds 社保任务
     * @param view 视图
     * @param operationEnum 操作类型
     * @param recordId 操作的唯一标识
     */
    public void auditOrUnauditInSinsurTask(List<Long> taskIds, IFormView view, SocialOperationEnum operationEnum, String recordId) {
        // Counts raw list entries, duplicates included, so it can be compared one-to-one with the
        // errors that validate produces.
        int totalCount = taskIds.size();
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
        // The "pageView" mode adds the authorization check and takes no mutex lock, so nothing has
        // to be released on this path.
        Set<Long> successTaskIds = validate(taskIds, operationEnum, "pageView", errorResults);
        // Distinct error codes decide whether a single summary tip can replace the per-task list.
        Set<String> errorCoeds = new HashSet<>(errorResults.size());
        for(Map<String, Object> errorResult : errorResults)
        {
            String code = (String) errorResult.get("code");
            errorCoeds.add(code);
        }

        // Applies only when no task survived and every rejection shares one code. For example,
        // three selected tasks that are all closed produce one "all closed" tip. If that single
        // code is none of the four handled below, nothing is shown, and the method still returns
        // without auditing.
        if (successTaskIds.size() == 0 && errorCoeds.size() == 1)
        {
            String code = (String) errorResults.get(0).get("code");
            if (HRStringUtils.equals(code, HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode()))
            {
                String msg = MessageFormat.format(ResManager.loadKDString("选中的所有社保任务正在计算中，不能进行{0}操作。", "SocialInsuranceCalService_0", "sit-hcsi-business", new Object[0]), operationEnum.getOperationName());
                view.showTipNotification(msg);
            }
            else if (HRStringUtils.equals(code, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode()))
            {
                String msg = MessageFormat.format(ResManager.loadKDString("选中的所有社保任务均已关闭，不能进行{0}操作。", "SocialInsuranceCalService_1", "sit-hcsi-business", new Object[0]), operationEnum.getOperationName());
                view.showTipNotification(msg);
            }
            else if (HRStringUtils.equals(code, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode()))
            {
                String msg = MessageFormat.format(HCSIErrInfoEnum.CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(), operationEnum.getOperationName());
                view.showTipNotification(msg);
            }
            else if (HRStringUtils.equals(code, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode()))
            {
                String msg = MessageFormat.format(HCSIErrInfoEnum.ALL_CAL_TASK_IS_EMPTY.getErrInfo(), operationEnum.getOperationName());
                view.showTipNotification(msg);
            }
            return;
        }

        // Reached when at least one task survived or rejections had mixed codes; the messages are
        // gathered in the same order the validators added them.
        for(Map<String, Object> errorResult : errorResults)
        {
            String message = (String) errorResult.get("message");
            errorList.add(message);
        }

        // Each duplicate adds one error and each rejected distinct id adds one more. So the error
        // count equals totalCount exactly when no id survived. For example, [7,7,8,8] with both
        // tasks closed gives 2 repeat plus 2 closed errors, which is 4, so the title reads 4 tasks
        // with 4 skipped.
        if (errorList.size() == totalCount) {
            String titleMSG = ResManager.loadKDString("共{0}个社保任务，跳过{1}个。", "SocialInsuranceCalService_4", "sit-hcsi-business", new Object[0]);
            String titleFormat = MessageFormat.format(titleMSG, totalCount, totalCount);
            SocialInsuranceCalHelper.errorShowStyle(view, errorList,
                    totalCount, operationEnum.getOperationName(), titleFormat, "yellow");
        } else {
            // 设置公共参数
            Long userId = RequestContext.get().getCurrUserId();
            // This per-user cache key is shared with auditOrUnauditSinsurCalPerson, which later
            // adds failFileNumbers and fileNum under the same key.
            String userCacheKey = String.format("openResultWindowsParam_%s", userId);
            ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
            userAppCache.put("taskIds", taskIds);
            userAppCache.put("opKey", operationEnum.getOperationKey());

            // 审核/反审核 社保档案
            auditOrUnauditSinsurCalPerson(successTaskIds, view, recordId, operationEnum.getOperationKey());
        }

    }

    /**
     * Interface variant that reports through a map instead of a view. It starts as success true,
     * message "success" and data null, and a null or empty id list returns that map untouched.
     */
    public Map<String, Object> auditOrUnauditInSinsurTask(List<Long> taskIds, SocialOperationEnum operationEnum) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        result.put("message", "success");
        result.put("data", null);
        if(taskIds == null || taskIds.size() == 0){
            result.put("message", "success");
            return result;
        }

        List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
        // Pre-initialized so that the finally block can iterate it even when validate throws
        // before assigning a value.
        Set<Long> successTaskIds = new HashSet<>(16);
        try{
            // The "interface" mode acquires a mutex per surviving task as its last step. Every id
            // left in the returned set therefore holds a lock, and the finally block below
            // releases it.
            successTaskIds = validate(taskIds, operationEnum, "interface", errorResults);

            QFilter detailFilter = new QFilter("sinsurtask.id", "in", successTaskIds);
            // Unlike getCalPersons, this query applies no data-rule filter, so every detail of
            // each surviving task is processed.
            DynamicObject[] detailDys = CAL_PERSON_HELPER.query("id,sinsurtask,calstatus,pushstatus,sinsurfilev.id,sinsurfilev.number", detailFilter.toArray());
            List<DynamicObject> calPersons = Arrays.asList(detailDys);
            // No progress form is opened on this path, but the audit service still needs a record
            // id, so a random one is generated.
            String recordId = UUID.randomUUID().toString();
            SocialTaskAuditOrUnauditService socialTaskAuditOrUnauditService = new SocialTaskAuditOrUnauditService(calPersons, recordId, operationEnum.getOperationKey());
            Map<String, List<String>> failFileNumbersBySinSurTaskNumber = socialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread();
            // Success means no detail file failed. Validation rejections alone do not make it
            // false; they only appear in data. The message carries the same outcome as the string
            // "true" or "false".
            result.put("success", failFileNumbersBySinSurTaskNumber.size() == 0);
            result.put("message", String.valueOf(failFileNumbersBySinSurTaskNumber.size() == 0));

            // Appends one code "2001" entry per task with failed files, after the validation
            // errors already in the list.
            dealErrorMsg(errorResults, calPersons, failFileNumbersBySinSurTaskNumber, operationEnum);

            // Refreshes the task-level calculation status of the surviving tasks now that their
            // details have changed.
            SocialInsuranceCalHelper.updateSinsurTaskCalStatus(successTaskIds);
        }catch (Exception e){
            // On any exception the map reports failure with the exception text; errors collected
            // before the exception are still returned in data below.
            log.error(e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }finally {
            // Runs whether or not the audit succeeded, releasing with the same entity, id and
            // operation key used by require in validateMutexLock.
            for(Long successTaskId : successTaskIds)
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
        }


        // data stays null when nothing was rejected or failed, so callers can check it for null.
        if(errorResults.size() > 0){
            result.put("data", errorResults);
        }

        return result;
    }

    /**
     * The order matters. repeat builds the deduplicated set, and exist builds the id-to-task map
     * that later steps use for task numbers in messages. Each later step removes ids from the same
     * set, so the lock is taken only for tasks that passed every other check. Any invokeType other
     * than the two literals skips both the authorization and the lock steps.
     */
    private Set<Long> validate(List<Long> taskIds, SocialOperationEnum operationEnum, String invokeType, List<Map<String, Object>> errorResults) {
        Set<Long> successTaskIds = repeat(taskIds, errorResults);
        Map<Long, DynamicObject> sinSurTaskById = exist(errorResults, successTaskIds, operationEnum);
        validateCalculating(errorResults, successTaskIds, sinSurTaskById);
        validateClosedTask(errorResults, successTaskIds, sinSurTaskById, operationEnum);
        if (HRStringUtils.equals(invokeType, "pageView")) {
            // 校验授权：没有有权限的核算人员明细的社保任务不进行审核操作
            validateAuthorized(errorResults, successTaskIds, sinSurTaskById);
        }

        if (HRStringUtils.equals(invokeType, "interface")) {
            // 加锁
            validateMutexLock(operationEnum, errorResults, successTaskIds, sinSurTaskById);
        }


        return successTaskIds;
    }

    /**
     * HashSet.add returns false for the second and later occurrences. For example, [3,5,3,3]
     * yields {3,5} plus two repeat errors for 3, and one copy of each id stays in the set for the
     * later checks.
     */
    private Set<Long> repeat(List<Long> taskIds, List<Map<String, Object>> errorResults) {
        // 去重
        Set<Long> successTaskIds = new HashSet<>(taskIds.size());
        for (Long taskId : taskIds) {
            if (!successTaskIds.add(taskId)) {
                log.info("param repeat taskId is {}", taskId);
                Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrCode(), HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrInfo(taskId));
                errorResults.add(taskResult);
            }
        }
        return successTaskIds;
    }

    private Map<Long, DynamicObject> exist(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, SocialOperationEnum operationEnum) {
        // One query loads id, number and personcount for all candidate ids. The resulting map is
        // also used later to look up task numbers for error messages.
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id,number,personcount", new QFilter("id", "in", successTaskIds).toArray());
        Map<Long, DynamicObject> sinSurTaskById = taskDys.stream().collect(Collectors.toMap(task -> {
            return task.getLong("id");
        }, task -> {
            return task;
        }));
        Iterator<Long> iterator = successTaskIds.iterator();

        // The iterator's remove method is used so the shared set can shrink while it is being
        // walked. The map still keeps tasks removed for being empty, but later steps only look up
        // ids that are still in the set.
        while(iterator.hasNext()) {
            Long taskId = iterator.next();
            DynamicObject dynamicObject = sinSurTaskById.get(taskId);
            if (dynamicObject == null) {
                log.info("data cannot be queried, taskId is {}", taskId);
                Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrCode(), HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrInfo(taskId));
                errorResults.add(taskResult);
                iterator.remove();
            } else if (dynamicObject.getInt("personcount") == 0) {
                Map<String, Object> taskResult = genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode(), HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrInfo(dynamicObject.getString("number"), operationEnum.getOperationName()));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }
        return sinSurTaskById;
    }

    /**
     * Each lock is requested separately. A refused lock rejects only that task as busy with
     * another operation, and locks that were granted stay held until the caller releases them.
     */
    private void validateMutexLock(SocialOperationEnum operationEnum, List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Iterator<Long> iterator = successTaskIds.iterator();
        while (iterator.hasNext()) {
            Long successTaskId = iterator.next();
            BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
            if (!require.isSuccess()) {
                log.info("addMutexLock: Mutex error, taskId is {}", successTaskId);
                Map<String, Object> taskResult = genErrorMsg(successTaskId, HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrCode(), HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrInfo(sinSurTaskById.get(successTaskId).get("number")));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }
    }

    /**
     * Tasks whose newest generation record is still running are reported and then removed in a
     * single removeAll call after the loop.
     */
    private void validateCalculating(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Set<Long> calculatingTaskIds = getCalculatingTaskIds(successTaskIds);
        for (Long calculatingTaskId : calculatingTaskIds) {
            log.info("task calculating, taskId is {}", calculatingTaskId);
            Map<String, Object> taskResult = genErrorMsg(calculatingTaskId, HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(sinSurTaskById.get(calculatingTaskId).get("number")));
            errorResults.add(taskResult);
        }
        successTaskIds.removeAll(calculatingTaskIds);
    }

    /**
     * Tasks with taskstatus "1" are treated as closed; the message is formatted here with the task
     * number and operation name rather than taken from the error enum.
     */
    private void validateClosedTask(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById, SocialOperationEnum operationEnum) {
        Set<Long> closedTaskIds = getClosedTaskIds(successTaskIds);
        for (Long closedTaskId : closedTaskIds) {
            log.info("task status is closed, taskId is {}", closedTaskId);
            Map<String, Object> taskResult = genErrorMsg(closedTaskId, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), MessageFormat.format(ResManager.loadKDString("{0}：社保任务已关闭，不能进行{1}操作。", "SocialInsuranceCalService_20", "sit-hcsi-business", new Object[0]), sinSurTaskById.get(closedTaskId).get("number"), operationEnum.getOperationName()));
            errorResults.add(taskResult);
        }
        successTaskIds.removeAll(closedTaskIds);
    }

    /**
     * Keeps a task only if at least one of its detail rows passes data rule "4" for the current
     * user. A task whose details are all outside the user's data scope is rejected as
     * unauthorized.
     */
    private void validateAuthorized(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Set<Long> authorizedTaskIds = getAuthorizedTaskIds(successTaskIds);
        Iterator<Long> iterator = successTaskIds.iterator();
        while (iterator.hasNext()) {
            Long successTaskId =  iterator.next();
            if (!authorizedTaskIds.contains(successTaskId)) {
                log.info("task no authorized, taskId is {}", successTaskId);
                Map<String, Object> taskResult = genErrorMsg(successTaskId, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(sinSurTaskById.get(successTaskId).get("number")));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }
    }

    /**
     * Builds the error shape read by both public audit methods, using the keys sinSurTaskId, code
     * and message.
     */
    private Map<String, Object> genErrorMsg(Long successTaskId, String code, String message) {
        Map<String, Object> taskResult = new HashMap<>(16);
        taskResult.put("sinSurTaskId", successTaskId);
        taskResult.put("code", code);
        taskResult.put("message", message);
        return taskResult;
    }

    /**
     * Converts the service's failures, keyed by task number, into error maps. The task id is taken
     * from the first detail of that task, and each failed file becomes one sinSurFileMessage
     * entry. These maps have no message key. errorMsg is set only for the audit and unaudit
     * operations.
     */
    private void dealErrorMsg(List<Map<String, Object>> errorResults, List<DynamicObject> calPersons, Map<String, List<String>> failFileNumbersBySinSurTaskNumber, SocialOperationEnum operationEnum) {
        Map<String, List<DynamicObject>> calPersonByTaskNumbers = calPersons.stream().collect(Collectors.groupingBy(calperson -> calperson.getString("sinsurtask.number")));
        for (Map.Entry<String, List<String>> entry : failFileNumbersBySinSurTaskNumber.entrySet()) {
            String sinSurTaskNumber = entry.getKey();
            List<DynamicObject> calPersonList = calPersonByTaskNumbers.get(sinSurTaskNumber);
            long sinSurTaskId = calPersonList.get(0).getLong("sinsurtask.id");
            Map<String, Object> taskResult = new HashMap<>(16);
            taskResult.put("sinSurTaskId", sinSurTaskId);
            taskResult.put("code", "2001");
            List<String> failFileNumbers = entry.getValue();
            for (String failFileNumber : failFileNumbers) {
                // On the first file getOrDefault supplies a new list, and the put below stores it.
                // Later files then append to that same list, so files A and B end up as two
                // entries in one list.
                List<Map<String, String>> calPersonFailMsgs = (List<Map<String, String>>) taskResult.getOrDefault("sinSurFileMessage", new ArrayList<>());
                Map<String, String> calPersonFailMsg = new HashMap<>();
                calPersonFailMsg.put("sinSurFileNumber", failFileNumber);
                if (SocialOperationEnum.OP_AUDIT == operationEnum) {
                    calPersonFailMsg.put("errorMsg", operationEnum.getOperationName() + ResManager.loadKDString("失败", "SocialInsuranceCalService_17", "sit-hcsi-business", new Object[0]) + '，' + ResManager.loadKDString("只有状态为已计算的社保档案才能进行审核操作", "SocialInsuranceCalService_19", "sit-hcsi-business", new Object[0]));
                } else if (SocialOperationEnum.OP_UNAUDIT == operationEnum) {
                    calPersonFailMsg.put("errorMsg", operationEnum.getOperationName() + ResManager.loadKDString("失败", "SocialInsuranceCalService_17", "sit-hcsi-business", new Object[0]) + '，' + ResManager.loadKDString("只有状态为已审核且未推送算薪的社保档案才能进行反审核操作。", "SocialInsuranceCalService_20", "sit-hcsi-business", new Object[0]));
                }
                calPersonFailMsgs.add(calPersonFailMsg);
                taskResult.put("sinSurFileMessage", calPersonFailMsgs);
            }
            errorResults.add(taskResult);
        }
    }

    /**
     * Returns the ids of tasks that have at least one detail row visible under data rule "4";
     * several such rows for one task collapse into one id.
     */
    private Set<Long> getAuthorizedTaskIds(Set<Long> taskIds) {
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", taskIds);
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4");
        detailFilter.and(authorizedDataRuleQFilter);
        DynamicObjectCollection detailDyColl = CAL_PERSON_HELPER.queryOriginalCollection("sinsurtask.id", detailFilter.toArray());
        return detailDyColl.stream().map(detailDy -> detailDy.getLong("sinsurtask.id")).collect(Collectors.toSet());
    }

    /**
     * The initial progress record (status 1, task and file counts, zero successes and failures) is
     * cached under a key built from recordId before the modal form carrying that recordId is
     * shown. The audit then runs in this same call, and the task status refresh follows it.
     */
    private void auditOrUnauditSinsurCalPerson(Set<Long> taskIds, IFormView view, String recordId, String opKey) {
        ISITAppCache recordAppCache = SITAppCache.get(recordId);
        // This query uses the data-rule filter, so only details the user is authorized for are
        // audited, and fileNum counts only those.
        List<DynamicObject> detailDys = getCalPersons(taskIds);
        // 审核进度
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = new SocialTaskAuditProgressDTO();
        socialTaskAuditProgressDTO.setStatus(1);
        socialTaskAuditProgressDTO.setStartTime(new Date());
        socialTaskAuditProgressDTO.setTaskNum(taskIds.size());
        socialTaskAuditProgressDTO.setFileNum(detailDys.size());
        socialTaskAuditProgressDTO.setSuccess(0);
        socialTaskAuditProgressDTO.setFail(0);
        socialTaskAuditProgressDTO.setOpKey(opKey);
        recordAppCache.put(String.format("SocialTaskAuditProgress_%s", recordId), socialTaskAuditProgressDTO);

        recordAppCache.put("opKey", opKey);
        // 打开审核进度窗口
        FormShowParameter taskAuditProgressForm = getTaskAuditProgressForm(recordId);
        view.showForm(taskAuditProgressForm);

        // 审核\反审核
        SocialTaskAuditOrUnauditService socialTaskAuditOrUnauditService = new SocialTaskAuditOrUnauditService(detailDys, recordId, opKey);
        // The result maps each task number to its failed file numbers; tasks with no failures are
        // absent from it.
        Map<String, List<String>> failFileNumbers = socialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread();
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);

        // 缓存审核结果，用于打开审核结果窗口
        Long userId = RequestContext.get().getCurrUserId();
        // Same per-user key as in the page-view entry. The cached failFileNumbers, opKey and
        // fileNum match the arguments of openResultWindows.
        String cacheKey = String.format("openResultWindowsParam_%s", userId);
        ISITAppCache userAppCache = SITAppCache.get(cacheKey);
        userAppCache.put("failFileNumbers", failFileNumbers);
        userAppCache.put("opKey", opKey);
        userAppCache.put("fileNum", detailDys.size());
    }

    /**
     * Selects the same fields as the interface path, with data rule "4" added, through a local
     * helper bound to the same detail entity.
     */
    private List<DynamicObject> getCalPersons(Collection<Long> taskIds) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", taskIds);
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4");
        detailFilter.and(authorizedDataRuleQFilter);
        DynamicObject[] detailDysArr = detailHelper.query("id,sinsurtask,calstatus,pushstatus,sinsurfilev.id,sinsurfilev.number", detailFilter.toArray());
        return Arrays.asList(detailDysArr);
    }

    /**
     * Builds a modal form that receives recordId as a custom parameter and calls back the task
     * list plugin with "audit_progress_callback_id" when it closes.
     */
    public static FormShowParameter getTaskAuditProgressForm(String recordId) {
        // 显示参数
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_sinsurcalaudit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("recordId", recordId);
        formShowParameter.setCloseCallBack(new CloseCallBack(
                "kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                "audit_progress_callback_id"));
        return formShowParameter;
    }
    /**
     * Records arrive newest first, so the first record seen for a task decides its state. For
     * example, if task 9's newest record has genstatus "1" and an older one has "0", task 9 is not
     * calculating. Tasks with no record are never reported as calculating.
     */
    private Set<Long> getCalculatingTaskIds(Set<Long> taskIds) {
        Set<Long> countedTaskIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> calculatingTaskIds = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
        QFilter recordFilters = new QFilter("sinsurtask.id", "in", taskIds);
        DynamicObject[] recordDys = recordHelper.queryOriginalArray("sinsurtask.id,genstatus", recordFilters.toArray(), "starttime desc");
        // recordDys 已按生成记录的开始时间从新到旧排序，每个任务只看最新的一条生成记录
        for (DynamicObject recordDy : recordDys) {
            long taskId = recordDy.getLong("sinsurtask.id");
            if(!countedTaskIds.contains(taskId)) {
                if(SITStringUtils.equals(recordDy.getString("genstatus"), "0")) {
                    calculatingTaskIds.add(taskId);
                }
                countedTaskIds.add(taskId);
            }


        }
        return calculatingTaskIds;
    }

    /**
     * Returns the subset of the given ids whose taskstatus is "1".
     */
    private Set<Long> getClosedTaskIds(Set<Long> taskIds) {
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("taskstatus", "=", "1");
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id", taskFilter.toArray());
        return taskDys.stream().map(taskDy -> taskDy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * failNum first counts the task numbers that have failures, and zero means full success. It is
     * then recounted as failed files. For example, {T1:[A,B], T2:[C]} with fileNum 10 gives 3
     * failed and 7 succeeded. Any opKey other than the two handled ones leaves the name and title
     * empty and adds no messages.
     */
    public void openResultWindows(IFormView view, Map<String, List<String>> batchFailFileNumbers, String opKey, int fileNum) {
        int failNum = batchFailFileNumbers.size();
        String opName = "";

        switch (opKey) {
            case "donothing_audit": opName = ResManager.loadKDString("审核", "SocialInsuranceCalService_12", "sit-hcsi-business", new Object[0]); break;
            case "donothing_unaudit": opName = ResManager.loadKDString("反审核", "SocialInsuranceCalService_13", "sit-hcsi-business", new Object[0]); break;
            default : break;
        }
        if (failNum == 0) {
            String successMsg = MessageFormat.format(ResManager.loadKDString("{0}成功。", "SocialInsuranceCalService_5", "sit-hcsi-business", new Object[0]), opName);
            view.showSuccessNotification(successMsg);
            return;
        }

        // 按失败档案数重新统计失败数
        failNum = 0;
        for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
            List<String> failFileNum = entry.getValue();
            failNum += failFileNum.size();
        }
        int successNum = fileNum - failNum;
        String titleMSG = "";
        String titleformat = "";
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        switch (opKey) {
            case "donothing_audit":{
                titleMSG = ResManager.loadKDString("共{0}条档案，审核成功{1}条，失败{2}条。", "SocialInsuranceCalService_7", "sit-hcsi-business", new Object[0]);
                titleformat = MessageFormat.format(titleMSG, fileNum, successNum, failNum);
                // With failures in more than one task, each line is prefixed "task&file" so that
                // files can be told apart. Only tasks with failures are keys, so a multi-task run
                // where one task fails uses the short form.
                boolean flag = batchFailFileNumbers.size() > 1;
                for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
                    String sinSurTaskNumber = entry.getKey();
                    List<String> failFileNumbers = entry.getValue();
                    for(String failFileNumber : failFileNumbers) {
                        String msg;
                        if(flag) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}&{1}：只有状态为已计算的社保档案才能进行审核操作。", "SocialInsuranceCalService_15", "sit-hcsi-business", new Object[0]), sinSurTaskNumber, failFileNumber);
                        }else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}：只有状态为已计算的社保档案才能进行审核操作。", "SocialInsuranceCalService_8", "sit-hcsi-business", new Object[0]), failFileNumber);
                        }

                        errorList.add(msg);
                    }
                }
                break;
            }

            case "donothing_unaudit":{
                titleMSG = ResManager.loadKDString("共{0}条档案，反审核成功{1}条，失败{2}条。", "SocialInsuranceCalService_9", "sit-hcsi-business", new Object[0]);
                titleformat = MessageFormat.format(titleMSG, fileNum, successNum, failNum);
                // Same rule as for audit: the "task&file" prefix is used only when failures span
                // more than one task number.
                boolean unauditFlag = batchFailFileNumbers.size() > 1;
                for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
                    String sinSurTaskNumber = entry.getKey();
                    List<String> failFileNumbers = entry.getValue();
                    for(String failFileNumber : failFileNumbers) {
                        String msg;
                        if(unauditFlag) {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}&{1}：只有状态为已审核且未推送算薪的社保档案才能进行反审核操作。", "SocialInsuranceCalService_16", "sit-hcsi-business", new Object[0]), sinSurTaskNumber, failFileNumber);
                        }else {
                            msg = MessageFormat.format(ResManager.loadKDString("{0}：只有状态为已审核且未推送算薪的社保档案才能进行反审核操作。", "SocialInsuranceCalService_10", "sit-hcsi-business", new Object[0]), failFileNumber);
                        }
                        errorList.add(msg);
                    }
                }

                break;
            }
            default : break;
        }
        SocialInsuranceCalHelper.errorShowStyle(view, errorList,
                fileNum, opName, titleformat, "yellow");
    }

    /**
     * Works on explicitly selected detail rows with no data-rule filter. It changes their statuses
     * synchronously without the multithreaded service and reports against the number of rows
     * actually found.
     */
    public void auditOrUnauditBySelectedDetailIds(IFormView view, List<Long> detailIds, String opKey) {
        QFilter detailFilter = new QFilter("id", "in", detailIds);
        DynamicObject[] detailDys = CAL_PERSON_HELPER.query("id,sinsurtask,calstatus,pushstatus,sinsurfilev.id,sinsurfilev.number", detailFilter.toArray());

        Map<String, List<String>> batchFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
        List<Long> successDetailIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection detailCollection = new DynamicObjectCollection();
        this.addAuditOrUnauditFailListAndSave(opKey, detailDys, detailCollection, batchFailFileNumbers, successDetailIds);

        // 构建并显示结果提示
        this.openResultWindows(view, batchFailFileNumbers, opKey, detailDys.length);
    }

    /**
     * "donothing_audit" moves calstatus from "0" to "2". Every other opKey is handled as unaudit,
     * which moves "2" back to "0" only when pushstatus is "notpush" or empty. Failures are grouped
     * by task number, and successDetailIds receives each changed row's file version id. Changed
     * rows are saved together in one call after the loop.
     */
    public void addAuditOrUnauditFailListAndSave(String opKey, DynamicObject[] detailDys, DynamicObjectCollection detailCollection, Map<String, List<String>> failDetailFileNumbers, List<Long> successDetailIds) {
        for (DynamicObject detailDy : detailDys) {
            String calStatus = detailDy.getString("calstatus");
            String pushStatus = detailDy.getString("pushstatus");
            long filevId = detailDy.getLong("sinsurfilev.id");
            String fileNumber = detailDy.getString("sinsurfilev.number");
            if (SITStringUtils.equals(opKey, "donothing_audit")) {
                if (SITStringUtils.equals(calStatus, "0")) {
                    detailDy.set("calstatus", "2");
                    successDetailIds.add(filevId);
                    detailCollection.add(detailDy);

                }else {
                    List<String> fileNumbers = failDetailFileNumbers.computeIfAbsent(detailDy.getString("sinsurtask.number"), k->new ArrayList<>());
                    fileNumbers.add(fileNumber);
                }
            }else {
                if (SITStringUtils.equals(calStatus, "2")
                        && (SITStringUtils.equals(pushStatus, "notpush") || SITStringUtils.isEmpty(pushStatus))) {
                    detailDy.set("calstatus", "0");
                    successDetailIds.add(filevId);
                    detailCollection.add(detailDy);
                }else {
                    List<String> fileNumbers = failDetailFileNumbers.computeIfAbsent(detailDy.getString("sinsurtask.number"), k->new ArrayList<>());
                    fileNumbers.add(fileNumber);
                }
            }
        }
        CAL_PERSON_HELPER.save(detailCollection);
    }

    /**
     * Only the first id is checked. It returns true, after showing a tip, when that task's
     * taskstatus is "1"; an empty list, a null first id or no match returns false.
     */
    public boolean checkTaskIfShotDown(IFormView view, List<Long> taskIds, String opName) {
        if(CollectionUtils.isEmpty(taskIds)) return false;
        Long taskId = taskIds.get(0);
        if(taskId != null) {
            QFilter taskFilter = new QFilter("id", "=", taskId);
            DynamicObject[] taskDys = SINSUR_TASK_HELPER.query("taskstatus", taskFilter.toArray());
            for (DynamicObject taskDy : taskDys) {
                String taskStatus = taskDy.getString("taskstatus");
                // 如果社保任务已关闭
                if (SITStringUtils.equals(taskStatus, "1")) {
                    view.showTipNotification(MessageFormat.format(ResManager.loadKDString("选中的社保任务已关闭，不能进行{0}操作。", "SocialInsuranceCalService_6", "sit-hcsi-business", new Object[0]), opName));
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
