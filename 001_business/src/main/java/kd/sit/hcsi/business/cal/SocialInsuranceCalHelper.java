/*
 * Shared logic for social insurance calculation: it loads the periods, payers, file versions and
 * standards in effect on a date, creates calculation tasks and their generation records, splits
 * pending details into cached batches and sends one message per batch, seeds progress info, and
 * resolves insurance and sum items, permission filters and related pages. The calculation methods
 * chain through their inputs and outputs. getCurrentFiles fills the history-version list that
 * getPreCalCfgDTOMap and saveTaskAndReportDeleteDetailWhenUpdate consume, and genTaskIdReportIdMap
 * supplies the report id that the save step and writeCache both stamp. writeCache returns the
 * batch keys that publishMsgByPublisher sends. State shared between steps lives in SITAppCache:
 * batch data under random UUID keys, and progress under a key built from the record id.
 */
package kd.sit.hcsi.business.cal;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin;
import kd.sit.hcsi.business.cal.detail.point.DefaultCalPersonListDisplayPlugin;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.mq.BatchSocialCalPublisher;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保计算公用方法：计算前的基础数据查询（期间、参保单位、档案、参保标准）、计算任务与生成记录的创建、
 * 计算批次缓存与消息发布、进度信息、保险项目与合计项目、权限过滤、页面参数以及提示信息的展示。
 */
