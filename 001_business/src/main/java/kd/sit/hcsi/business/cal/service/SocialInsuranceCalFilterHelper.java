/*
 * Validates the inputs of a social insurance calculation run and records each problem as a JSON
 * entry on an ApiResult. The checks cover periods, welfare payers, welfare types and calculation
 * tasks. The period and payer filters load matching base records into caller-supplied maps and
 * shrink the caller's id collections in place. filterPeriodAndCompanyForTask reads those maps. It
 * either creates tasks inside a transaction (calType "1") or loads existing ones (calType "3")
 * into a Guava Table keyed by period id and payer id; filterCallingTask then prunes closed tasks
 * from that table. Every error goes through the private setApiResult, which appends to the
 * "errInfo" array held in the result's data and marks the whole result failed.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.hcsi.common.constants.SocialInsuranceConstants;

/**
 * 社保算薪、算税、算后暂扣过滤器辅助类
 */
public class SocialInsuranceCalFilterHelper {
    private static final Log log = LogFactory.getLog(AbsCalService.class);

    /**
     * Static query helpers bound to the period, welfare payer and calculation task entity numbers;
     * every method below shares them.
     */
    private static final HRBaseServiceHelper PERIOD_HELPER = new HRBaseServiceHelper("sitbs_sinsurperiod");
    private static final HRBaseServiceHelper INSURED_COMPANY_HELPER = new HRBaseServiceHelper("sitbs_welfarepayer");
    private static final HRBaseServiceHelper INSURED_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SocialInsuranceCalFilterHelper(){}

    /**
     * 拼装ApiResult中返回JSON的错误信息
     * @param apiResult 算薪、算税、算后暂扣处理结果
     * @param errMsg 错误信息
     * @param calApiResultErrInfoEnum 算薪、算税、算后暂扣错误或警告信息枚举
     * @param errorLevelError 错误类型：error-错误,tips-警告
     * @param periodId 错误对应的期间ID
     * @param insuredCompanyId 错误对应的社保福利账套ID
     */
    public static void setApiResult(ApiResult apiResult, String errMsg,
                                    CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevelError,
                                    Long periodId, Long insuredCompanyId) {
        // Turns the enum into its error code and uses errMsg as the single message, then appends
        // the entry through the private overload, which also flips the result to failed.
        final JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(),
                errMsg, errorLevelError, periodId, insuredCompanyId);

