/*
 * Runs one social insurance calculation over a set of periods and insured companies, as the fixed
 * sequence in updatePersonAndCal: reset, base checks, pre-calculation checks, report ids,
 * packaging and pushing. The shared table periodIdAndCompanyIdTaskDyTable carries the tasks
 * between steps. Each step may drop tasks or whole cells from it, and a drop usually queues the
 * task id for lock release. Problems collect in apiResult, whose data also carries recordId. The
 * same recordId keys the app cache that packageData and pushData fill with details, welfare types,
 * report ids and extendParams, while showCheckError and openProgressForm read the resulting state
 * to drive the calling page.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 社保计算服务抽象类
 */
public abstract class AbsCalService implements ICalService {

    protected static final Log log = LogFactory.getLog(AbsCalService.class);

    /**
     * Page id of the calling form; used to find its view for tips and the progress form, and
     * written with the progress totals.
     */
    protected String pageId;
    /**
     * Run key: returned in apiResult data under "recordId" and used as the app cache key, the
     * progress key and the key under which batches are published.
     */
    protected String recordId;
    protected Set<Long> periodIds;
    protected Set<Long> insuredCompanyIds;
    protected ApiResult apiResult;
    /**
     * Used as the mutex operation key when locks are released and written with the progress
     * totals; showCheckError compares it with "donothing_updatecal" to name the operation. This
     * class never assigns it.
     */
    protected String opKey;
    protected Map<String, Object> extendParams;
    /**
     * Row key is period id, column key is insured company id, value is that cell's tasks. It is
     * cleared by clearCache, filled by the task filter in checkDataForBase, pruned by
     * checkDataForCal and packageData, then read by pushData and openProgressForm; an empty table
     * means nothing goes to calculation.
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
    /**
     * History file lists per period and company, filled by checkCert and handed to the task
     * filter; checkDataForCal reads them for every calType except "3".
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap = HashBasedTable.create();
    /**
     * Compared with the codes "1", "2" and "3" to choose branches throughout; this class never
     * assigns it.
     */
    protected String calType;

    // 进度统计：待计算明细总数与台账数
    protected int fileTotalAdd = 0;
    /**
     * Reset by clearCache and raised in packageData once per task that yields details, with
     * fileTotalAdd growing by that task's detail count; pushData writes both as progress totals.
     */
    protected int taskNums = 0;

    /**
     * 构造方法
     *
     * @param pageId             调用方pageId
     * @param periodIdSet        社保期间id
     * @param insuredCompanyIdSet 参保单位
     * @param extendParams       扩展信息
     */
    public AbsCalService(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        this.pageId = pageId;
        this.recordId = UUID.randomUUID().toString();
        this.periodIds = periodIdSet;
        this.insuredCompanyIds = insuredCompanyIdSet;
        this.extendParams = extendParams;
        // Order matters: apiResult must exist before initRecordId writes the generated UUID into
        // its data, and initExtendParams runs last because a recordId in extendParams replaces
        // that UUID.
        this.apiResult = ApiResult.success(null);
        initRecordId();
        initExtendParams();
    }

    /**
     * 初始化extendParams
     */
    private void initExtendParams() {
        log.info("start to init extendParams");
        // A null map is replaced so that the welfaretype and recordId entries below can always be
        // stored.
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }

        @SuppressWarnings("unchecked")
        Collection<Long> welfareTypeIdSet = (Collection<Long>) extendParams.get("welfaretype");
        // With no welfaretype entry, the ids from getAllChineseWelfareTypeIdList are used; if that
        // list is empty, the entry is stored as null.
        if (welfareTypeIdSet == null) {
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            if (!CollectionUtils.isEmpty(welfareTypeIdList)) {
                welfareTypeIdSet = new HashSet<>(welfareTypeIdList);
            }
        } else {
            // Copies the given ids into a new Long set, widening Integer elements (7 becomes 7L)
            // so Long lookups and the Set<Long> cast in checkDataForBase match; any other non-Long
            // element fails the cast with ClassCastException.
            Set<Long> newWelfareTypeIdSet = new HashSet<>(welfareTypeIdSet.size());
            for (Object welfareTypeId : welfareTypeIdSet) {
                if (welfareTypeId instanceof Integer) {
                    newWelfareTypeIdSet.add(((Integer) welfareTypeId).longValue());
                } else {
                    newWelfareTypeIdSet.add((Long) welfareTypeId);
                }
            }
            welfareTypeIdSet = newWelfareTypeIdSet;
        }
        // Always writes back a HashSet or null, which the cast in checkDataForBase and the cache
        // writes in packageData depend on.
        extendParams.put("welfaretype", welfareTypeIdSet);