public class SocialInsuranceCalHelper {

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalHelper.class);

    /**
     * 发起计算/更新人员并计算前的校验线程池
     */
    public static final ThreadPool CHECK_BEFORE_CAL_POOL = ThreadPools.newFixedThreadPool("HCSI_CheckBeforeCalPool", 4);

    /**
     * 单批次计算的档案最大数量
     */
    public static final int TOTAL_BATCH_SIZE = 2000;

    /**
     * Application id passed to every permission lookup and to the app-parameter read in this
     * class.
     */
    private static final String APP_ID = "2AXKDRPJUQ77";

    /**
     * Permission item id passed to the org, country and data-rule permission lookups below.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 中国（国家地区）
     */
    private static final long COUNTRY_ID_CHINA = 1000001L;

    /**
     * 二次批量操作标记
     */
    private static final String KEY_SECOND_DELETE_BATCH = "isSecondDeleteBatch";

    /**
     * 是否按理论参保单位计算的应用参数
     */
    private static final String PARAM_DEPEND_ON_THEORY_PAYER = "isdependonontheorypayer";

    /**
     * Format pattern for the progress cache key, filled with the record id in
     * writeProgressTotalInfo, so record id 42 gives the key CalTaskProgress_42.
     */
    private static final String KEY_CAL_TASK_PROGRESS = "CalTaskProgress_%s";

    /**
     * Columns read for both the history and the current file versions in getCurrentFiles. They
     * hold both the actual and the theoretical payer, so either grouping mode works on the same
     * rows, plus the bsed/bsled effective range.
     */
    private static final String FILE_SELECT_PROPERTIES = "id,boid,number,employee.id,person.id,person.personindexid,"
            + "person.name,person.number,welfarepayer.id,welfarepayer.name,welfarepayertheory.id,"
            + "welfarepayertheory.name,sinsurstatus,bsed,bsled";

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private SocialInsuranceCalHelper() {
    }

    // ------------------------------------ 列表选中行与二次操作标记 ------------------------------------

    /**
     * 获取列表选中行的主键
     *
     * @param selectedRows 选中行
     * @return 主键集合（按选中顺序，去重）
     */
    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection selectedRows) {
        // A null or empty selection returns a new empty list, so callers can always iterate and
        // add to the result.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        // LinkedHashSet keeps first-seen order while dropping repeated keys; rows with keys 5, 3,
        // 5 give [5, 3].
        Set<Long> ids = new LinkedHashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            // Rows without a primary key are skipped. The key is parsed through its string form,
            // so both Long and numeric String keys give the same id, while a non-numeric key makes
            // Long.valueOf throw NumberFormatException.
            Object pkValue = selectedRow.getPrimaryKeyValue();
            if (pkValue != null) {
                ids.add(Long.valueOf(String.valueOf(pkValue)));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 标记当前操作为批处理后再次调起的操作
     *
     * @param option 操作参数
     */
    public static void setSecondDeleteBatch(OperateOption option) {
        // Stored as the text "true" because operate-option variables are strings;
        // isSecondDeleteBatch parses it back.
        option.setVariableValue(KEY_SECOND_DELETE_BATCH, Boolean.TRUE.toString());
    }

    /**
     * 是否为批处理后再次调起的操作
     *
     * @param option 操作参数
     * @param opKeys 支持二次调起的操作
     * @param opKey  当前操作
     * @return true：二次调起
     */
    public static boolean isSecondDeleteBatch(OperateOption option, Collection<String> opKeys, String opKey) {
        // The flag only counts for operations listed in opKeys. For any other operation, or a null
        // option or list, the answer is false whatever is stored.
        if (option == null || opKeys == null || !opKeys.contains(opKey)) {
            return false;
        }
        // A missing variable defaults to "false", and Boolean.parseBoolean treats any value other
        // than a case-insensitive "true" as false.
        return Boolean.parseBoolean(option.getVariableValue(KEY_SECOND_DELETE_BATCH, Boolean.FALSE.toString()));
    }

    /**
     * 清除二次调起标记
     *
     * @param formOperate 操作
     * @param opKeys      支持二次调起的操作
     */
    public static void removeSecondDeleteBatchKey(FormOperate formOperate, Collection<String> opKeys) {
        // Operations outside opKeys keep their option variables untouched.
        if (formOperate == null || opKeys == null || !opKeys.contains(formOperate.getOperateKey())) {
            return;
        }
        // Writes "false" rather than removing the variable; isSecondDeleteBatch reads that the
        // same as an absent flag.
        formOperate.getOption().setVariableValue(KEY_SECOND_DELETE_BATCH, Boolean.FALSE.toString());
    }

    // ------------------------------------ 权限过滤 ------------------------------------

    /**
     * 参保单位F7过滤：仅显示有权限、已审核可用的参保单位
     *
     * @param showParameter F7参数
     * @param entityNumber  权限校验的实体
     */
    public static void setWelfarePayerF7Filter(ListShowParameter showParameter, String entityNumber) {
        // Appends to the list's existing filters instead of replacing them, so filters set earlier
        // on the F7 still apply.
        showParameter.getListFilterParameter().getQFilters().add(welfarePayerDataAuthFilter(entityNumber));
    }

    /**
     * 参保单位的数据权限过滤条件（有权限的组织与国家地区，已审核可用）
     *
     * @param entityNumber 权限校验的实体
     * @return 作用于 sitbs_welfarepayer 的过滤条件
     */
    public static QFilter welfarePayerDataAuthFilter(String entityNumber) {
        // Base condition is enabled and audited (status C) payers; this is all a super user gets.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        if (SITPermissionServiceHelper.isSuperUser()) {
            return filter;
        }
        // Org permission for the given entity. When the result is null or grants all orgs, no org
        // condition is added.
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", APP_ID, entityNumber, PERM_ITEM_VIEW);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            // A null permitted-org list becomes an empty IN list, which matches no payer instead
            // of dropping the org condition.
            filter.and("org", "in", hasPermOrgs == null ? new ArrayList<Long>(0) : hasPermOrgs);
        }
        // Country restriction comes from the payer entity's permission, not from the entity passed
        // in.
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(APP_ID, "sitbs_welfarepayer", PERM_ITEM_VIEW);
        // 没有国家地区限制时不再过滤
        if (countryIds != null) {
            filter.and("country", "in", countryIds);
        }
        return filter;
    }

    /**
     * 获取数据规则权限过滤器
     *
     * @param entityNumber 实体标识
     * @param recordType   查询权限类型：1 社保档案，2 申报，4 社保明细
     * @return 过滤条件；无需权限控制时为恒真条件，无权限时为恒假条件
     */
    public static QFilter getAuthorizedDataRuleQFilterOf(String entityNumber, String recordType) {
        // Starts from an always-true 1=1 condition so each data rule can be ANDed onto it.
        QFilter authorizedDataRuleQFilter = new QFilter("1", "=", 1);
        // Data rules apply only to the three listed entities, and only for record types 1, 2 and
        // 4. For example, hcsi_calperson with type 3 returns the bare 1=1 filter.
        final boolean needFilter = ("hcsi_calperson".equals(entityNumber) || "hcsi_sinsurfile".equals(entityNumber)
                || "hcsi_dclperson".equals(entityNumber))
                && ("1".equals(recordType) || "2".equals(recordType) || "4".equals(recordType));
        if (!needFilter) {
            return authorizedDataRuleQFilter;
        }
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(APP_ID,
                entityNumber, PERM_ITEM_VIEW);
        // A null rule list means no access, and 1!=1 matches nothing. An empty list instead leaves
        // the 1=1 filter, so all rows pass.
        if (authorizedDataRuleQFilters == null) {
            return new QFilter("1", "!=", 1);
        }
        for (QFilter filter : authorizedDataRuleQFilters) {
            authorizedDataRuleQFilter.and(filter);
        }
        return authorizedDataRuleQFilter;
    }

    /**
     * 社保明细的数据规则过滤条件
     *
     * @param entityNumber 实体标识，为空时为社保明细 hcsi_calperson
     * @return 过滤条件
     */
    public static QFilter getDataRuleQFilter(String entityNumber) {
        // An empty or null entity falls back to hcsi_calperson. Record type 4 is fixed, so the
        // rules are applied whenever the entity is one of the three supported ones.
        String entity = SITStringUtils.isEmpty(entityNumber) ? "hcsi_calperson" : entityNumber;
        return getAuthorizedDataRuleQFilterOf(entity, "4");
    }

    // ------------------------------------ 某一日期有效的基础数据 ------------------------------------

    /**
     * 去掉时间部分，得到当天零点
     *
     * @param date 日期
     * @return 当天零点；入参为空时返回空
     */
    public static Date getDayDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM default time zone, so the result is local midnight of
        // that day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 查询已审核可用的社保期间
     *
     * @param periodIds 期间id
     * @return 期间id与期间
     */
    public static Map<Long, DynamicObject> getValidPeriodMap(Set<Long> periodIds) {
        // An empty or null id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(periodIds)) {
            return new HashMap<>(0);
        }
        // Periods that are disabled or not audited are simply missing from the result, so callers
        // find invalid periods by a missing key.
        QFilter filter = new QFilter("id", "in", periodIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObject[] periods = new HRBaseServiceHelper("sitbs_sinsurperiod").loadDynamicObjectArray(filter.toArray());
        // Keyed by id, so each requested valid period appears exactly once.
        Map<Long, DynamicObject> periodMap = new HashMap<>(periodIds.size());
        for (DynamicObject period : periods) {
            periodMap.put(period.getLong("id"), period);
        }
        return periodMap;
    }

    /**
     * 查询参保单位
     *
     * @param welfarePayerIds 参保单位id
     * @return 参保单位
     */
    public static DynamicObject[] getWelfarePayers(Set<Long> welfarePayerIds) {
        // No ids means no query and an empty array.
        if (CollectionUtils.isEmpty(welfarePayerIds)) {
            return new DynamicObject[0];
        }
        // Raw rows with only id, number, name and org id; this covers what checkAndCreateTask
        // reads from a payer (id, name, org.id).
        return new HRBaseServiceHelper("sitbs_welfarepayer").queryOriginalArray("id,number,name,org.id",
                new QFilter[] {new QFilter("id", "in", welfarePayerIds)});
    }

    /**
     * 参保单位在某日有效的参保标准对应关系版本（sitbs_coanddimref）
     *
     * @param welfarePayerIds 参保单位id
     * @param date            日期
     * @return 对应关系版本（含 welfarepayer、mulsinsurstd）
     */
    public static DynamicObject[] getCompanyRefStdDy(Collection<Long> welfarePayerIds, Date date) {
        // A null date or no payers returns an empty array without querying.
        if (CollectionUtils.isEmpty(welfarePayerIds) || date == null) {
            return new DynamicObject[0];
        }
        // Adds the effective-version window, so a payer with no relation version covering the date
        // contributes no row.
        QFilter filter = new QFilter("welfarepayer", "in", welfarePayerIds);
        filter.and(getEffectVersionFilter(date));
        return new HRBaseServiceHelper("sitbs_coanddimref").loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 参保标准在某日有效的版本（sitbs_sinsurstd）
     *
     * @param stdBoIds 参保标准boid
     * @param date     日期
     * @return 参保标准版本
     */
    public static DynamicObject[] getStdVDys(Collection<Long> stdBoIds, Date date) {
        if (CollectionUtils.isEmpty(stdBoIds) || date == null) {
            return new DynamicObject[0];
        }
        // Filters on boid, which groups all versions of one standard; the window then picks the
        // versions valid on the date.
        QFilter filter = new QFilter("boid", "in", stdBoIds);
        filter.and(getEffectVersionFilter(date));
        return new HRBaseServiceHelper("sitbs_sinsurstd").queryOriginalArray("id,boid,number,name,bsed,bsled",
                filter.toArray());
    }

    /**
     * 历史版本在某日生效的过滤条件：非当前版本、生效的数据状态、bsed <= date <= bsled
     */
    private static QFilter getEffectVersionFilter(Date date) {
        // Only non-current version rows are matched. Both range ends are inclusive, so a version
        // whose bsed or bsled equals the date still matches.
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        // Data status must be one of the effect statuses defined by SITBaseConstants.
        filter.and("datastatus", "in", SITBaseConstants.getEffectStatus());
        filter.and("bsed", "<=", date);
        filter.and("bsled", ">=", date);
        return filter;
    }

    /**
     * 是否按理论参保单位归集社保档案（应用参数）
     *
     * @return true：按理论参保单位
     */
    public static boolean isDependonOnTheoryPayer() {
        // Read for the org of the current request. The value goes through its string form, so a
        // Boolean true or the text "true" enables it, and a null or missing value means false.
        Object value = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(),
                PARAM_DEPEND_ON_THEORY_PAYER);
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 获取参保单位在截止日期有效的社保档案
     *
     * @param endDate         截止日期（期间结束日）
     * @param welfarePayerIds 参保单位id（按理论参保单位计算时为理论参保单位）
     * @param hisFileList     输出：截止日期有效的档案版本
     * @param calType         计算类型：1 正式算薪，2 发起计算，3 续接重算，4 更新人员并计算
     * @return 有效档案对应的当前版本档案
     */
    public static DynamicObject[] getCurrentFiles(Date endDate, Collection<Long> welfarePayerIds,
                                                  List<DynamicObject> hisFileList, String calType) {
        // A null end date or no payers returns an empty array and leaves hisFileList unchanged.
        if (endDate == null || CollectionUtils.isEmpty(welfarePayerIds)) {
            return new DynamicObject[0];
        }
        // The app parameter decides which payer field files are matched on: the theoretical payer
        // when enabled, the actual payer otherwise.
        final String welfarePayerKey = isDependonOnTheoryPayer() ? "welfarepayertheory" : "welfarepayer";
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter hisFilter = new QFilter(welfarePayerKey, "in", welfarePayerIds);
        hisFilter.and(getEffectVersionFilter(endDate));
        // History versions effective on the end date, sorted by number so the output order is
        // stable.
        DynamicObject[] hisFiles = fileHelper.queryOriginalArray(FILE_SELECT_PROPERTIES, hisFilter.toArray(), "number asc");
        LOGGER.info("SocialInsuranceCalHelper.getCurrentFiles: calType is {}, history file size is {}", calType, hisFiles.length);
        // No effective versions means no second query and nothing added to hisFileList.
        if (hisFiles.length == 0) {
            return new DynamicObject[0];
        }
        // hisFileList is an output parameter and must be mutable. It is appended to, not cleared,
        // so repeated calls accumulate versions.
        hisFileList.addAll(Arrays.asList(hisFiles));
        // Each version's boid is used as the id of the current-version row; filtering id IN boids
        // with iscurrentversion true returns the current version of every file found.
        Set<Long> fileBoIds = Arrays.stream(hisFiles).map(hisFile -> hisFile.getLong("boid")).collect(Collectors.toSet());
        QFilter currentFilter = new QFilter("id", "in", fileBoIds);
        currentFilter.and("iscurrentversion", "=", Boolean.TRUE);
        return fileHelper.queryOriginalArray(FILE_SELECT_PROPERTIES, currentFilter.toArray(), "number asc");
    }

    /**
     * 已审核可用的中国险种
     *
     * @return 险种id（按编码排序）
     */
    public static List<Long> getAllChineseWelfareTypeIdList() {
        // A null id filter makes the query return every enabled, audited welfare type of the China
        // country id.
        return queryChineseWelfareTypeIds(null);
    }

    /**
     * 从给定险种中筛选出已审核可用的中国险种
     *
     * @param welfareTypeIds 险种id
     * @return 有效的险种id；入参为空时返回空集合
     */
    public static Collection<Long> getChineseWelfareTypeIdList(Collection<Long> welfareTypeIds) {
        // An empty or null input returns an empty list rather than falling through to the
        // unfiltered query of all types.
        if (CollectionUtils.isEmpty(welfareTypeIds)) {
            return new ArrayList<>(0);
        }
        return queryChineseWelfareTypeIds(new QFilter("id", "in", welfareTypeIds));
    }

    private static List<Long> queryChineseWelfareTypeIds(QFilter idFilter) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // The country filter compares against the fixed China country id constant.
        filter.and("country.id", "=", COUNTRY_ID_CHINA);
        if (idFilter != null) {
            filter.and(idFilter);
        }
        DynamicObjectCollection welfareTypes = new HRBaseServiceHelper("sitbs_welfaretype")
                .queryOriginalCollection("id", filter.toArray(), "number asc");
        // Ids come back in welfare type number order because the query sorts by number.
        return welfareTypes.stream().map(welfareType -> welfareType.getLong("id")).collect(Collectors.toList());
    }

    // ------------------------------------ 计算流程 ------------------------------------

    /**
     * 证书（许可）校验，供页面发起的计算使用
     *
     * @param files     当前版本档案
     * @param resultMap 输出：校验提示信息（showMessageType、infoType、messageList）
     * @return true：校验不通过，计算终止
     */
    public static boolean checkCertInvalidForView(DynamicObject[] files, Map<String, Object> resultMap) {
        // No files means nothing to check, so false lets the calculation continue.
        if (files == null || files.length == 0) {
            return false;
        }
        SocialCalCertService certService = new SocialCalCertService();
        // checkCert returns true when the certificate covers the files; the result is negated so
        // that true here means stop.
        boolean isCertInvalid = !certService.checkCert(files, "hcsi_sinsurtask");
        // Any messages produced by the certificate service are copied into resultMap, even when
        // the check passes, so the caller can show them.
        Map<String, Object> certResult = certService.getResultMsg();
        if (certResult != null && !certResult.isEmpty()) {
            resultMap.putAll(certResult);
        }
        return isCertInvalid;
    }

    /**
     * 获取档案在期间结束日可用的参保标准：档案当日的参保标准须在其实际参保单位当日关联的参保标准内，且当日有生效版本。
     *
     * @param hisFileList  档案版本
     * @param endDate      期间结束日
     * @param errorNameSet 输出：没有可用参保标准的实际参保单位名称
     * @return 档案版本id与计算配置
     */
    public static Map<Long, PreCalCfgDTO> getPreCalCfgDTOMap(List<DynamicObject> hisFileList, Date endDate,
                                                             Set<String> errorNameSet) {
        // LinkedHashMap keeps the order of hisFileList in the result.
        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = new LinkedHashMap<>(16);
        // An empty or null list, or a null end date, returns an empty map and leaves errorNameSet
        // untouched.
        if (CollectionUtils.isEmpty(hisFileList) || endDate == null) {
            return preCalCfgDTOMap;
        }
        // 实际参保单位当日关联的参保标准
        Set<Long> welfarePayerIds = hisFileList.stream().map(file -> file.getLong("welfarepayer.id")).collect(Collectors.toSet());
        // Per actual payer, the set of standard boids its relation versions link to on the end
        // date; several relation versions for one payer merge into one set.
        Map<Long, Set<Long>> payerStdBoIdsMap = new HashMap<>(welfarePayerIds.size());
        for (DynamicObject refDy : getCompanyRefStdDy(welfarePayerIds, endDate)) {
            Set<Long> stdBoIds = payerStdBoIdsMap.computeIfAbsent(refDy.getLong("welfarepayer.id"), key -> new HashSet<>(16));
            for (DynamicObject stdRow : refDy.getDynamicObjectCollection("mulsinsurstd")) {
                stdBoIds.add(getBaseDataId(stdRow));
            }
        }
        // 档案当日的参保标准
        Set<Long> fileBoIds = hisFileList.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());
        // Standard assignment rows for the files, valid on the end date, matched by the file's
        // boid.
        QFilter fileStdFilter = new QFilter("sinsurfile", "in", fileBoIds);
        fileStdFilter.and(getEffectVersionFilter(endDate));
        DynamicObjectCollection fileStds = new HRBaseServiceHelper("hcsi_sinsurfilestd")
                .queryOriginalCollection("sinsurfile.id,sinsurstd.id", fileStdFilter.toArray());
        // If a file had several assignment rows valid on the date, the later row overwrites the
        // earlier one here, so one standard is kept per file.
        Map<Long, Long> fileStdBoIdMap = new HashMap<>(fileStds.size());
        for (DynamicObject fileStd : fileStds) {
            fileStdBoIdMap.put(fileStd.getLong("sinsurfile.id"), fileStd.getLong("sinsurstd.id"));
        }
        // 参保标准当日的版本及其险种
        Map<Long, DynamicObject> stdBoIdVersionMap = new HashMap<>(16);
        Set<Long> stdBoIds = new HashSet<>(fileStdBoIdMap.values());
        for (DynamicObject stdV : getStdVDys(stdBoIds, endDate)) {
            // putIfAbsent keeps the first version returned for a boid when more than one covers
            // the date.
            stdBoIdVersionMap.putIfAbsent(stdV.getLong("boid"), stdV);
        }
        // Welfare types covered by each chosen standard version, keyed by version id.
        Map<Long, Set<Long>> stdVIdInsurTypesMap = getStdInsurTypeMap(stdBoIdVersionMap.values().stream()
                .map(stdV -> stdV.getLong("id")).collect(Collectors.toSet()));

        // Each file is checked in list order; a rejected file adds its actual payer's name to
        // errorNameSet, and the set removes repeated names.
        for (DynamicObject hisFile : hisFileList) {
            Long stdBoId = fileStdBoIdMap.get(hisFile.getLong("boid"));
            Set<Long> payerStdBoIds = payerStdBoIdsMap.get(hisFile.getLong("welfarepayer.id"));
            DynamicObject stdV = stdBoId == null ? null : stdBoIdVersionMap.get(stdBoId);
            // A file fails when it has no standard on the date, that standard has no version on
            // the date, or its actual payer isn't linked to the standard. For example, a file with
            // standard boid 7 and payer links {5, 6} fails.
            if (stdV == null || payerStdBoIds == null || !payerStdBoIds.contains(stdBoId)) {
                errorNameSet.add(hisFile.getString("welfarepayer.name"));
                continue;
            }
            // One DTO holds the standard boid and the version id, and it is shared by every
            // welfare type the version covers. Version 30 covering types 1 and 2 maps both keys to
            // the same DTO with id = boid and vid 30.
            InsuredStandardDTO insuredStandardDTO = new InsuredStandardDTO();
            insuredStandardDTO.setId(stdBoId);
            insuredStandardDTO.setVid(stdV.getLong("id"));
            Map<Long, InsuredStandardDTO> insuredStandardMap = new LinkedHashMap<>(8);
            for (Long insurTypeId : stdVIdInsurTypesMap.getOrDefault(stdV.getLong("id"), Collections.emptySet())) {
                insuredStandardMap.put(insurTypeId, insuredStandardDTO);
            }
            // A version without any welfare type entry is treated like a missing standard.
            if (insuredStandardMap.isEmpty()) {
                errorNameSet.add(hisFile.getString("welfarepayer.name"));
                continue;
            }
            PreCalCfgDTO preCalCfgDTO = new PreCalCfgDTO();
            preCalCfgDTO.setSinsurFileVId(hisFile.getLong("id"));
            preCalCfgDTO.setInsuredStandardMap(insuredStandardMap);
            // 档案参数配置：模块内没有档案与参数配置的对应关系，此处不填
            preCalCfgDTO.setInsuredParamConfigMap(new HashMap<Long, InsuredParamConfigDTO>(0));
            // Keyed by file version id, the same key writeCache uses through getSinsurFileVId.
            preCalCfgDTOMap.put(hisFile.getLong("id"), preCalCfgDTO);
        }
        return preCalCfgDTOMap;
    }

    private static Map<Long, Set<Long>> getStdInsurTypeMap(Set<Long> stdVIds) {
        Map<Long, Set<Long>> stdVIdInsurTypesMap = new HashMap<>(stdVIds.size());
        // An empty set skips the query, so no IN clause with zero values is built.
        if (stdVIds.isEmpty()) {
            return stdVIdInsurTypesMap;
        }
        // One row per standard entry, sorted by entry sequence, so each version's type set keeps
        // entry order.
        DynamicObjectCollection rows = new HRBaseServiceHelper("sitbs_sinsurstd").queryOriginalCollection(
                "id,stdentryentity.insurtype.id", new QFilter[] {new QFilter("id", "in", stdVIds)}, "stdentryentity.seq asc");
        for (DynamicObject row : rows) {
            long insurTypeId = row.getLong("stdentryentity.insurtype.id");
            // Entries without a welfare type read as 0 and are skipped; a version with none gets
            // no key at all.
            if (insurTypeId != 0L) {
                stdVIdInsurTypesMap.computeIfAbsent(row.getLong("id"), key -> new LinkedHashSet<>(8)).add(insurTypeId);
            }
        }
        return stdVIdInsurTypesMap;
    }

    /**
     * 检查并生成社保计算任务：同一期间、参保单位下已有包含相同险种的任务时不生成，并记录提示
     *
     * @param welfarePayer     参保单位
     * @param calTaskType      计算任务实体类型
     * @param fileCount        档案数
     * @param period           社保期间
     * @param welfareTypeIdSet 险种
     * @param apiResult        接口调用的处理结果，页面发起时为空
     * @param cacheUUID        页面发起的缓存标识，接口调用时为空
     * @return 生成的计算任务，未生成时为空
     */
    public static DynamicObject checkAndCreateTask(DynamicObject welfarePayer, DynamicObjectType calTaskType, int fileCount,
                                                   DynamicObject period, Set<Long> welfareTypeIdSet, ApiResult apiResult,
                                                   String cacheUUID) {
        long welfarePayerId = welfarePayer.getLong("id");
        long periodId = period.getLong("id");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter existFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        existFilter.and("sinsurperiod", "=", periodId);
        // Every existing task for the same payer and period is loaded to detect overlapping
        // welfare types.
        DynamicObject[] existTasks = taskHelper.loadDynamicObjectArray(existFilter.toArray());
        Set<Long> repeatWelfareTypeIds = new LinkedHashSet<>(8);
        for (DynamicObject existTask : existTasks) {
            // Welfare type ids of the existing task, read from its multi-select rows.
            Set<Long> existTypeIds = existTask.getDynamicObjectCollection("welfaretype").stream()
                    .map(SocialInsuranceCalHelper::getBaseDataId).collect(Collectors.toSet());
            // 未指定险种的任务包含全部险种
            if (existTypeIds.isEmpty() || CollectionUtils.isEmpty(welfareTypeIdSet)) {
                // When either side is unrestricted, the overlap is the other side's types. An
                // unrestricted request counts all of the existing task's types, and an
                // unrestricted existing task counts all requested types.
                repeatWelfareTypeIds.addAll(CollectionUtils.isEmpty(welfareTypeIdSet) ? existTypeIds : welfareTypeIdSet);
            } else {
                // Otherwise the overlap is the intersection; existing {1, 2} and requested {2, 3}
                // records 2. retainAll changes only this local set.
                existTypeIds.retainAll(welfareTypeIdSet);
                repeatWelfareTypeIds.addAll(existTypeIds);
            }
        }
        // Creation is refused when any existing task shares a type, or when the request is
        // unrestricted and any task exists. Existing {1} with requested {2} passes.
        if (existTasks.length > 0 && (!repeatWelfareTypeIds.isEmpty()
                || CollectionUtils.isEmpty(welfareTypeIdSet))) {
            // With no repeated ids, for example two unrestricted tasks, the type list in the
            // message is an empty string.
            String typeNames = getWelfareTypeNames(repeatWelfareTypeIds);
            String errMsg = CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(
                    period.getString("name"), welfarePayer.getString("name"), typeNames);
            recordTaskMessage(errMsg, CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED, apiResult,
                    cacheUUID, periodId, welfarePayerId);
            return null;
        }

        // The task is built from the caller's entity type and saved only after both checks pass,
        // so a refused request writes nothing.
        DynamicObject taskDy = (DynamicObject) calTaskType.createInstance();
        taskDy.set("sinsurperiod", periodId);
        taskDy.set("welfarepayer", welfarePayerId);
        long orgId = welfarePayer.getLong("org.id");
        // Org is set only when the payer has one; the code rule then gets a null org.
        if (orgId != 0L) {
            taskDy.set("org", orgId);
        }
        try {
            // The number is generated after org is set because the code rule receives the whole
            // object.
            taskDy.set("number", CodeRuleHelper.getNumber(taskDy, orgId == 0L ? null : String.valueOf(orgId)));
        } catch (Exception exception) {
            LOGGER.error("SocialInsuranceCalHelper.checkAndCreateTask", exception);
            // Errors the code rule helper can't describe are rethrown to the caller. Recognised
            // code rule errors become a task message, and no task is created.
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo == null) {
                throw exception;
            }
            recordTaskMessage(codeRuleInfo, CalApiResultErrInfoEnum.CODE_RULE_GEN_ERROR, apiResult, cacheUUID,
                    periodId, welfarePayerId);
            return null;
        }
        // A new task starts with status codes "0" and a push count of 0. personcount is the
        // caller's file count and is recomputed by saveTaskAndReportDeleteDetailWhenUpdate.
        taskDy.set("personcount", fileCount);
        taskDy.set("taskstatus", "0");
        taskDy.set("calstatus", "0");
        taskDy.set("pushstatus", "0");
        taskDy.set("pushcount", 0);
        // An unrestricted request leaves welfaretype empty, which the overlap check above reads as
        // all types.
        if (!CollectionUtils.isEmpty(welfareTypeIdSet)) {
            SITBaseDataHelper.setMulBaseDataFieldValue(taskDy, "welfaretype", new ArrayList<>(welfareTypeIdSet));
        }
        taskHelper.saveOne(taskDy);
        return taskDy;
    }

    private static void recordTaskMessage(String errMsg, CalApiResultErrInfoEnum errInfoEnum, ApiResult apiResult,
                                          String cacheUUID, Long periodId, Long welfarePayerId) {
        // A page launch (cacheUUID set) and an API call (apiResult set) each get the message.
        // Both, one or neither may be present.
        if (SITStringUtils.isNotEmpty(cacheUUID)) {
            new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, errMsg);
        }
        if (apiResult != null) {
            SocialInsuranceCalFilterHelper.setApiResult(apiResult, errMsg, errInfoEnum, "error", periodId, welfarePayerId);
        }
    }

    /**
     * An empty input returns an empty string without querying.
     */
    private static String getWelfareTypeNames(Collection<Long> welfareTypeIds) {
        if (CollectionUtils.isEmpty(welfareTypeIds)) {
            return "";
        }
        DynamicObjectCollection welfareTypes = new HRBaseServiceHelper("sitbs_welfaretype").queryOriginalCollection(
                "id,name", new QFilter("id", "in", welfareTypeIds).toArray(), "number asc");
        // Names are joined with the Chinese enumeration comma in type number order, so two types
        // named A and B give "A、B".
        return welfareTypes.stream().map(welfareType -> welfareType.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * 为每个计算任务分配本次计算的生成记录（报告）id
     *
     * @param taskList 计算任务
     * @return 任务id与生成记录id
     */
    public static Map<Long, Long> genTaskIdReportIdMap(List<DynamicObject> taskList) {
        Map<Long, Long> taskIdReportIdMap = new LinkedHashMap<>(taskList.size());
        // An empty list returns before asking the database for zero ids.
        if (taskList.isEmpty()) {
            return taskIdReportIdMap;
        }
        // One block of ids is reserved on the record table, and index i goes to task i. A two-task
        // list yields {task0: ids[0], task1: ids[1]}.
        long[] reportIds = DB.genLongIds("t_hcsi_sinsurgenrecord", taskList.size());
        for (int index = 0; index < taskList.size(); index++) {
            taskIdReportIdMap.put(taskList.get(index).getLong("id"), reportIds[index]);
        }
        return taskIdReportIdMap;
    }

    /**
     * 更新计算任务、生成本次的生成记录；更新计算时先删除任务下未审核的社保明细（已审核的档案不再计算）。
     *
     * @param taskDy      计算任务
     * @param reportId    生成记录id
     * @param hisFileList 参与计算的档案版本
     * @param calType     计算类型
     * @return 档案版本id与待计算明细；档案为空时为空map，档案列表为空指针时返回空
     */
    public static Map<Long, CalSocialDetailDTO> saveTaskAndReportDeleteDetailWhenUpdate(DynamicObject taskDy, long reportId,
                                                                                          List<DynamicObject> hisFileList,
                                                                                          String calType) {
        // A null list returns null. An empty list still refreshes the task's person count and
        // returns an empty map.
        if (hisFileList == null) {
            return null;
        }
        long taskId = taskDy.getLong("id");
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // Details of audited status "2" are read before any deletion, and the deletion below also
        // leaves status "2" rows alone.
        QFilter taskFilter = new QFilter("sinsurtask", "=", taskId);
        // 已审核的社保明细保留，其档案不再参与计算
        DynamicObjectCollection auditedPersons = calPersonHelper.queryOriginalCollection("sinsurfilev.boid",
                new QFilter[] {taskFilter, new QFilter("calstatus", "=", "2")});
        // Boids of files whose detail under this task is already audited.
        Set<Long> auditedFileBoIds = auditedPersons.stream().map(person -> person.getLong("sinsurfilev.boid"))
                .collect(Collectors.toSet());
        // Unaudited details are deleted for every calType except "1" and "2"; for those two,
        // existing unaudited details remain.
        if (!"1".equals(calType) && !"2".equals(calType)) {
            calPersonHelper.deleteByFilter(new QFilter[] {new QFilter("sinsurtask", "=", taskId),
                new QFilter("calstatus", "!=", "2")});
        }

        Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap = new LinkedHashMap<>(hisFileList.size());
        for (DynamicObject hisFile : hisFileList) {
            long fileBoId = hisFile.getLong("boid");
            // Files with an audited detail are skipped. The match is by boid, so an audited detail
            // from any version of the file blocks it.
            if (auditedFileBoIds.contains(fileBoId)) {
                continue;
            }
            CalSocialDetailDTO detailDTO = new CalSocialDetailDTO();
            detailDTO.setSinsurTaskId(taskId);
            detailDTO.setReportId(reportId);
            detailDTO.setSinsurFileId(fileBoId);
            detailDTO.setSinsurFileVId(hisFile.getLong("id"));
            // Keyed by file version id, in hisFileList order.
            fileIdAndDetailDtoMap.put(hisFile.getLong("id"), detailDTO);
        }

        // Person count is the audited details kept plus the files queued now; 3 audited and 10
        // queued gives 13.
        taskDy.set("personcount", auditedFileBoIds.size() + fileIdAndDetailDtoMap.size());
        new HRBaseServiceHelper("hcsi_sinsurtask").saveOne(taskDy);

        // No record is written when nothing is queued, so the pre-allocated reportId then stays
        // unused.
        if (!fileIdAndDetailDtoMap.isEmpty()) {
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
            DynamicObject recordDy = recordHelper.generateEmptyDynamicObject();
            // The record takes the pre-allocated reportId as its primary key, so it matches the
            // reportId stamped on each detail DTO.
            recordDy.set("id", reportId);
            recordDy.set("sinsurtask", taskId);
            // Starts with gen status "0", the current time, total = files queued and no failures.
            recordDy.set("genstatus", "0");
            recordDy.set("starttime", new Date());
            recordDy.set("totalcount", fileIdAndDetailDtoMap.size());
            recordDy.set("failcount", 0);
            recordHelper.saveOne(recordDy);
        }
        return fileIdAndDetailDtoMap;
    }

    /**
     * 待计算明细按批写入缓存
     *
     * @param iSitAppCache          本次计算的缓存
     * @param fileIdAndDetailDtoMap 档案版本id与待计算明细
     * @param preCalCfgDTOs         档案的计算配置
     * @param taskDy                计算任务
     * @param reportId              生成记录id
     * @param fileToWelfarePayerMap 档案与实际参保单位
     * @return 批次id
     */
    public static List<String> writeCache(ISITAppCache iSitAppCache, Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap,
                                          Collection<PreCalCfgDTO> preCalCfgDTOs, DynamicObject taskDy, long reportId,
                                          Map<Long, Long> fileToWelfarePayerMap) {
        // Configurations are indexed by file version id. A null collection leaves every batch
        // without configuration.
        Map<Long, PreCalCfgDTO> fileVIdCfgMap = new HashMap<>(16);
        if (preCalCfgDTOs != null) {
            for (PreCalCfgDTO preCalCfgDTO : preCalCfgDTOs) {
                fileVIdCfgMap.put(preCalCfgDTO.getSinsurFileVId(), preCalCfgDTO);
            }
        }
        List<Long> fileVIds = new ArrayList<>(fileIdAndDetailDtoMap.keySet());
        // Version ids are chunked in map order with TOTAL_BATCH_SIZE per batch.
        List<List<Long>> batches = SITListUtil.split(fileVIds, TOTAL_BATCH_SIZE);
        List<String> batchIds = new ArrayList<>(batches.size());
        for (List<Long> batchFileVIds : batches) {
            // Each batch is stored under a fresh random UUID. The returned keys are what
            // publishMsgByPublisher sends and the only way to find the batch again.
            String batchId = UUID.randomUUID().toString();
            Map<Long, CalSocialDetailDTO> detailMap = new LinkedHashMap<>(batchFileVIds.size());
            Map<Long, PreCalCfgDTO> cfgMap = new HashMap<>(batchFileVIds.size());
            Map<Long, Long> payerMap = new HashMap<>(batchFileVIds.size());
            for (Long fileVId : batchFileVIds) {
                CalSocialDetailDTO detailDTO = fileIdAndDetailDtoMap.get(fileVId);
                detailMap.put(fileVId, detailDTO);
                // Versions without a configuration are left out of cfgMap rather than stored with
                // a null value.
                PreCalCfgDTO preCalCfgDTO = fileVIdCfgMap.get(fileVId);
                if (preCalCfgDTO != null) {
                    cfgMap.put(fileVId, preCalCfgDTO);
                }
                // The payer map is keyed by file boid (getSinsurFileId), while details and
                // configurations are keyed by version id.
                Long payerId = fileToWelfarePayerMap.get(detailDTO.getSinsurFileId());
                if (payerId != null) {
                    payerMap.put(detailDTO.getSinsurFileId(), payerId);
                }
            }
            // Every batch repeats the task, report, period and payer ids, so each batch carries
            // its own context.
            Map<String, Object> batchData = new HashMap<>(8);
            batchData.put("taskId", taskDy.getLong("id"));
            batchData.put("reportId", reportId);
            batchData.put("periodId", taskDy.getLong("sinsurperiod.id"));
            batchData.put("welfarePayerId", taskDy.getLong("welfarepayer.id"));
            batchData.put("details", detailMap);
            batchData.put("preCalCfgs", cfgMap);
            batchData.put("fileToWelfarePayer", payerMap);
            iSitAppCache.put(batchId, batchData);
            batchIds.add(batchId);
        }
        return batchIds;
    }

    /**
     * 逐批发布计算消息
     *
     * @param recordId    本次计算的记录id（缓存键）
     * @param batchStrIds 批次id
     */
    public static void publishMsgByPublisher(String recordId, List<String> batchStrIds) {
        // The try wraps the whole loop: a failure on one batch stops the remaining batches and is
        // only logged, never thrown.
        try {
            for (String batchStrId : batchStrIds) {
                // Each message carries only the record id and one batch id.
                Map<String, Object> param = new HashMap<>(2);
                param.put("recordId", recordId);
                param.put("batchId", batchStrId);
                BatchSocialCalPublisher.publishBatchCalMsg(param);
            }
        } catch (Exception ex) {
            LOGGER.error(MessageFormat.format("SocialInsuranceCalHelper.publishMsgByPublisher: recordId is {0}, error info is ",
                    recordId), ex);
        }
    }

    /**
     * 写入计算进度总数（进度页面按 "CalTaskProgress_"+recordId 读取），有页面时创建悬浮的后台任务
     *
     * @param pageId    发起页面id
     * @param recordId  本次计算的记录id
     * @param fileCount 待计算档案总数
     * @param opKey     操作
     * @param taskCount 计算任务数
     */
    public static void writeProgressTotalInfo(String pageId, String recordId, int fileCount, String opKey, int taskCount) {
        // Progress lives in the cache named by the record id, starting at 0 success, 0 fail,
        // status 1 and the current time.
        ISITAppCache appCache = SITAppCache.get(recordId);
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(taskCount);
        progressInfo.setTotal(fileCount);
        progressInfo.setSuccess(0);
        progressInfo.setFail(0);
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());
        // With a null page id, no floating background task is created and no floatingTaskId is
        // cached.
        if (pageId != null) {
            // The title is chosen by operation: "donothing_updatecal" gets the update-person
            // title, any other key the launch title.
            String title = "donothing_updatecal".equals(opKey) ? HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo()
                    : HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo();
            Map<String, Object> params = new HashMap<>(4);
            params.put("recordId", recordId);
            params.put("opKey", opKey);
            // A failure creating the background task is logged, and the opKey and progress writes
            // below still happen.
            try {
                String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_caltasklist",
                        title, true, pageId, params);
                appCache.put("floatingTaskId", floatingTaskId);
            } catch (Exception exception) {
                LOGGER.error("SocialInsuranceCalHelper.writeProgressTotalInfo, error info is: ", exception);
            }
        }
        appCache.put("opKey", opKey);
        // Locale.ROOT keeps the key format independent of the server locale.
        appCache.put(String.format(Locale.ROOT, KEY_CAL_TASK_PROGRESS, recordId), progressInfo);
    }

    /**
     * 按社保明细的审核状态回写计算任务的计算状态与人数：无明细或全部未审核为 0，全部已审核为 2，部分审核为 1。
     *
     * @param taskIds 计算任务id
     */
    public static void updateSinsurTaskCalStatus(Collection<Long> taskIds) {
        // An empty or null id set returns without querying or saving.
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection calPersons = calPersonHelper.queryOriginalCollection("sinsurtask.id,calstatus",
                new QFilter[] {new QFilter("sinsurtask", "in", taskIds)});
        Map<Long, Set<String>> calStatusMap = new HashMap<>(taskIds.size());
        Map<Long, Integer> personCountMap = new HashMap<>(taskIds.size());
        // One pass collects the distinct status codes and counts details per task.
        for (DynamicObject calPerson : calPersons) {
            long taskId = calPerson.getLong("sinsurtask.id");
            calStatusMap.computeIfAbsent(taskId, key -> new HashSet<>(3)).add(calPerson.getString("calstatus"));
            personCountMap.merge(taskId, 1, Integer::sum);
        }
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject[] tasks = taskHelper.query("id,calstatus,personcount", new QFilter[] {new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            Set<String> statusSet = calStatusMap.getOrDefault(taskId, Collections.emptySet());
            String calStatus;
            // Worked cases: statuses {2} give 2, {0, 2} or {1, 2} give 1, and {0}, {1} or no
            // details give 0.
            if (statusSet.size() == 1 && statusSet.contains("2")) {
                calStatus = "2";
            } else if (statusSet.contains("2")) {
                calStatus = "1";
            } else {
                calStatus = "0";
            }
            task.set("calstatus", calStatus);
            // A task without any details gets a person count of 0.
            task.set("personcount", personCountMap.getOrDefault(taskId, 0));
        }
        // All tasks are saved in one call after every status is set.
        taskHelper.save(tasks);
    }

    // ------------------------------------ 保险项目与合计项目 ------------------------------------

    /**
     * 计算任务中的参保标准版本id
     *
     * @param taskId 计算任务id
     * @return 参保标准版本id
     */
    public static List<Long> getStandardVIdsBy(Long taskId) {
        // Only mulsinsurstd is loaded; a missing task returns an empty list.
        DynamicObject taskDy = new HRBaseServiceHelper("hcsi_sinsurtask").queryOne("mulsinsurstd", taskId);
        if (taskDy == null) {
            return new ArrayList<>(0);
        }
        return getStandardVIdsInTask(taskDy);
    }

    /**
     * 计算任务（或申报记录）多选参保标准字段 mulsinsurstd 中的参保标准版本id
     *
     * @param dataDy 计算任务或申报记录
     * @return 参保标准版本id（去重，保持顺序）
     */
    public static List<Long> getStandardVIdsInTask(DynamicObject dataDy) {
        DynamicObjectCollection stdRows = dataDy.getDynamicObjectCollection("mulsinsurstd");
        if (stdRows == null || stdRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Repeated references keep first-seen order, and rows resolving to id 0 are dropped.
        Set<Long> stdVIds = new LinkedHashSet<>(stdRows.size());
        for (DynamicObject stdRow : stdRows) {
            long stdVId = getBaseDataId(stdRow);
            if (stdVId != 0L) {
                stdVIds.add(stdVId);
            }
        }
        return new ArrayList<>(stdVIds);
    }

    /**
     * 多选基础资料行引用的基础资料id
     */
    private static long getBaseDataId(DynamicObject baseDataRow) {
        // Uses the loaded reference's id when present, and otherwise the raw fbasedataid_id
        // column.
        DynamicObject baseData = baseDataRow.getDynamicObject("fbasedataid");
        return baseData != null ? baseData.getLong("id") : baseDataRow.getLong("fbasedataid_id");
    }

    /**
     * 计算任务所选险种下的保险项目；任务未指定险种时不限制（无对应项）
     *
     * @param taskIds 计算任务id
     * @return 任务id与保险项目id
     */
    public static Map<Long, Set<Long>> getInsuredItemForTsak(Set<Long> taskIds) {
        Map<Long, Set<Long>> insuredItemMap = new HashMap<>(16);
        // An empty or null id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(taskIds)) {
            return insuredItemMap;
        }
        DynamicObject[] taskDys = new HRBaseServiceHelper("hcsi_sinsurtask").loadDynamicObjectArray(
                new QFilter("id", "in", taskIds).toArray());
        Map<Long, Set<Long>> taskWelfareTypeMap = new HashMap<>(taskDys.length);
        Set<Long> allWelfareTypeIds = new HashSet<>(16);
        for (DynamicObject taskDy : taskDys) {
            Set<Long> welfareTypeIds = taskDy.getDynamicObjectCollection("welfaretype").stream()
                    .map(SocialInsuranceCalHelper::getBaseDataId).collect(Collectors.toSet());
            // Tasks with no welfare types are left out of the result.
            if (!welfareTypeIds.isEmpty()) {
                taskWelfareTypeMap.put(taskDy.getLong("id"), welfareTypeIds);
                allWelfareTypeIds.addAll(welfareTypeIds);
            }
        }
        // When no selected task has types, the items query is skipped.
        if (allWelfareTypeIds.isEmpty()) {
            return insuredItemMap;
        }
        DynamicObjectCollection items = new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,group",
                new QFilter[] {new QFilter("group", "in", allWelfareTypeIds)});
        Map<Long, Set<Long>> welfareTypeItemMap = new HashMap<>(allWelfareTypeIds.size());
        for (DynamicObject item : items) {
            // Items are grouped by their group field, which holds the welfare type id.
            welfareTypeItemMap.computeIfAbsent(item.getLong("group"), key -> new HashSet<>(16)).add(item.getLong("id"));
        }
        for (Map.Entry<Long, Set<Long>> entry : taskWelfareTypeMap.entrySet()) {
            Set<Long> itemIds = new HashSet<>(16);
            for (Long welfareTypeId : entry.getValue()) {
                // A task's items are the union over its types. A type with no items adds nothing,
                // so a task can map to an empty set.
                itemIds.addAll(welfareTypeItemMap.getOrDefault(welfareTypeId, Collections.emptySet()));
            }
            insuredItemMap.put(entry.getKey(), itemIds);
        }
        return insuredItemMap;
    }

    /**
     * 计算任务参保标准中可调整的保险项目及其舍入方式、精度
     *
     * @param taskId 计算任务id
     * @return 保险项目id与 {round: 舍入方式, scale: 精度}（按参保标准中的顺序）
     */
    public static Map<Long, Map<String, Object>> getValidAdjItemIdMap(Long taskId) {
        Map<Long, Map<String, Object>> itemRoundMap = new LinkedHashMap<>(16);
        // A task without standards, or a missing task, returns an empty map.
        List<Long> stdVIds = getStandardVIdsBy(taskId);
        if (stdVIds.isEmpty()) {
            return itemRoundMap;
        }
        // One row per sub-entry, ordered by entry and then sub-entry sequence; this order becomes
        // the order of the result.
        DynamicObjectCollection rows = new HRBaseServiceHelper("sitbs_sinsurstd").queryOriginalCollection(
                "id,stdentryentity.insurtype.id,stdentryentity.subentryentity.insuritem.id,"
                        + "stdentryentity.subentryentity.roundtype",
                new QFilter[] {new QFilter("id", "in", stdVIds)}, "stdentryentity.seq asc,stdentryentity.subentryentity.seq asc");
        Set<Long> itemIds = new LinkedHashSet<>(rows.size());
        Set<Long> insurTypeIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            long itemId = row.getLong("stdentryentity.subentryentity.insuritem.id");
            // Only sub-entries that reference an item contribute to the item and type sets.
            if (itemId != 0L) {
                itemIds.add(itemId);
                insurTypeIds.add(row.getLong("stdentryentity.insurtype.id"));
            }
        }
        Map<Long, Integer> precisionMap = SocialDetailResultService.getInsurItemPrecisionMap(itemIds, insurTypeIds);
        // "round" is the item's own rounding (a BigDecimal rounding mode); the standard's truncation code is read
        // per file by AdjustDataHelper.getPersonItemRoundMap
        Map<Long, Integer> itemRoundModeMap = new HashMap<>(16);
        // Each item's rounding mode is taken from its data round setting.
        for (DynamicObject item : new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,dataround.id",
                new QFilter[] {new QFilter("id", "in", itemIds)})) {
            itemRoundModeMap.put(item.getLong("id"), DataRoundEnum.roundById(item.getLong("dataround.id")));
        }
        for (DynamicObject row : rows) {
            long itemId = row.getLong("stdentryentity.subentryentity.insuritem.id");
            // The first occurrence wins when an item appears in several standards or entries, so
            // it keeps its earliest position.
            if (itemId == 0L || itemRoundMap.containsKey(itemId)) {
                continue;
            }
            Map<String, Object> roundScaleMap = new HashMap<>(2);
            // round or scale may be null when the lookups have no entry for the item.
            roundScaleMap.put("round", itemRoundModeMap.get(itemId));
            roundScaleMap.put("scale", precisionMap.get(itemId));
            itemRoundMap.put(itemId, roundScaleMap);
        }
        return itemRoundMap;
    }

    /**
     * 查询保险项目
     *
     * @param itemIds 保险项目id
     * @return 保险项目（id,number,name,datatype,dataprecision）
     */
    public static List<DynamicObject> getInsureItemDyObjList(List<Long> itemIds) {
        if (CollectionUtils.isEmpty(itemIds)) {
            return new ArrayList<>(0);
        }
        // query returns full objects with only these fields; the result is copied into a mutable
        // list.
        DynamicObject[] items = new HRBaseServiceHelper("sitbs_insuranceitem").query(
                "id,number,name,datatype.id,dataprecision.scale", new QFilter[] {new QFilter("id", "in", itemIds)});
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * 按条件查询保险项目并转为列信息
     *
     * @param filter 过滤条件
     * @return 保险项目列
     */
    public static List<InsuredStandard> getInsureItemData(QFilter filter) {
        // filter is dereferenced, so it must not be null; items come back in number order.
        DynamicObjectCollection items = new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection(
                "id,number,name,datatype.id,dataprecision.scale", filter.toArray(), "number asc");
        List<InsuredStandard> insuredStandards = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            // Each item becomes a column carrying its id, name, data type id and the scale of its
            // precision.
            InsuredStandard insuredStandard = new InsuredStandard(item.getLong("id"), item.getString("name"),
                    item.getLong("datatype.id"));
            insuredStandard.setScale(item.getInt("dataprecision.scale"));
            insuredStandards.add(insuredStandard);
        }
        return insuredStandards;
    }

    /**
     * 全部已审核可用的合计项目（当前版本）
     *
     * @return 合计项目列
     */
    public static List<InsuredStandard> getInsuredSumItemList() {
        // Copies into a new list with the InsuredStandard element type.
        return new ArrayList<>(assembleSumItemList());
    }

    /**
     * 按条件查询合计项目
     *
     * @param filter 过滤条件
     * @return 合计项目列
     */
    public static List<InsuredStandard> getInsuredSumItemList(QFilter filter) {
        return new ArrayList<>(getSumItemList(filter));
    }

    /**
     * 全部已审核可用的合计项目（当前版本）及其包含的保险项目
     *
     * @return 合计项目
     */
    public static List<InsuredSumItem> assembleSumItemList() {
        // Same enable and audit conditions as other lookups here, plus current version only.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "1");
        return getSumItemList(filter);
    }

    /**
     * 按条件查询合计项目（sitbs_sumitem）及其包含的保险项目
     *
     * @param filter 过滤条件
     * @return 合计项目（按编码排序）
     */
    public static List<InsuredSumItem> getSumItemList(QFilter filter) {
        // Rows are flattened to one per sum item entry, sorted by sum item number, so several rows
        // can share one sum item id.
        DynamicObjectCollection rows = new HRBaseServiceHelper("sitbs_sumitem").queryOriginalCollection(
                "id,number,name,entryentity.insuranceitem.id,entryentity.insuranceitem.dataprecision.scale", filter.toArray(), "number asc");
        Map<Long, InsuredSumItem> sumItemMap = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long sumItemId = row.getLong("id");
            // The first row of a sum item creates it with the amount data type and an empty item
            // list; later rows reuse it.
            InsuredSumItem sumItem = sumItemMap.get(sumItemId);
            if (sumItem == null) {
                sumItem = new InsuredSumItem(sumItemId, row.getString("name"), SitDataTypeEnum.AMOUNT.getId());
                sumItem.setItemIds(new ArrayList<>(10));
                sumItemMap.put(sumItemId, sumItem);
            }
            // 合计项目的精度取其所含保险项目的最大精度
            sumItem.setScale(Math.max(sumItem.getScale(), row.getInt("entryentity.insuranceitem.dataprecision.scale")));
            // Two items with scales 2 and 4 leave the sum item with scale 4.
            long itemId = row.getLong("entryentity.insuranceitem.id");
            // A sum item with no entries gives a row with item id 0, which is skipped; repeated
            // items are added once.
            if (itemId != 0L && !sumItem.getItemIds().contains(itemId)) {
                sumItem.getItemIds().add(itemId);
            }
        }
        return new ArrayList<>(sumItemMap.values());
    }

    /**
     * 计算合计项目的金额：合计项目包含的保险项目结果之和（值为空的结果不计）
     *
     * @param sumItemList 合计项目
     * @param cond        引出行数据（type 为 2 时写入）
     * @param detailDy    列表行数据（type 为 1 时写入）
     * @param resultCol   明细的计算结果分录
     * @param type        1 列表，2 引出
     */
    public static void assembleSumItemData(List<InsuredSumItem> sumItemList, Map<String, Object> cond, DynamicObject detailDy,
                                           DynamicObjectCollection resultCol, String type) {
        // No sum items or no result rows means nothing is written.
        if (CollectionUtils.isEmpty(sumItemList) || resultCol == null) {
            return;
        }
        Map<Long, BigDecimal> itemValueMap = new HashMap<>(resultCol.size());
        for (DynamicObject itemResult : resultCol) {
            // Results flagged as null are ignored, so they add nothing to a sum.
            if (itemResult.getBoolean("isnull")) {
                continue;
            }
            // Storage type "number" reads numvalue; any other type reads amountvalue.
            Object value = "number".equals(itemResult.getString("storagetype")) ? itemResult.get("numvalue")
                    : itemResult.get("amountvalue");
            if (value == null) {
                continue;
            }
            // Non-BigDecimal values are converted through their string form.
            BigDecimal decimalValue = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
            // Several result rows for the same item are added together.
            itemValueMap.merge(itemResult.getLong("insuranceitem.id"), decimalValue, BigDecimal::add);
        }
        for (InsuredSumItem sumItem : sumItemList) {
            // The sum starts at zero, so a sum item whose items all lack results still writes 0,
            // not null. Items with 5.5 and 2 give 7.5.
            BigDecimal sum = BigDecimal.ZERO;
            for (Long itemId : sumItem.getItemIds()) {
                BigDecimal value = itemValueMap.get(itemId);
                if (value != null) {
                    sum = sum.add(value);
                }
            }
            // The target field or map key is the sum item's id as text.
            String key = String.valueOf(sumItem.getInsuredItemId());
            // Type "1" writes to the list row and "2" to the export map. Any other type, or a null
            // target, writes nothing.
            if ("1".equals(type) && detailDy != null) {
                detailDy.set(key, sum);
            } else if ("2".equals(type) && cond != null) {
                cond.put(key, sum);
            }
        }
    }

    /**
     * 通过扩展点 ICalPersonListDisplayPlugin 获取明细清单的动态列
     *
     * @param event 获取参保标准列事件
     * @return 扩展给出的列
     */
    public static List<InsuredStandard> callExtPointForItemInfo(OnGetInsuredStandardListEvent event) {
        // The default implementation is used when no extension is registered for the point.
        HRPluginProxy<ICalPersonListDisplayPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultCalPersonListDisplayPlugin(),
                ICalPersonListDisplayPlugin.class,
                "kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin#onGetInsuredStandardList",
                null);
        // The extension writes its columns into the event; the callback's return value is not
        // used.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.onGetInsuredStandardList(event);
            return null;
        });
        List<InsuredStandard> insuredStandards = event.getInsuredStandards();
        // A null list becomes an empty list, and null entries are removed.
        return insuredStandards == null ? new ArrayList<>(0)
                : insuredStandards.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    // ------------------------------------ 页面与提示 ------------------------------------

    /**
     * 发起计算页面
     *
     * @return 页面参数
     */
    public static FormShowParameter getLaunchCalForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_launchcalculate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo());
        // On close, the named plugin gets the callback action "launchcal_callback_id".
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                "launchcal_callback_id"));
        return formShowParameter;
    }

    /**
     * 计算进度页面
     *
     * @param recordId 本次计算的记录id
     * @param isAdd    是否发起计算（否则为更新人员并计算）
     * @return 页面参数
     */
    public static FormShowParameter getLoadingCalProgressForm(String recordId, boolean isAdd) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_loadingcalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The record id lets the progress page read the cached progress.
        formShowParameter.setCustomParam("recordId", recordId);
        formShowParameter.setCustomParam("isAdd", isAdd);
        // Caption follows isAdd: launch calculation when true, update person and calculate
        // otherwise.
        formShowParameter.setCaption(isAdd ? HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo()
                : HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo());
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                "cal_progress_callback_id"));
        return formShowParameter;
    }

    /**
     * 计算任务的社保明细列表
     *
     * @param taskId 计算任务id
     * @return 列表参数（含任务、期间、参保单位及显示方案）
     */
    public static ListShowParameter getCalTableListForm(Long taskId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hcsi_calpersonlist");
        showParameter.setBillFormId("hcsi_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", taskId);
        // The display scheme is passed only when the task has one.
        Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            showParameter.setCustomParam("displaySchId", displaySchId);
        }
        // Without a matching task, only taskId and the optional scheme are set, and the caption
        // stays default.
        DynamicObject taskDy = new HRBaseServiceHelper("hcsi_sinsurtask").queryOne("number,sinsurperiod,welfarepayer",
                new QFilter[] {new QFilter("id", "=", taskId)});
        if (taskDy != null) {
            showParameter.setCustomParam("welfarename", taskDy.getString("welfarepayer.name"));
            // Payer and period ids are passed as text.
            showParameter.setCustomParam("welfareid", taskDy.getString("welfarepayer.id"));
            showParameter.setCustomParam("periodname", taskDy.getString("sinsurperiod.name"));
            showParameter.setCustomParam("periodid", taskDy.getString("sinsurperiod.id"));
            showParameter.setCustomParam("tasknumber", taskDy.getString("number"));
            showParameter.setCaption(MessageFormat.format(ResManager.loadKDString("社保明细-{0}",
                    "SocialInsuranceCalHelper_0", "sit-hcsi-business"), taskDy.getString("number")));
        }
        return showParameter;
    }

    /**
     * 生成记录的失败明细（F7列表）
     *
     * @param reportId 生成记录id
     * @return 列表参数
     */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId) {
        // Opened as a modal lookup list, 960×580, without a title bar.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hcsi_sinsurgendetailf7", true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("hcsi_sinsurgendetailf7");
        showParameter.setFormId("hcsi_sinsurgendetaillist");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("失败详情", "SocialInsuranceCalHelper_1", "sit-hcsi-business"));
        showParameter.setHasRight(true);
        showParameter.setLookUp(true);
        // Only the failure details of the given generation record are listed.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("sinsurgenrecord", "=", reportId));
        showParameter.getListFilterParameter().setOrderBy("sinsurgenrecord asc");
        return showParameter;
    }

    /**
     * 查看当前社保明细列表所属计算任务的计算报告（生成记录）
     *
     * @param view 社保明细列表
     */
    public static void viewCalReport(IFormView view) {
        Object taskId = view.getFormShowParameter().getCustomParam("taskId");
        // With no taskId in the page parameters, 1!=1 opens an empty report list rather than all
        // reports.
        QFilter filter = taskId == null ? new QFilter("1", "!=", 1) : new QFilter("sinsurtask", "=", taskId);
        view.showForm(getCalReportListForm(filter));
    }

    /**
     * 查看计算报告：选中计算任务时为其报告，否则为全部报告
     *
     * @param view 计算任务列表
     */
    public static void viewAllCalReport(IFormView view) {
        // The always-true filter applies for a non-list view or an empty selection, so every
        // report is shown.
        QFilter filter = new QFilter("1", "=", 1);
        if (view instanceof IListView) {
            List<Long> taskIds = getIdsBySelectedRows(((IListView) view).getSelectedRows());
            if (!taskIds.isEmpty()) {
                filter = new QFilter("sinsurtask", "in", taskIds);
            }
        }
        view.showForm(getCalReportListForm(filter));
    }

    private static ListShowParameter getCalReportListForm(QFilter filter) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_sinsurgenrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("计算报告", "SocialInsuranceCalHelper_2", "sit-hcsi-business"));
        showParameter.setHasRight(true);
        showParameter.getListFilterParameter().getQFilters().add(filter);
        // The newest generation records are listed first.
        showParameter.getListFilterParameter().setOrderBy("starttime desc");
        return showParameter;
    }

    /**
     * 展示操作的错误信息：单条时以提示展示，多条时打开操作结果页面
     *
     * @param view       页面
     * @param errorList  错误信息
     * @param totalCount 操作的数据总数
     * @param opName     操作名称
     * @param title      结果页面标题
     * @param color      red：错误，其它：警告
     */
    public static void errorShowStyle(IFormView view, List<String> errorList, int totalCount, String opName, String title,
                                      String color) {
        if (CollectionUtils.isEmpty(errorList)) {
            return;
        }
        // One message becomes a notification only when the operation covered at most one record;
        // one error out of 5 records still opens the result page.
        if (errorList.size() == 1 && totalCount <= 1) {
            showNotification(view, errorList.get(0), color);
            return;
        }
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, errorList));
    }

    /**
     * 展示提示信息：单条时以提示展示，多条时打开操作结果页面
     *
     * @param view   页面
     * @param msgs   提示信息
     * @param opName 操作名称
     * @param title  结果页面标题
     * @param color  red：错误，其它：警告
     */
    public static void errorShowStyle(IFormView view, List<String> msgs, String opName, String title, String color) {
        if (CollectionUtils.isEmpty(msgs)) {
            return;
        }
        // This overload ignores totals: exactly one message always becomes a notification.
        if (msgs.size() == 1) {
            showNotification(view, msgs.get(0), color);
            return;
        }
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msgs));
    }

    private static void showNotification(IFormView view, String msg, String color) {
        // Only the exact value "red" gives an error notification; null or anything else gives a
        // tip.
        if ("red".equals(color)) {
            view.showErrorNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
    }

    /**
     * 耗时文本
     *
     * @param startDate 开始时间
     * @param endDate   结束时间，为空时按当前时间
     * @return 耗时；开始时间为空时为空串
     */
    public static String getTimeStr(Date startDate, Date endDate) {
        // A null start returns an empty string.
        if (startDate == null) {
            return "";
        }
        // A null end is measured up to the current time.
        return SITDateTimeUtils.getConsumeTime(startDate, endDate == null ? new Date() : endDate);
    }
}