        setApiResult(apiResult, detailInfo);
    }

    /**
     * 拼装ApiResult中返回JSON的错误信息
     * @param errorCode 错误编码
     * @param errorMsg 错误信息
     * @param errorLevel 错误等级：error-错误、tips-警告
     * @param periodId 错误对应的期间ID
     * @param companyId 错误对应的社保福利账套ID
     * @return 拼装好的JSON
     */
    public static JSONObject getDetailErrorInfo(String errorCode, String errorMsg, String errorLevel,
                                    Long periodId, Long companyId) {
        // Wraps the single message in a one-element list, so errorMsgs has the same list shape as
        // the multi-message entries built by checkCertValid.
        return getDetailErrorInfo(errorCode, Collections.singletonList(errorMsg), errorLevel, periodId, companyId);
    }

    /**
     * 拼装ApiResult中返回JSON的错误信息
     * @param errorCode 错误编码
     * @param errorMsgs 错误信息
     * @param errorLevel 错误等级：error-错误、tips-警告
     * @param periodId 错误对应的期间ID
     * @param companyId 错误对应的社保福利账套ID
     * @return 拼装好的JSON
     */
    public static JSONObject getDetailErrorInfo(String errorCode, List<String> errorMsgs, String errorLevel,
                                                Long periodId, Long companyId) {
        // periodId or companyId may be null when an error concerns only one side; the period
        // filter passes a null company and the company filter passes a null period.
        final JSONObject detailInfo = new JSONObject();
        detailInfo.put("errorCode", errorCode);
        detailInfo.put("errorMsgs", errorMsgs);
        detailInfo.put("errorLevel", errorLevel);
        detailInfo.put("periodId", periodId);
        detailInfo.put("companyId", companyId);

        return detailInfo;
    }

    /**
     * 设置ApiResult中返回JSON的错误信息
     * @param apiResult 算薪、算税、算后暂扣处理结果
     * @param detailInfo 拼装好的错误信息JSON
     */
    private static void setApiResult(ApiResult apiResult, JSONObject detailInfo) {
        // Step1. 处理算薪结果为失败
        apiResult.setSuccess(false);
        // Every call marks the whole result as failed with an empty message and error code "fail",
        // even for "tips" entries such as a lock warning. The details exist only in data.errInfo.
        apiResult.setMessage("");
        apiResult.setErrorCode("fail");

        // Step2. 设置错误详情
        JSONObject data = (JSONObject) apiResult.getData();
        // Data already on the result is reused so entries from earlier checks accumulate. This
        // cast requires that any data set earlier is a JSONObject.
        if (data == null) {
            data = new JSONObject();
        }
        // Reattaching the object makes a newly created data map visible to the caller; for an
        // existing one it is a no-op.
        apiResult.setData(data);

        JSONArray errInfo = data.getJSONArray("errInfo");
        if (errInfo == null) {
            // Created on the first error only; 10 is just the initial capacity, not a limit.
            errInfo = new JSONArray(10);
        }

        // Entries keep call order. For example, after one invalid period and two invalid payers,
        // errInfo holds three entries in that sequence.
        errInfo.add(detailInfo);
        // Storing the array again keeps a newly created array attached to data.
        data.put("errInfo", errInfo);
    }

    /**
     * 从期间ID集合中筛选出有效数据（数据必须是启用、审核通过，且期间类型为1010）
     * @param calType 核算类型：1--月度算薪任务、2--手动计算公式、3--生成福利数据
     * @param periodIds 期间ID集合
     * @param periodIdAndInfoMap 期间与信息键值对
     * @param apiResult 算薪、算税、算后暂扣处理结果
     */
    public static void filterValidPeriods(String calType, Collection<Long> periodIds, Map<Long, DynamicObject> periodIdAndInfoMap, ApiResult apiResult) {
        if (CollectionUtils.isEmpty(periodIds)) {
            // A null or empty id collection returns at once and touches neither the map nor the
            // result.
            return;
        }

        // 查询有效的期间
        QFilter filter = new QFilter("id", "in", periodIds);
        // Enable and audit conditions are added unless calType is "3"; the period type condition
        // applies in every case.
        filterEnableAndAuditedData(calType, filter);
        filter.and("periodtype", "=", SocialInsuranceConstants.PERIOD_TYPE_ID_CHINA);

        DynamicObject[] periodDys = PERIOD_HELPER.loadDynamicObjectArray(filter.toArray());
        // Found periods are added to the caller's map keyed by id; entries already in the map stay
        // and are overwritten only for the same id.
        Arrays.stream(periodDys).forEach(periodDy -> periodIdAndInfoMap.put(periodDy.getLong("id"), periodDy));

        // 对于传入但是查询不到有效期间，维护到ApiResult对象中
        Set<Long> invalidPeriodIdSet = new HashSet<>(periodIds.size());
        invalidPeriodIdSet.addAll(periodIds);
        invalidPeriodIdSet.removeAll(periodIdAndInfoMap.keySet());
        // Removes invalid ids from the caller's own collection, so later steps see only valid
        // periods; the collection passed in must be mutable. In the example it becomes {1,3}.
        periodIds.removeAll(invalidPeriodIdSet);

        // For calType "2" invalid ids are dropped silently. Otherwise each one adds a
        // PERIOD_ID_INVALID entry with a null company.
        if (!"2".equals(calType) && !invalidPeriodIdSet.isEmpty()) {
            invalidPeriodIdSet.forEach(periodId -> {
                // 设置错误信息
                final JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrCode(),
                        CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrInfo(), "error", periodId, null);
                setApiResult(apiResult, detailInfo);
            });
        }
    }

    /**
     * 过滤有效数据（数据必须是启用、审核通过），基础资料档案查询时使用
     * @param calType calType 核算类型：1--月度算薪任务、2--手动计算公式、3--生成福利数据
     * @param filter 查询过滤条件
     */
    private static void filterEnableAndAuditedData(String calType, QFilter filter) {
        // For calType "3" no enable or status condition is added, so disabled or unaudited records
        // also pass. Other types require enable "1" and status "C".
        if (!"3".equals(calType)) {
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
        }
    }

    /**
     * 从社保福利账套集合中筛选出有效数据（数据必须是启用、审核通过）
     * @param calType 核算类型：1--月度算薪任务、2--手动计算公式、3--生成福利数据
     * @param insureCompanyIds 社保福利账套集合
     * @param insureCompanyIdAndInfoMap 社保福利账套与信息键值对
     * @param apiResult 算薪、算税、算后暂扣处理结果
     */
    public static void filterValidInsuredCompanies(String calType, Collection<Long> insureCompanyIds,
                                                   Map<Long, DynamicObject> insureCompanyIdAndInfoMap,
                                                   ApiResult apiResult) {
        if (CollectionUtils.isEmpty(insureCompanyIds)) {
            return;
        }

        // 查询有效的社保账套
        QFilter filter = new QFilter("id", "in", insureCompanyIds);
        // Same enable/audit rule as for periods, but without a period type condition.
        filterEnableAndAuditedData(calType, filter);

        DynamicObject[] insuredCompanyDys = INSURED_COMPANY_HELPER.loadDynamicObjectArray(filter.toArray());
        // Found payers go into the caller's map; afterwards the same set difference as for periods
        // removes unknown ids from insureCompanyIds in place.
        Arrays.stream(insuredCompanyDys).forEach(insuredCompanyDy -> insureCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), insuredCompanyDy));

        // 对于传入但是查询不到有效社保账套，维护到ApiResult对象中
        Set<Long> invalidCompanyIdSet = new HashSet<>(insureCompanyIds.size());
        invalidCompanyIdSet.addAll(insureCompanyIds);
        invalidCompanyIdSet.removeAll(insureCompanyIdAndInfoMap.keySet());
        insureCompanyIds.removeAll(invalidCompanyIdSet);

        // Reports each invalid payer as COMPANY_ID_ERROR with a null period, except when calType
        // is "2".
        if (!"2".equals(calType) && !invalidCompanyIdSet.isEmpty()) {
            invalidCompanyIdSet.forEach(insureCompanyId -> {
                // 设置错误信息
                final JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrCode(),
                        CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrInfo(), "error", null, insureCompanyId);
                setApiResult(apiResult, detailInfo);
            });
        }
    }

    /**
     * 校验福利类型（扩展参数welfaretype中指定的福利类型，仅保留有效的）
     * @param calType 核算类型：1--月度算薪任务、2--手动计算公式、3--生成福利数据
     * @param extendParams 调用方传递的扩展参数
     * @param periodIds 期间ID集合
     * @param insureCompanyIds 社保福利账套集合
     * @param apiResult 算薪、算税、算后暂扣处理结果
     */
    public static void filterValidWelfareTypes(String calType, Map<String, Object> extendParams,
                                               Collection<Long> periodIds, Collection<Long> insureCompanyIds,
                                               ApiResult apiResult) {

        // extendParams must not be null. A missing "welfaretype" key yields null, which the checks
        // below treat as empty.
        Set<Long> welfareTypeIdSet = (Set<Long>) extendParams.get("welfaretype");
        if (!CollectionUtils.isEmpty(welfareTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", welfareTypeIdSet);
            filterEnableAndAuditedData(calType, filter);

            HRBaseServiceHelper welfareTypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
            // Only ids are queried. The set is then cleared and refilled in place with the ids
            // that exist, so the caller's set shrinks. Example: {10,11} with only 10 found becomes
            // {10}. A non-empty set passed in must therefore be mutable.
            DynamicObjectCollection welfareTypes = welfareTypeHelper.queryOriginalCollection("id", filter.toArray());
            Set<Long> existWelfareTypeIdSet = welfareTypes.stream().map(welfareType -> welfareType.getLong("id")).collect(Collectors.toSet());

            welfareTypeIdSet.clear();
            welfareTypeIdSet.addAll(existWelfareTypeIdSet);
        }

        // 至少要保证有一个福利类型有效
        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
            for (Long periodId : periodIds) {
                for (Long insureCompanyId : insureCompanyIds) {
                    // 设置错误信息
                    final JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrCode(),
                            CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrInfo(), "error",
                            periodId, insureCompanyId);
                    setApiResult(apiResult, detailInfo);
                }
            }
        }
    }

    /**
     * 筛选期间和社保福利账套是否有对应的社保核算任务
     * @param periodIdAndInfoMap 期间与期间数据的键值对映射
     * @param insureCompanyIdAndInfoMap 社保福利账套与社保福利账套数据的键值对映射
     * @param periodIdAndCompanyIdTable 期间、社保福利账套及其关联的社保核算任务表
     * @param periodIdAndCompanyIdToHisFileMap 期间、社保福利账套及其关联的历史档案数据集合（仅用于月度算薪任务）
     * @param calType 核算类型：1--月度算薪任务、2--手动计算公式、3--生成福利数据
     * @param apiResult 用于设置错误信息
     * @param welfareTypeIdSet 查询条件中指定需要参与核算的福利类型ID集合
     */
    public static void filterPeriodAndCompanyForTask(Map<Long, DynamicObject> periodIdAndInfoMap,
                                                     Map<Long, DynamicObject> insureCompanyIdAndInfoMap,
                                                     Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTable,
                                                     Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap,
                                                     String calType, ApiResult apiResult,
                                                     Set<Long> welfareTypeIdSet) {
        // Does nothing when either map is empty or calType is empty. Any calType other than "1" or
        // "3" also falls through both branches without effect.
        if (periodIdAndInfoMap.isEmpty() || insureCompanyIdAndInfoMap.isEmpty() || SITStringUtils.isEmpty(calType)) {
            return;
        }

        // Per period and payer pair, holds the markers for missing tasks; only the calType "3"
        // branch fills it.
        final Table<Long, Long, List<String>> taskTable = HashBasedTable.create();

        // The task table is filled by tryCreateCalTaskForPRC here; taskTable stays empty, so no
        // missing-task messages are produced in this branch.
        if ("1".equals(calType)) {
            // 月度算薪任务场景，自动创建对应期间与社保福利账套的社保核算任务
            tryCreateCalTaskForPRC(periodIdAndInfoMap, insureCompanyIdAndInfoMap, welfareTypeIdSet,
                    periodIdAndCompanyIdTable, periodIdAndCompanyIdToHisFileMap, apiResult);
        } else if ("3".equals(calType)) {
            // 生成福利数据场景：查询已有的福利核算任务，不存在时提示错误信息

            final Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = getInsurTasksBy(periodIdAndInfoMap.keySet(), insureCompanyIdAndInfoMap.keySet());
            for (Map.Entry<Long, DynamicObject> periodEntry : periodIdAndInfoMap.entrySet()) {
                for (Map.Entry<Long, DynamicObject> companyEntry : insureCompanyIdAndInfoMap.entrySet()) {
                    // Every combination of valid period and valid payer is checked, so n periods
                    // and m payers mean n×m lookups against the loaded tasks.
                    List<DynamicObject> insurTaskDys = periodIdCompanyIdAndTaskDyTable.get(periodEntry.getKey(), companyEntry.getKey());

                    if (CollectionUtils.isEmpty(insurTaskDys)) {
                        // Each pair is visited once, so a missing pair gets exactly one empty
                        // string. That yields one message whose task-number slot is empty.
                        List<String> numberList = taskTable.get(periodEntry.getKey(), companyEntry.getKey());
                        if (numberList == null) {
                            numberList = new ArrayList<>(10);
                            taskTable.put(periodEntry.getKey(), companyEntry.getKey(), numberList);
                        }
                        // 任务不存在时补位为空串，用于拼接提示信息
                        numberList.add("");
                        continue;
                    }

                    // Found tasks are appended to the caller's table, keeping any list already
                    // stored for the pair.
                    for (DynamicObject insurTaskDy : insurTaskDys) {
                        List<DynamicObject> taskList = periodIdAndCompanyIdTable.get(periodEntry.getKey(),
                                companyEntry.getKey());
                        if (taskList == null) {
                            taskList = new ArrayList<>(10);
                            periodIdAndCompanyIdTable.put(periodEntry.getKey(), companyEntry.getKey(), taskList);
                        }
                        taskList.add(insurTaskDy);
                    }
                }
            }

            // 处理期间与社保福利账套、社保任务组合为空的
            CalApiResultErrInfoEnum calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED;
            // Cell keys come from the two maps' key sets, so the name lookups find the period and
            // payer records.
            for (Table.Cell<Long, Long, List<String>> periodAndCompanyCombinedCell : taskTable.cellSet()) {
                String periodName = periodIdAndInfoMap.get(periodAndCompanyCombinedCell.getRowKey()).getString("name");
                String insuredCompanyName = insureCompanyIdAndInfoMap.get(periodAndCompanyCombinedCell.getColumnKey()).getString("name");

                List<String> numberList = periodAndCompanyCombinedCell.getValue();
                if (CollectionUtils.isEmpty(numberList)) {
                    continue;
                }
                for (String number : numberList) {
                    // The enum fills its message from period name, payer name and the empty
                    // number. The entry carries both ids so the caller can tell which pair lacks a
                    // task.
                    String errMsg = calApiResultErrInfoEnum.getErrInfo(periodName, insuredCompanyName, number);
                    setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error",
                            periodAndCompanyCombinedCell.getRowKey(), periodAndCompanyCombinedCell.getColumnKey());
                }
            }
        }
    }

    /**
     * 处理期间、社保福利账套是否有对应的社保核算任务
     * @param periodIdAndInfoMap 期间与期间数据的键值对映射
     * @param insureCompanyIdAndInfoMap 社保福利账套与社保福利账套数据的键值对映射
     * @param welfareTypeIdSet 福利类型ID集合
     * @param periodIdAndCompanyIdTable 期间、社保福利账套及其关联的社保核算任务表
     * @param periodIdAndCompanyIdToHisFileMap 期间、社保福利账套及其关联的历史档案数据集合
     * @param apiResult 算薪、算后暂扣处理结果
     */
    private static void tryCreateCalTaskForPRC(Map<Long, DynamicObject> periodIdAndInfoMap,
                                               Map<Long, DynamicObject> insureCompanyIdAndInfoMap,
                                               Set<Long> welfareTypeIdSet,
                                               Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTable,
                                               Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap,
                                               ApiResult apiResult) {
        // 在事务中创建社保核算任务，出现异常时回滚
        DynamicObjectType calTaskType = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask");
        // Ids of tasks returned by checkAndCreateTask; they are loaded only after the transaction
        // block closes.
        List<Long> calTaskIdList = new ArrayList<>(10);

        // 添加事务
        try (TXHandle txHandle = TX.required()) {
            // The inner catch marks the transaction for rollback instead of rethrowing, so the
            // method keeps going after a failure; try-with-resources then closes the handle.
            try {
                for (Map.Entry<Long, DynamicObject> periodEntry : periodIdAndInfoMap.entrySet()) {
                    // The period's end date, passed through getDayDate, is the date used to look
                    // up calculation configs for every payer under this period.
                    final Date periodEndDate = SocialInsuranceCalHelper.getDayDate(periodEntry.getValue().getDate("enddate"));

                    for (Map.Entry<Long, DynamicObject> companyEntry : insureCompanyIdAndInfoMap.entrySet()) {
                        List<DynamicObject> fileList = periodIdAndCompanyIdToHisFileMap.get(periodEntry.getKey(), companyEntry.getKey());
                        // A pair without history files gets
                        // NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED (payer name first, then
                        // period name) and no task is created for it.
                        if (CollectionUtils.isEmpty(fileList)) {
                            String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(companyEntry.getValue().getString("name"),
                                    periodEntry.getValue().getString("name"));
                            setApiResult(apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                            continue;
                        }

                        Set<String> errorNameSet = new HashSet<>(16);
                        // The helper fills errorNameSet, which is read only when the returned
                        // config map is empty.
                        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(fileList, periodEndDate, errorNameSet);
                        if (preCalCfgDTOMap.size() == 0) {
                            // Names are joined with '、'; for example {A, B} becomes "A、B". The
                            // order follows HashSet iteration, so it is not fixed.
                            StringBuilder welfarePayerNameBuilder = new StringBuilder();
                            for (String errorName : errorNameSet) {
                                if (welfarePayerNameBuilder.length() > 0) {
                                    welfarePayerNameBuilder.append('、');
                                }

                                welfarePayerNameBuilder.append(errorName);
                            }

                            String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerNameBuilder.toString(),
                                    periodEntry.getValue().getString("name"));
                            setApiResult(apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                            // A pair without any config is reported and skipped, so no task is
                            // created for it.
                            continue;
                        }

                        // 自动创建对应期间与福利账套对应的社保核算任务
                        DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(companyEntry.getValue(), calTaskType,
                                0, periodEntry.getValue(), welfareTypeIdSet, apiResult, null);
                        // Only non-null returns are kept; a null task adds nothing to the id list.
                        if (calTaskDy != null) {
                            calTaskIdList.add(calTaskDy.getLong("id"));
                        }
                    }
                }
            // 遇到异常时，进行事务回滚
            } catch (Exception e) {
                // 标记当前事务需要进行回滚。
                txHandle.markRollback();
                log.error("SocialInsuranceCalFilterHelper.tryCreateCalTaskForPRC: create task error", e);
                // The system error is recorded with null period and payer ids because the failure
                // is not tied to one pair.
                setApiResult(apiResult, CalApiResultErrInfoEnum.SYSTEM_ERROR.getErrInfo(), CalApiResultErrInfoEnum.SYSTEM_ERROR,
                        "error", null, null);
                // Clears every pair in the caller's table, including entries it held before this
                // method ran.
                periodIdAndCompanyIdTable.clear();
            }
        }

        // 查询新建的社保核算任务，并按期间、社保福利账套归类
        QFilter qFilter = new QFilter("id", "in", calTaskIdList);
        DynamicObject[] insuranceTaskDys = INSURED_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
        for (DynamicObject insuranceTask : insuranceTaskDys) {
            // Period and payer ids are read through the task's references; they become the table's
            // row and column keys.
            Long sinsurPeriodId = insuranceTask.getLong("sinsurperiod.id");
            Long welfarePayerId = insuranceTask.getLong("welfarepayer.id");

            List<DynamicObject> calTaskList = new ArrayList<>(1);
            calTaskList.add(insuranceTask);
            // Each loaded task replaces the pair's list with a one-element list. Any earlier entry
            // for that pair is dropped, and if two loaded tasks share a pair the last one wins.
            periodIdAndCompanyIdTable.put(sinsurPeriodId, welfarePayerId, calTaskList);

            // 为新建的任务添加互斥锁
            addMutexLock(sinsurPeriodId, welfarePayerId, insuranceTask.getLong("id"), "donothing_launchcal", apiResult);
        }
    }

    /**
     * 过滤已关闭的社保核算任务，并设置错误信息
     * @param periodIdAndCompanyIdTaskTable 期间、社保福利账套及其关联的社保核算任务表
     * @param apiResult 算薪、算税、算后暂扣处理结果
     * @return 返回已关闭的任务ID集合
     */
    public static Set<Long> filterCallingTask(Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskTable,
                                     ApiResult apiResult) {

        Set<Long> invalidTaskIds = new HashSet<>(10);
        // Explicit iterators let closed tasks and emptied cells be removed while walking the
        // table; Guava's HashBasedTable cell set supports iterator removal.
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodIdAndCompanyIdTaskTable.cellSet().iterator();

        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            List<DynamicObject> taskDys = periodIdAndCompanyIdTaskCell.getValue();
            if (CollectionUtils.isEmpty(taskDys)) {
                // Cells that already hold a null or empty list are skipped and left in the table.
                continue;
            }

            Iterator<DynamicObject> taskIterator = taskDys.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject taskDy =  taskIterator.next();

                // 1-已关闭
                if ("1".equals(taskDy.getString("taskstatus"))) {
                    setApiResult(apiResult, CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(taskDy.getString("number")),
                            CalApiResultErrInfoEnum.CAL_TASK_CLOSED, "error",
                            periodIdAndCompanyIdTaskCell.getRowKey(), periodIdAndCompanyIdTaskCell.getColumnKey());

                    invalidTaskIds.add(taskDy.getLong("id"));
                    // Removes the task from the caller's list in place, so that list must be
                    // mutable.
                    taskIterator.remove();
                }
            }

            // A cell whose tasks were all closed is dropped. Example: [T1 closed, T2 open] becomes
            // [T2], while [T3 closed] removes the cell.
            if (CollectionUtils.isEmpty(taskDys)) {
                iterator.remove();
            }
        }

        return invalidTaskIds;
    }

    /**
     * 筛选出有效的任务表（此方法不会对任务档案的有效性进行校验，只是排除查询不到对应的任务而已）
     * @param periodIds 期间ID集合
     * @param insureCompanyIds 社保福利账套ID集合
     * @return 返回期间、社保福利账套及其关联的社保核算任务
     */
    public static Table<Long, Long, List<DynamicObject>> getInsurTasksBy(Collection<Long> periodIds, Collection<Long> insureCompanyIds) {
        Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = HashBasedTable.create();

        // Matches tasks on both payer and period ids, with no status or enable condition, so
        // closed tasks are included.
        QFilter qFilter = new QFilter("welfarepayer", "in", insureCompanyIds);
        qFilter.and("sinsurperiod", "in", periodIds);
        DynamicObject[] insuranceTaskDys = INSURED_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());

        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            // Tasks are grouped by the period and payer they reference, so one pair can hold
            // several tasks.
            List<DynamicObject> taskList = periodIdCompanyIdAndTaskDyTable.get(insuranceTaskDy.getLong("sinsurperiod.id"),
                    insuranceTaskDy.getLong("welfarepayer.id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdCompanyIdAndTaskDyTable.put(insuranceTaskDy.getLong("sinsurperiod.id"), insuranceTaskDy.getLong("welfarepayer.id"), taskList);
            }
            taskList.add(insuranceTaskDy);
        }

        return periodIdCompanyIdAndTaskDyTable;
    }

    /**
     * 判断证件信息是否有效
     * @param periodIdAndCompanyIdTaskDyTable 期间、社保福利账套及其关联的社保核算任务数据表
     * @param resultMap 合法性检查拿到的结果
     * @param apiResult 核算结果对象
     * @param calApiResultErrInfoEnum 错误提示枚举，根据使用的地方不同，类型不同
     * @return 证件信息是否有效
     */
    public static boolean checkCertValid(Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyTable,
                                         Map<String, Object> resultMap, ApiResult apiResult,
                                         CalApiResultErrInfoEnum calApiResultErrInfoEnum) {
        // Messages are read from "messageList", which must hold a List<String> when present.
        final List<String> errMsgs = resultMap == null ? null : (List<String>) resultMap.get("messageList");
        // Returns true without recording anything when there is no task table, no result map, no
        // messages or no enum to report with.
        boolean valid = periodIdAndCompanyIdTaskDyTable == null || periodIdAndCompanyIdTaskDyTable.isEmpty()
                || resultMap == null || CollectionUtils.isEmpty(errMsgs) || calApiResultErrInfoEnum == null;
        if (valid) {
            return true;
        }

        // showMessageType "1" makes the entries errors; any other value, including absent, makes
        // them tips.
        final String errorLevel = "1".equals(resultMap.get("showMessageType")) ? "error" : "tips";

        // 为每个期间与社保福利账套组合维护错误信息
        for (Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyCell : periodIdAndCompanyIdTaskDyTable.cellSet()) {
            // Every pair receives the same message list. For example, two pairs with two messages
            // give two entries, each listing both messages.
            JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(),
                    errMsgs, errorLevel, periodIdAndCompanyCell.getRowKey(),
                    periodIdAndCompanyCell.getColumnKey());

            // 设置错误信息
            setApiResult(apiResult, detailInfo);
        }

        // 清空调用结果
        resultMap.clear();

        // errMsgs is non-empty at this point, so this returns false whenever entries were
        // recorded, even at tips level.
        return CollectionUtils.isEmpty(errMsgs);
    }

    /**
     * 检测是否有对应的核算标准，有则返回有效的值，无则返回false，并设置错误信息
     * @param taskNumber 社保任务的编码
     * @param preCalCfgDTO 核算配置辅助类
     * @param periodDy 社保期间对象
     * @param insuredCompanyDy 社保福利账套对象
     * @param apiResult 算薪、算后暂扣处理结果
     * @return 是否存在有效的核算标准
     */
    public static boolean checkStandardValid(String taskNumber, PreCalCfgDTO preCalCfgDTO,
                                             DynamicObject periodDy, DynamicObject insuredCompanyDy,
                                             ApiResult apiResult) {
        // A non-empty insured standard map is the only condition for validity; then nothing is
        // recorded.
        if (preCalCfgDTO != null && preCalCfgDTO.getInsuredStandardMap() != null
                && !preCalCfgDTO.getInsuredStandardMap().isEmpty()) {
            return true;
        }

        final CalApiResultErrInfoEnum calApiResultErrInfoEnum;
        final String errMsg;

        // A null or empty task number selects the combined-calculation message, which takes only
        // payer and period names; otherwise the task-specific message also includes the number.
        if (HRStringUtils.isNotEmpty(taskNumber)) {
            // 任务编号不为空，才报具体的错（合并核算，任务编号为空时，报另一个错误）
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_TASK;
            errMsg = calApiResultErrInfoEnum.getErrInfo(taskNumber, insuredCompanyDy.getString("name"), periodDy.getString("name"));
        } else {
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED;
            errMsg = calApiResultErrInfoEnum.getErrInfo(insuredCompanyDy.getString("name"), periodDy.getString("name"));
        }

        // Both the period and payer objects must be non-null, since their ids are read for the
        // entry.
        setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error", periodDy.getLong("id"), insuredCompanyDy.getLong("id"));

        return false;
    }


    /**
     * 根据档案丢失或任务是否存在，设置对应的错误信息
     * @param taskDy 社保核算任务
     * @param apiResult 算薪、算后暂扣处理结果
     */
    public static void setApiResultForFile(DynamicObject taskDy, ApiResult apiResult) {
        // The task's period and payer references must be loaded, because their names and ids are
        // read below.
        final DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
        final DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");

        final String taskNumber = taskDy.getString("number");

        final CalApiResultErrInfoEnum calApiResultErrInfoEnum;
        final String errMsg;
        // 任务编号为空，表示只是合并核算过程（档案为空），那么就需要提供其他的错误流程
        if (HRStringUtils.isEmpty(taskNumber)) {
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED;
            errMsg = calApiResultErrInfoEnum.getErrInfo(insuredCompanyDy.getString("name"), periodDy.getString("name"));
        } else {
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK;
            errMsg = calApiResultErrInfoEnum.getErrInfo(taskNumber, insuredCompanyDy.getString("name"), periodDy.getString("name"));
        }

        setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error",
                periodDy.getLong("id"),
                insuredCompanyDy.getLong("id"));
    }

    /**
     * 设置编码规则报错的错误信息
     * @param taskDy 社保核算任务对象
     * @param apiResult 算薪、算后暂扣处理结果
     * @param codeRuleInfo 编码规则报错的原始错误信息
     */
    public static void setApiResultForCodeRule(DynamicObject taskDy, ApiResult apiResult, String codeRuleInfo) {
        // 参数必须都不为空
        if (taskDy == null || apiResult == null || codeRuleInfo == null) {
            // Any null argument makes the call a silent no-op, so nothing is recorded.
            return;
        }

        final DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
        final DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");

        // 维护错误信息，需要包含错误信息在内
        final JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.CODE_RULE_GEN_ERROR.getErrCode(),
                codeRuleInfo, "error", periodDy.getLong("id"),
                insuredCompanyDy.getLong("id"));

        // 设置错误信息
        setApiResult(apiResult, detailInfo);
    }

    /**
     * 为社保核算任务添加互斥锁，加锁失败时设置提示信息
     * @return 加锁失败时返回true
     */
    public static boolean addMutexLock(Long periodId, Long insuredCompanyId,
                                    Long taskId, String opKey,ApiResult apiResult) {
        // The lock is keyed by the task entity number, the task id as a string and the operation
        // key.
        final BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask",
                String.valueOf(taskId), opKey);
        if (!require.isSuccess()) {
            // 加锁失败
            log.info("SocialInsuranceCalFilterHelper.addMutexLock: Mutex error, taskId is {}", taskId);
            // A failed lock adds a tips entry carrying the lock service's message. Because
            // setApiResult runs, the whole result is still marked failed.
            setApiResult(apiResult, require.getMessage(),
                    CalApiResultErrInfoEnum.EXISTS_MUTEX_LOCK, "tips",
                    periodId, insuredCompanyId);
        }

        // Returns true when the lock was not acquired and false when it succeeded.
        return !require.isSuccess();
    }

    // ---------------------------社保算薪、算税、算后暂扣过滤器辅助类的公用方法集合---------------------------------

    /**
     * 根据界面id获取界面实例
     * @param pageId 界面标识
     * @return IFormView 界面实例
     */
    public static IFormView getCurrView(String pageId) {
        // An empty or null pageId returns null without touching the session.
        if (SITStringUtils.isNotEmpty(pageId)) {
            SessionManager sm = SessionManager.getCurrent();
            // Flags the request thread on the current session before the view is looked up by its
            // page id.
            sm.setRequestThread(true);
            return sm.getView(pageId);
        }

        return null;
    }
}