        // A caller-supplied record id replaces the generated UUID for cache and progress keys. The
        // result data, already filled by initRecordId, is refilled with it.
        if (extendParams.get("recordId") != null) {
            this.recordId = (String) extendParams.get("recordId");
            initRecordId();
        }
    }

    /**
     * Final, so subclasses can change the run only through the overridable steps it calls, never
     * their order.
     */
    @Override
    public final ApiResult updatePersonAndCal() {
        try {
            // Resets the task table and counters first, so a reused instance does not carry tasks
            // from an earlier run.
            clearCache();

            //一、基础数据检查
            Map<Long, DynamicObject> periodIdAndInfoMap = new LinkedHashMap<>(16);
            Map<Long, DynamicObject> insuredCompanyIdAndInfoMap = new LinkedHashMap<>(16);
            log.info("start checkDataForBase");
            // The returned set collects task ids whose locks pushData releases. It is null when
            // the base checks pass, so the null checks in later steps skip queuing, and empty when
            // checkCert fails.
            Set<Long> needReleaseLockTaskIds = checkDataForBase(periodIdAndInfoMap, insuredCompanyIdAndInfoMap);

            //二、计算前相关校验(如果需要则进行获取可用社保档案配置信息和可用社保记录、证书校验)
            Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap = new HashMap<>(periodIdAndCompanyIdTaskDyTable.size());
            Map<Long, List<DynamicObject>> taskIdAndHisFileListMap = new HashMap<>(periodIdAndCompanyIdTaskDyTable.size());
            Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap = new HashMap<>(periodIdAndCompanyIdTaskDyTable.size());
            log.info("start checkDataForCal");
            checkDataForCal(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskToFileToWelfarePayerMap);

            //三、拼单
            List<DynamicObject> taskList = new ArrayList<>(periodIdAndCompanyIdTaskDyTable.size());
            // Flattens the surviving cells into one list so that a report id can be assigned to
            // every task in one call.
            for (List<DynamicObject> tasks : periodIdAndCompanyIdTaskDyTable.values()) {
                if (!CollectionUtils.isEmpty(tasks)) {
                    taskList.addAll(tasks);
                }
            }
            log.info("start generateReport,and the size of task is {}", taskList.size());
            // packageData unboxes the report id of every task still in the table, so each such
            // task needs an entry here.
            Map<Long, Long> taskIdReportIdMap = SocialInsuranceCalHelper.genTaskIdReportIdMap(taskList);
            // Filled by packageData with String task ids as keys, matching the
            // taskDy.getString("id") lookup in pushData.
            Map<String, List<String>> taskBatchIdMap = new HashMap<>(periodIdAndCompanyIdTaskDyTable.size());

            log.info("start packageData");
            packageData(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap, taskToFileToWelfarePayerMap);

            log.info("start pushData");
            pushData(needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap);

            // Holds the recordId and any error entries the steps added.
            return apiResult;
        } catch (Exception exception) {
            //异常日志输出
            log.error("updatePersonAndCal error", exception);
            // Any exception discards the collected apiResult and returns only the system error
            // code.
            return ApiResult.fail(CalApiResultErrInfoEnum.SYSTEM_ERROR.getErrCode());
        }
    }

    /**
     * 校验证书
     * 基于社保期间、配置信息获取当前计算范围的社保记录(含社保记录快照)
     * 然后进行证书校验
     *
     * @param periodIdAndInfoMap 期间信息
     * @return 返回值 true:证书校验(终止计算和更新人员)
     * false:证书校验无报错
     */
    public boolean checkCert(Map<Long, DynamicObject> periodIdAndInfoMap) {
        // Called only for calType "1". Checks certificates company by company for each period. The
        // first failing company reports the cert error against every period and company pair and
        // returns true, leaving the task table empty. Companies that pass get their share of the
        // history files stored for the task filter.
        SocialCalCertService certService = new SocialCalCertService();
        // Holds an empty task list for every requested period and company pair, used only to
        // report a cert failure across the whole scope.
        Table<Long, Long, List<DynamicObject>> tmpPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        for (Long periodId : periodIds) {
            for (Long insuredCompanyId : insuredCompanyIds) {
                tmpPeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
            }
        }
        for (Long periodId : periodIds) {
            DynamicObject period = periodIdAndInfoMap.get(periodId);

            // Decides whether files are grouped by the theoretical or the actual insured company
            // id.
            boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
            //获取含快照的社保记录
            String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
            Date periodEndDate = SocialInsuranceCalHelper.getDayDate(period.getDate("enddate"));
            List<DynamicObject> hisFileList = new ArrayList<>(10);
            // Returns the current files of all requested companies and also fills hisFileList as
            // an out parameter.
            DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(periodEndDate, insuredCompanyIds, hisFileList, calType);
            Map<Long, List<DynamicObject>> currentFileMap = Arrays.stream(currentFileArray).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));

            for (Long insuredCompanyId : insuredCompanyIds) {
                List<DynamicObject> currentFileList = currentFileMap.get(insuredCompanyId);
                // Companies without current files skip the cert check and get no history file
                // entry.
                if (CollectionUtils.isEmpty(currentFileList)) {
                    continue;
                }
                //证书校验
                boolean isCertInvalid = !certService.checkCert(currentFileList.toArray(new DynamicObject[currentFileList.size()]), "hcsi_sinsurtask");
                if (isCertInvalid) {
                    SocialInsuranceCalFilterHelper.checkCertValid(tmpPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                    return true;
                } else {
                    Table<Long, Long, List<DynamicObject>> singlePeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
                    singlePeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
                    // On a pass, only this single cell is reported, with the service's result
                    // message.
                    SocialInsuranceCalFilterHelper.checkCertValid(singlePeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                    // One getCurrentFiles call filled the history files of the whole company set;
                    // each company keeps only its own (same payer key as the grouping above).
                    // Task filtering later reads them per period and company.
                    periodIdAndCompanyIdToHisFileMap.put(periodId, insuredCompanyId, hisFileList.stream()
                            .filter(hisFile -> insuredCompanyId.equals(hisFile.getLong(welfarePayerIdKey))).collect(Collectors.toList()));
                }
            }
        }
        return false;
    }

    /**
     * 初始化recordId
     */
    private void initRecordId() {
        // Reuses existing JSON data when present, so error entries are kept; when extendParams
        // supplies a recordId, a second call overwrites the same key.
        JSONObject data = (JSONObject) apiResult.getData();
        if (data == null) {
            data = new JSONObject(2);
        }
        data.put("recordId", recordId);
        apiResult.setData(data);
    }

    /**
     * 清除当前对象的缓存值
     */
    @Override
    public void clearCache() {
        // Only the task table and the two counters are reset; periodIdAndCompanyIdToHisFileMap
        // keeps its entries.
        periodIdAndCompanyIdTaskDyTable.clear();
        this.fileTotalAdd = 0;
        this.taskNums = 0;
    }

    /**
     * Runs the period, company and welfare type filters, then the certificate check for calType
     * "1", then builds the task table. When the certificate check fails it returns an empty set
     * before task filtering, so the table stays empty; otherwise it returns null.
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap,
                                      Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        // 基础社保期间数据的检查与校验
        SocialInsuranceCalFilterHelper.filterValidPeriods(this.calType, periodIds, periodIdAndInfoMap, apiResult);

        // 企业是否是参保单位检查与校验
        SocialInsuranceCalFilterHelper.filterValidInsuredCompanies(this.calType, insuredCompanyIds, insuredCompanyIdAndInfoMap, apiResult);

        // 福利类别合法性检查
        SocialInsuranceCalFilterHelper.filterValidWelfareTypes(this.calType, extendParams, periodIds, insuredCompanyIds, apiResult);

        //计算前必要性校验，若不通过直接退出
        log.info("start checkCert");
        if ("1".equals(this.calType)) {
            if (checkCert(periodIdAndInfoMap)) {
                return new HashSet<>(0);
            }
        }

        // 过滤得到社保台账
        SocialInsuranceCalFilterHelper.filterPeriodAndCompanyForTask(periodIdAndInfoMap, insuredCompanyIdAndInfoMap, periodIdAndCompanyIdTaskDyTable, periodIdAndCompanyIdToHisFileMap, this.calType, apiResult, (Set<Long>) extendParams.get("welfaretype"));

        return null;
    }

    /**
     * 计算前必要性校验，若不通过直接退出
     */
    @Override
    public void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap,
                                Map<Long, List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds, Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        // 初始化社保证书校验服务
        SocialCalCertService certService = new SocialCalCertService();

        // Walks the cells with an explicit iterator so a cell can be dropped mid-loop through
        // iterator.remove without a ConcurrentModificationException.
        for (Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator =
             periodIdAndCompanyIdTaskDyTable.cellSet().iterator(); iterator.hasNext(); ) {
            // 遍历所有社保期间和企业的台账，进行必要的证书和社保标准校验
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell = iterator.next();
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskDyCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            // Iterator.remove may run only once per next(), so this flag stops a second failing
            // task in the same cell from removing again.
            boolean cellRemoved = false;
            for (DynamicObject taskDy : taskDyList) {
                DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
                Long periodId = periodDy.getLong("id");
                long insuredCompanyId = taskDy.getLong("welfarepayer.id");
                Date periodEndDate = SocialInsuranceCalHelper.getDayDate(taskDy.getDate("sinsurperiod.enddate"));
                Set<String> errorNameSet = new HashSet<>(16);
                Map<Long, PreCalCfgDTO> preCalCfgDTOMap;
                List<DynamicObject> hisFileList;
                // For calType "3", files are loaded per task for its single company and
                // certificates are checked here; other types reuse the files found before task
                // filtering.
                if ("3".equals(calType)) {
                    // 基于社保期间、配置信息获取当前计算范围的社保记录(含社保记录快照)
                    hisFileList = new ArrayList<>(10);
                    Set<Long> insuredCompanyIdSet = new HashSet<>(1);
                    insuredCompanyIdSet.add(insuredCompanyId);
                    DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(periodEndDate, insuredCompanyIdSet, hisFileList, calType);
                    // With no history files, the task still gets empty entries so packageData
                    // finds them; the cert check and the standard lookup are skipped.
                    if (CollectionUtils.isEmpty(hisFileList)) {
                        // 无社保记录时登记空的配置和记录
                        long taskId = taskDy.getLong("id");
                        taskIdAndPreCalCfgDTOMap.put(taskId, new ArrayList<>(0));
                        taskIdAndHisFileListMap.put(taskId, new ArrayList<>(0));
                        continue;
                    }

                    // 证书校验失败则终止
                    if (checkCertInvalid(needReleaseLockTaskIds, certService, periodIdAndCompanyIdTaskDyCell, currentFileArray)) {
                        // checkCertInvalid has already cleared the whole table and queued every
                        // task id, so nothing is left to check.
                        return;
                    }
                    // 获取可用的社保记录社保参数快照配置信息
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);

                    if (preCalCfgDTOMap.size() == 0) {
                        // 可用的标准快照数据为空
                        StringBuilder welfarePayerNameBuilder = new StringBuilder();
                        // Joins the names with '、', so {A, B} gives "A、B", in HashSet order.
                        for (String errorName : errorNameSet) {
                            if (welfarePayerNameBuilder.length() > 0) {
                                welfarePayerNameBuilder.append('、');
                            }
                            welfarePayerNameBuilder.append(errorName);
                        }
                        String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerNameBuilder.toString(), periodDy.getString("name"));
                        SocialInsuranceCalFilterHelper.setApiResult(apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodId, insuredCompanyId);
                        // needReleaseLockTaskIds is null on a normal run, so this queue step then
                        // does nothing.
                        if (needReleaseLockTaskIds != null) {
                            needReleaseLockTaskIds.add(taskDy.getLong("id"));
                        }
                        if (!cellRemoved) {
                            // Removing the cell drops every task of this pair from later steps.
                            // The loop still runs over the cell's remaining tasks, which may add
                            // map entries that packageData never reads.
                            iterator.remove();
                            cellRemoved = true;
                        }
                        continue;
                    }
                } else {
                    // 使用前置过滤得到的社保记录
                    hisFileList = periodIdAndCompanyIdToHisFileMap.get(periodId, insuredCompanyId);
                    // Files come from periodIdAndCompanyIdToHisFileMap for this period and
                    // company.
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                }
                long taskId = taskDy.getLong("id");
                // Stores the values view of the snapshot map; packageData reads it for
                // updateStandards and writeCache.
                taskIdAndPreCalCfgDTOMap.put(taskId, preCalCfgDTOMap.values());
                taskIdAndHisFileListMap.put(taskId, hisFileList);

                // 记录社保记录与参保单位的对应关系
                if (!CollectionUtils.isEmpty(hisFileList)) {
                    // Maps each file's boid to its insured company id; packageData passes this to
                    // writeCache, and an empty map for tasks that have none.
                    Map<Long, Long> fileToWelfarePayerMap = taskToFileToWelfarePayerMap.computeIfAbsent(taskId, key -> new HashMap<>(16));
                    for (DynamicObject hisFile : hisFileList) {
                        fileToWelfarePayerMap.put(hisFile.getLong("boid"), hisFile.getLong("welfarepayer.id"));
                    }
                }
            }
        }
    }

    /**
     * 封装任务数据
     */
    @Override
    public void packageData(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap,
                            Map<Long, List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds,
                            Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap, Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        // Every cache write below goes into the bucket keyed by recordId, which pushData also
        // uses.
        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        for (Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator =
             periodIdAndCompanyIdTaskDyTable.cellSet().iterator(); iterator.hasNext(); ) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            // Dropped tasks are gathered and removed after the loop, because removing from
            // taskDyList while iterating it would throw ConcurrentModificationException.
            List<DynamicObject> droppedTasks = new ArrayList<>(taskDyList.size());
            for (DynamicObject taskDy : taskDyList) {
                // 获取报告ID、社保记录、计算时使用的可用的社保档案快照配置数据
                Long taskId = taskDy.getLong("id");
                // Unboxing to long needs a report id for every task.
                long reportId = taskIdReportIdMap.get(taskId);
                Collection<PreCalCfgDTO> preCalCfgDTOs = taskIdAndPreCalCfgDTOMap.get(taskId);
                List<DynamicObject> hisFileList = taskIdAndHisFileListMap.get(taskId);
                // Runs before updateTaskAndReport, which receives the same taskDy with the new
                // standard and config rows.
                updateStandards(taskDy, preCalCfgDTOs);
                // 更新台账和报告；返回空集合时记录无社保档案的提示
                Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap = updateTaskAndReport(taskDy, reportId, hisFileList);
                // A null map drops the task without a file tip. An empty map also records the "no
                // social insurance file" tip. Either way the task leaves its cell, an emptied cell
                // leaves the table, and the task's lock is queued for release.
                if (fileIdAndDetailDtoMap == null || fileIdAndDetailDtoMap.size() == 0) {
                    if (fileIdAndDetailDtoMap != null) {
                        SocialInsuranceCalFilterHelper.setApiResultForFile(taskDy, apiResult);
                    }
                    if (needReleaseLockTaskIds != null) {
                        needReleaseLockTaskIds.add(taskId);
                    }
                    droppedTasks.add(taskDy);
                } else {
                    // Two tasks with 3 and 5 details end with fileTotalAdd 8 and taskNums 2, the
                    // totals that pushData writes for progress.
                    this.fileTotalAdd += fileIdAndDetailDtoMap.size();
                    this.taskNums++;
                    // 明细数据入缓存，以便后续报告使用
                    List<String> batchStrIds = SocialInsuranceCalHelper.writeCache(iSitAppCache, fileIdAndDetailDtoMap, preCalCfgDTOs, taskDy, reportId, taskToFileToWelfarePayerMap.getOrDefault(taskId, new HashMap<>(0)));
                    // Types other than "1" cache the task's own welfare types and fall back to the
                    // requested set when the task has none; calType "1" always caches the
                    // requested set.
                    if (!"1".equals(this.calType)) {
                        Set<Long> welfareTypeIdSet = taskDy.getDynamicObjectCollection("welfaretype").stream()
                                .map(welfareType -> welfareType.getLong("fbasedataid.id"))
                                .collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
                            // MessageFormat formats the Long with locale grouping, so 1234567
                            // becomes welfareTypeIdSet_1,234,567 in an English locale; any reader
                            // of this key must build it the same way.
                            iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId),
                                    extendParams.get("welfaretype"));
                        } else {
                            iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), welfareTypeIdSet);
                        }
                    } else {
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), extendParams.get("welfaretype"));
                    }

                    // Keyed by String.valueOf(taskId) to match the string id lookup in pushData.
                    taskBatchIdMap.put(String.valueOf(taskId), batchStrIds);
                }
            }
            // A cell whose tasks were all dropped leaves the table, so pushData and
            // openProgressForm no longer see it.
            if (!droppedTasks.isEmpty()) {
                taskDyList.removeAll(droppedTasks);
                if (taskDyList.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 推送数据
     */
    @Override
    public void pushData(Set<Long> needReleaseLockTaskIds, Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap) {
        // An empty table means every task was dropped: queued locks are still released, and
        // nothing is cached or published.
        if (periodIdAndCompanyIdTaskDyTable.isEmpty()) {
            // 无待计算数据时直接释放锁
            releaseLock(needReleaseLockTaskIds);
            return;
        }

        //缓存进度总数
        if ("1".equals(this.calType) || "3".equals(this.calType)) {
            // 初始化总进度
            SocialInsuranceCalHelper.writeProgressTotalInfo(this.pageId, this.recordId, this.fileTotalAdd, this.opKey, this.taskNums);
        }

        // 发送消息通知进行计算操作
        List<Long> reportIds = new ArrayList<>(periodIdAndCompanyIdTaskDyTable.size());
        // Publishes each surviving task's batches under recordId and gathers report ids in table
        // order; a task without batches or a report id skips only that part.
        for (List<DynamicObject> taskDyList : periodIdAndCompanyIdTaskDyTable.values()) {
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }

            for (DynamicObject taskDy : taskDyList) {
                List<String> batchStrIds = taskBatchIdMap.get(taskDy.getString("id"));
                if (batchStrIds != null && !batchStrIds.isEmpty()) {
                    SocialInsuranceCalHelper.publishMsgByPublisher(recordId, batchStrIds);
                }

                Long reportId = taskIdReportIdMap.get(taskDy.getLong("id"));
                if (reportId != null) {
                    reportIds.add(reportId);
                }
            }
        }

        log.info("AbsCalService.pushData: this recordId is {}, and calType is {}.", JSON.toJSONString(this.recordId), this.calType);
        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        //reportIds每次重新覆盖
        iSitAppCache.put("reportIds", reportIds);
        // Stored in the same recordId bucket as reportIds, including the normalized welfaretype
        // set.
        iSitAppCache.put("extendParams", this.extendParams);

        // Releases only the queued task ids; tasks still in the table keep their locks here.
        releaseLock(needReleaseLockTaskIds);
    }

    /**
     * 打开进度提示框
     */
    @Override
    public void openProgressForm() {
        // 打开计算进度条信息
        if (!periodIdAndCompanyIdTaskDyTable.values().isEmpty()) {
            // Progress is shown only when some task survived and the calling page's view is found;
            // isAdd is true for calType "1" or "2".
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.pageId);
            if (currView != null) {
                boolean isAdd = "2".equals(this.calType) || "1".equals(this.calType);
                FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLoadingCalProgressForm(this.recordId, isAdd);
                currView.showForm(formShowParameter);
            }
        }
    }

    //前端提示框显示接口

    /**
     * 显示具体校验错误信息
     *
     * @param extMsgs 补充提示信息
     */
    @Override
    public void showCheckError(List<String> extMsgs) {
        IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.pageId);
        if (currView == null) {
            return;
        }

        // 只展示第一组提示信息
        Map<String, List<String>> tmpMap = getSumErrorMsgMap(extMsgs);
        // getSumErrorMsgMap always returns exactly one entry, so at most one message group is
        // shown, and an empty list shows nothing.
        for (Map.Entry<String, List<String>> next : tmpMap.entrySet()) {
            if (next.getValue().isEmpty()) {
                break;
            }
            // Only opKey "donothing_updatecal" gives the update-and-calculate name; any other key
            // gives the launch name.
            String opName = "donothing_updatecal".equals(this.opKey) ?
                    HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo() : HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo();
            SocialInsuranceCalHelper.errorShowStyle(currView, next.getValue(), opName, "", next.getKey());
            break;
        }

        // The page refresh runs whether or not any messages were shown.
        currView.invokeOperation("refresh");
    }

    @Override
    public ApiResult getApiResult() {
        return this.apiResult;
    }

    /**
     * 证书校验
     *
     * @param needReleaseLockTaskIds          待释放锁的社保台账ID集合
     * @param certService                     证书校验服务
     * @param periodIdAndCompanyIdTaskDyCell  当前社保期间和企业对应的社保台账
     * @param currentFileArray                社保期间和企业对应的社保记录数据(含快照)
     * @return 校验存在证书问题返回true(清空全部待计算台账)
     * 校验证书无问题返回false
     */
    private boolean checkCertInvalid(Set<Long> needReleaseLockTaskIds, SocialCalCertService certService, Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell, DynamicObject[] currentFileArray) {
        // Checks the given files' certificates. On failure, every task in the whole table is
        // queued for lock release when a set is given, the error is reported for all cells, and
        // the table is cleared. On success, the service message is reported at warning level for
        // the current cell only.
        long beginTime = System.currentTimeMillis();
        log.info("AbsCalService.checkCertInvalid: begin to check cert, current time is {}", System.currentTimeMillis());
        boolean isCertInvalid = !certService.checkCert(currentFileArray, "hcsi_sinsurtask");
        if (isCertInvalid) {
            if (needReleaseLockTaskIds != null) {
                for (List<DynamicObject> taskObjList : periodIdAndCompanyIdTaskDyTable.values()) {
                    if (CollectionUtils.isEmpty(taskObjList)) {
                        continue;
                    }
                    taskObjList.forEach(taskObj -> needReleaseLockTaskIds.add(taskObj.getLong("id")));
                }
            }
            SocialInsuranceCalFilterHelper.checkCertValid(periodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
            // The caller returns right after this, so its iterator over the table is never
            // advanced again.
            periodIdAndCompanyIdTaskDyTable.clear();
            return true;
        }
        Table<Long, Long, List<DynamicObject>> tmPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        tmPeriodIdAndCompanyIdTaskDyTable.put(periodIdAndCompanyIdTaskDyCell.getRowKey(), periodIdAndCompanyIdTaskDyCell.getColumnKey(), periodIdAndCompanyIdTaskDyCell.getValue());
        SocialInsuranceCalFilterHelper.checkCertValid(tmPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_WARN);
        long cost = System.currentTimeMillis() - beginTime;
        log.info("AbsCalService.checkCertInvalid: end to check cert, cost time is {}", cost);
        return false;
    }


    /**
     * 更新台账和报告
     *
     * @param taskDy        社保台账数据
     * @param reportId      报告ID
     * @param hisFileList   历史社保档案
     * @return 参保人员社保明细集合(后续生成报告时使用)
     */
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(
            DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        // Protected step that delegates to the helper with calType; packageData treats a null
        // result as a dropped task and an empty one as a task without files.
        return SocialInsuranceCalHelper.saveTaskAndReportDeleteDetailWhenUpdate(taskDy, reportId, hisFileList, this.calType);
    }

    protected void addMutexLock(DynamicObject taskDy) {

    }

    /**
     * Adds to the task's standard and config collections every standard version id and param
     * config id from the snapshots that the task does not hold yet; existing rows are never
     * removed. Snapshots with standards {10, 11} on a task that holds 10 add one row, for 11.
     */
    private void updateStandards(DynamicObject taskDy, Collection<PreCalCfgDTO> preCalCfgDTOs) {
        Set<Long> stdVIdSet = new HashSet<>(preCalCfgDTOs.size());
        Set<Long> cfgVIdSet = new HashSet<>(preCalCfgDTOs.size());
        for (PreCalCfgDTO preCalCfgDTO : preCalCfgDTOs) {
            List<Long> stdVIds = preCalCfgDTO.getInsuredStandardMap().values().stream().filter(Objects::nonNull).map(InsuredStandardDTO::getVid).collect(Collectors.toList());
            List<Long> cfgVIds = preCalCfgDTO.getInsuredParamConfigMap().values().stream().filter(Objects::nonNull).map(InsuredParamConfigDTO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(stdVIds)) {
                stdVIdSet.addAll(stdVIds);
            }
            if (!CollectionUtils.isEmpty(cfgVIds)) {
                cfgVIdSet.addAll(cfgVIds);
            }
        }
        DynamicObjectCollection mulSinsurStds = taskDy.getDynamicObjectCollection("mulsinsurstd");
        DynamicObjectCollection mulSinsurStdCfgs = taskDy.getDynamicObjectCollection("mulsinsurstdcfg");
        // Existing ids are read from fbasedataid_id so that only missing ids are appended and no
        // duplicate rows arise.
        Set<Long> existStdIdSet = mulSinsurStds.stream().map(sinsurStd -> sinsurStd.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Set<Long> existCfgIdSet = mulSinsurStdCfgs.stream().map(sinsurStdCfg -> sinsurStdCfg.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existStdIdSet)) {
            stdVIdSet.removeAll(existStdIdSet);
        }
        if (!CollectionUtils.isEmpty(existCfgIdSet)) {
            cfgVIdSet.removeAll(existCfgIdSet);
        }

        // 移除null值
        stdVIdSet.remove(null);
        cfgVIdSet.remove(null);


        for (Long stdVId : stdVIdSet) {
            mulSinsurStds.addNew().set("fbasedataid_id", stdVId);
        }

        for (Long cfgVId : cfgVIdSet) {
            mulSinsurStdCfgs.addNew().set("fbasedataid_id", cfgVId);
        }
    }

    /**
     * 释放锁
     *
     * @param needReleaseLockTaskIds 待释放锁的社保台账ID集合
     */
    private void releaseLock(Set<Long> needReleaseLockTaskIds) {
        // Releases the hcsi_sinsurtask mutex for each queued task id under opKey; a null set
        // releases nothing.
        if (needReleaseLockTaskIds != null) {
            needReleaseLockTaskIds.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), this.opKey));
            log.info("AbsCalService.releaseLock: Mutex error, needReleaseLockTaskIds is {}", JSON.toJSONString(needReleaseLockTaskIds));
        }
    }

    /**
     * 封装错误信息
     *
     * @param extMsgs 补充提示信息
     * @return 错误信息 如下:
     * {
     * "red":[""]
     * }
     */
    protected Map<String, List<String>> getSumErrorMsgMap(List<String> extMsgs) {
        // A null extMsgs is replaced by a new list; otherwise the caller's own list receives the
        // collected messages.
        if (extMsgs == null) {
            extMsgs = new ArrayList<>(10);
        }
        JSONObject data = (JSONObject) apiResult.getData();
        JSONArray errInfoItems = data != null ? data.getJSONArray("errInfo") : null;
        int tipNum = 0;
        Map<String, List<String>> errLevelAndMsgsMap = new HashMap<>(1);
        if (errInfoItems != null && errInfoItems.size() > 0) {
            // Distinct messages in first-seen order across all errInfo items; tipNum counts the
            // items at level "tips" that carry messages.
            Set<String> errMsgs = Sets.newLinkedHashSetWithExpectedSize(data.size());
            for (Object item : errInfoItems) {
                JSONObject detailInfo = (JSONObject) item;
                @SuppressWarnings("unchecked")
                List<String> tmpErrorMsgs = (List<String>) detailInfo.get("errorMsgs");
                String errorLevel = detailInfo.getString("errorLevel");
                if (tmpErrorMsgs != null) {
                    errMsgs.addAll(tmpErrorMsgs);
                    if ("tips".equals(errorLevel)) {
                        tipNum++;
                    }
                }
            }
            // Red only with at most one distinct message and not exactly one tips item: one error
            // message gives red, one message from a tips item gives yellow, and two messages give
            // yellow.
            String errorLevel = errMsgs.size() <= 1 && tipNum != 1 ? "red" : "yellow";

            extMsgs.addAll(errMsgs);
            errLevelAndMsgsMap.put(errorLevel, extMsgs);
        } else {
            // Without errInfo, only the extra messages are returned, at yellow.
            errLevelAndMsgsMap.put("yellow", extMsgs);
        }
        return errLevelAndMsgsMap;
    }

}
