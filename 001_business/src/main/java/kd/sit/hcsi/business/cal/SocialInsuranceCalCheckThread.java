/*
 * Runs the check-then-launch step of a social insurance calculation for one period and a set of
 * welfare payers, reporting everything through an app cache named from the cache UUID. The
 * constructor resolves the period; run then checks certificates on the current files, builds one
 * calculation task per payer that has files and a standard, and tallies progress in the cache. If
 * at least one task is made, run locks the tasks, saves the user's last selection and hands the
 * tasks to the calculation service. updateProgress adds to counters it reads back from the cache,
 * so successCount and failCount must already be stored there before run starts.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * A Runnable, so it can be run off the caller's thread; results reach the caller only through the
 * cache and the message helper.
 */
public class SocialInsuranceCalCheckThread implements Runnable {
    private final Long                 sinsurPeriodId;
    private final DynamicObject        sinsurPeriod;
    private final Set<Long>            welfarePayerIdSet;
    private final Set<Long>            welfareTypeIdSet;
    private final IHRAppCache          appCache;
    /**
     * Used both to name the app cache and as the key for launch messages and progress records.
     */
    private final String               cacheUUID;
    /**
     * Collects per-payer error messages under cacheUUID.
     */
    private final SinSurCalLaunchMsgHelper msgHelper            = new SinSurCalLaunchMsgHelper();
    private static final Log              LOGGER                 = LogFactory.getLog(SocialInsuranceCalCheckThread.class);

    public SocialInsuranceCalCheckThread(final String cacheUUID,
        final Long sinsurPeriodId, final Set<Long> welfarePayerIdSet,
        final Set<Long> welfareTypeIdSet) {
        this.welfarePayerIdSet = welfarePayerIdSet;
        this.welfareTypeIdSet = welfareTypeIdSet;
        this.sinsurPeriodId = sinsurPeriodId;
        this.cacheUUID = cacheUUID;
        Set<Long> sinsurPeriodIdSet = new HashSet<>(1);
        sinsurPeriodIdSet.add(sinsurPeriodId);
        // The period lookup goes through a one-element set because the helper works on batches; if
        // the period is not valid, sinsurPeriod stays null, and run reads its dates without a
        // check, so it needs a valid period.
        Map<Long, DynamicObject> periodMap = SocialInsuranceCalHelper.getValidPeriodMap(sinsurPeriodIdSet);
        DynamicObject period = periodMap.get(sinsurPeriodId);
        if (period != null) {
            this.sinsurPeriod = period;
        } else {
            sinsurPeriod = null;
        }
        // Every flag, counter and list written by run goes into this cache, and pageId is read
        // back from it.
        appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
    }

    @Override
    public void run() {
        LOGGER.info("start to check cal");
        // 根据公司获取当前档案，个税人员数据需要进行卡证校验
        List<DynamicObject> allHisFileList = new ArrayList<>(10);
        // Fetches the current files as of the day of the period's end date and, as a side effect,
        // fills allHisFileList, which later drives task creation.
        final  DynamicObject[] curentFiles = SocialInsuranceCalHelper.getCurrentFiles(SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate"))
            , welfarePayerIdSet, allHisFileList, "2");
        boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // The grouping key follows a global setting, so files and history files are grouped by
        // theoretical payer or by actual payer consistently.
        final String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
        Map<Long, List<DynamicObject>> currentFileMap = Arrays
            .stream(curentFiles).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));
        Map<String, Object> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : currentFileMap.entrySet()) {
            // The certificate check runs one payer group at a time with a shared resultMap; the
            // first failing group stops the whole run before any task is made, leaving resultMap
            // and isCheckCertFail in the cache.
            if (SocialInsuranceCalHelper.checkCertInvalidForView(entry.getValue().toArray(new DynamicObject[entry.getValue().size()]), resultMap)) {
                appCache.put("resultMap", resultMap);
                appCache.put("isCheckCertFail", Boolean.TRUE);
                return;
            }
        }
        // Set only when every group passed the certificate check.
        appCache.put("hasCheckCert", Boolean.TRUE);
        // 按福利发放主体id分组，即需要生成的计算任务
        final Map<Long, List<DynamicObject>> hisFileMap = allHisFileList.stream().collect(Collectors.groupingBy(hisFile -> hisFile.getLong(welfarePayerIdKey)));
        // 查询出所有公司，避免循环查询
        final DynamicObject[] welfarePayers = SocialInsuranceCalHelper.getWelfarePayers(welfarePayerIdSet);
        final Map<Long, DynamicObject> welfarePayerMap = Arrays.stream(welfarePayers)
            .collect(Collectors.toMap(welfarePayer1 -> welfarePayer1.getLong("id"), welfarePayer1 -> welfarePayer1));
        DynamicObjectType calTaskType = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask");
        // 生成的需要计算的计算任务id
        List<Long> calTaskIdList = new ArrayList<>(welfarePayerIdSet.size());
        // 申报主体id按顺序排列
        List<Long> welfarePayerIdOrderList = welfarePayerIdSet.stream().sorted().collect(Collectors.toList());
        // 任务和档案的映射
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(welfarePayerIdSet.size());
        final String sinsurPeriodName = sinsurPeriod.getString("name");
        int fileCount = 0;
        for (int index = 0; index < welfarePayerIdOrderList.size(); index++) {
            Long welfarePayerId = welfarePayerIdOrderList.get(index);
            final List<DynamicObject> hisFileList = hisFileMap.get(welfarePayerId);
            final DynamicObject welfarePayer = welfarePayerMap.get(welfarePayerId);
            // The payer is expected to be in the map; a payer id with no record would fail here.
            final String welfarePayerName = welfarePayer.getString("name");
            // Each payer starts counted as one failure and is switched to one success only when a
            // task is created, e.g. (0,1) becomes (1,0).
            int addSuccessCount = 0, addFailCount = 1;
            if (CollectionUtils.isEmpty(hisFileList)) {
                // 不生成任务
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerName, sinsurPeriodName);
                msgHelper.addMessage(cacheUUID, errMsg);
                // 记录失败任务
                updateProgress(addSuccessCount, addFailCount);
                // The progress total is written once, while the last payer is handled, and only if
                // some earlier payer produced a task; e.g. payers 1, 2, 3 where only 3 lacks files
                // still write it here.
                if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                    SocialInsuranceCalHelper.writeProgressTotalInfo(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
                }
                continue;
            }
            Set<String> errorNameSet = new HashSet<>(16);
            Date endDate = SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate"));
            // 检查标准并获取档案对应标准项({档案对应标准dto})
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, endDate, errorNameSet);
            // An empty map means no file found a standard; errorNameSet holds the names the helper
            // reported.
            if (preCalCfgDTOMap.size() == 0) {
                // 没标准，记录错误信息
                StringBuilder welfarePayerNameBuilder = new StringBuilder();
                // Joins the names with '、', e.g. A and B become "A、B".
                for (String errorName : errorNameSet) {
                    if (welfarePayerNameBuilder.length() > 0) {
                        welfarePayerNameBuilder.append('、');
                    }
                    welfarePayerNameBuilder.append(errorName);
                }
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerNameBuilder.toString(), sinsurPeriodName);
                msgHelper.addMessage(cacheUUID, errMsg);
                // 记录失败任务
                updateProgress(addSuccessCount, addFailCount);
                LOGGER.info("checkStandar fail");
                if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                    SocialInsuranceCalHelper.writeProgressTotalInfo(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
                }
                continue;
            }
            // 生成单个计算任务
            DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(welfarePayer, calTaskType
                    , hisFileList.size(), sinsurPeriod, welfareTypeIdSet, null, cacheUUID);
            // A null task leaves the payer counted as a failure, with no message added here.
            if (calTaskDy != null) {
                Long calTaskId = calTaskDy.getLong("id");
                calTaskIdList.add(calTaskId);
                calTaskToFileMap.put(calTaskId, hisFileList.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet()));
                // fileCount sums files of created tasks only, so skipped payers do not add to it.
                fileCount = fileCount + hisFileList.size();
                // 记录成功任务
                addSuccessCount++;
                addFailCount--;
            }
            // Same last-payer total write as in the skip branches, covering the case where the
            // last payer made a task.
            if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                SocialInsuranceCalHelper.writeProgressTotalInfo(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
            }
            updateProgress(addSuccessCount, addFailCount);
        }
        appCache.put("calType", "2");
        appCache.put("fileCount", fileCount);
        appCache.put("totalTaskCount", welfarePayerIdSet.size());
        appCache.put("successTaskCount", calTaskIdList.size());
        // Failures are derived rather than counted, e.g. 5 payers and 3 tasks give 2.
        appCache.put("failTaskCount", welfarePayerIdSet.size() - calTaskIdList.size());
        if (!CollectionUtils.isEmpty(calTaskIdList)) {
            appCache.put("calTaskIdList", calTaskIdList);
            for (Long calTaskId : calTaskIdList) {
                // Each task is locked under the launch operation before calculation starts.
                MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(calTaskId), "donothing_launchcal");
            }
            // 校验通过后保存计算方案
            saveScheme();
            LOGGER.info("start to cal");
            Map<String, Object> extendParams = new HashMap<>(1);
            extendParams.put("calTaskToFileMap", calTaskToFileMap);
            extendParams.put("recordId", cacheUUID);
            // The task map and recordId let the service link each task to its files and to this
            // run; a LinkedHashSet keeps the sorted task order.
            final ICalService calService = SocialInsuranceCalService.calServiceFactory(appCache.get("pageId", String.class), null, null, "2", new LinkedHashSet<>(calTaskIdList), extendParams);
            if (calService != null) {
                calService.updatePersonAndCal();
            }
        }
    }

    /**
     * Stores the period, payers and welfare types as JSON in the current user's settings under a
     * fixed key, so the last launch choice can be restored.
     */
    private void saveScheme() {
        LOGGER.info("start to save scheme");
        LaunchCalculateVo calculateVo = new LaunchCalculateVo();
        calculateVo.setPeriodId(this.sinsurPeriodId);
        Set<Long> adaptWelfarePayerIds = Sets.newHashSetWithExpectedSize(welfarePayerIdSet.size());
        // Each element is converted to Long before it is stored in the new set.
        for (Object ele : welfarePayerIdSet) {
            adaptWelfarePayerIds.add(ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfarePayers(adaptWelfarePayerIds);
        Set<Long> adaptWelfareTypeIdSet = Sets.newHashSetWithExpectedSize(welfareTypeIdSet.size());
        for (Object ele : welfareTypeIdSet) {
            adaptWelfareTypeIdSet.add(ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfareTypes(adaptWelfareTypeIdSet);
        // Uses the user id from the current request context, so this must run where that context
        // is set.
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "LaunchCalculatePluginLastSelection", SerializationUtils.toJsonString(calculateVo));
    }
    
    /**
     * Adds the deltas to the cached totals and writes them back, e.g. a cached successCount of 2
     * plus 1 stores 3; the cached values are unboxed, so a missing counter would fail.
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        int successCount = appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = appCache.get("failCount", Integer.class) + addFailCount;
        appCache.put("successCount", successCount);
        appCache.put("failCount", failCount);
    }
}
