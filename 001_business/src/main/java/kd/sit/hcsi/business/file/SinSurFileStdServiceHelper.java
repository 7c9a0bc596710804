/*
 * Static helper around the hcsi_sinsurfile, hcsi_sinsurfilestd and hcsi_sinsurbase entities and
 * the sitbs_* settings they read. It builds QFilter chains for HRBaseServiceHelper queries, builds
 * new hcsi_sinsurbase objects with their entry rows, saves them through local operations, and
 * routes extension hooks through plugin proxies. The largest part detects overlapping insurance on
 * one welfare type. It groups a person's file versions by boid, clips the checked file's versions
 * to a date range, intersects them with the other files' versions, and tests the other files'
 * insured base rows against those intersections. Every date comparison goes through
 * checkTimesHasOverlap, which treats ranges as closed. A missing end date is replaced by
 * generateBsledDate before comparing.
 */
package kd.sit.hcsi.business.file;

import java.text.ParseException;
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
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseAddAttributePlugin;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseAddAttributeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseHisChangeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseImportAddAttributeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseImportAddExcelColumnPlugin;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * Every member is static and the class holds no mutable state apart from the two constant maps
 * filled in static blocks, so its methods can be called in any order and from any caller without
 * setup.
 */
public class SinSurFileStdServiceHelper {

    /**
     * Only generateBsledDate writes to this logger, when the fixed end-date literal fails to
     * parse.
     */
    private static final Log LOGGER =
            LogFactory.getLog(SinSurFileStdServiceHelper.class);
    // region 常量
    public static final String SIN_SUR_STD = "sinsurstd";
    /**
     * SIN_SUR_STD, SIN_SUR_FILE and FILE_SIN_SUR_STD name fields that createNewSinSurBase sets on
     * the new base object. WELFARE_TYPE_ID, INSURED, ENTRY_BSED, ENTRY_BSLED and ENTRY_DESCRIPTION
     * name fields it reads from the incoming entry row.
     */
    public static final String SIN_SUR_FILE = "sinsurfile";
    public static final String WELFARE_TYPE = "welfaretype";
    public static final String WELFARE_TYPE_ID = "welfaretypeid";
    /**
     * These two keys are also the keys of FILED_INSURANCE_TYPE_ATTR_MAP. createEntry reads the
     * input row's field with exactly this name into numvalue, so renaming either string changes
     * which input field is copied.
     */
    public static final String PERSONAL_CONTRIBUTION = "personalcontribution";
    public static final String COMPANY_CONTRIBUTION = "companycontribution";
    public static final String INSURED = "insured";
    public static final String ENTRY_BSED = "entrybsed";
    public static final String ENTRY_BSLED = "entrybsled";
    /**
     * The four limit keys are used in this class only as keys of SYSTEM_WELFARE_TYPE_MAP.
     */
    public static final String PERSONAL_UPPER_LIMIT = "personalupperlimit";
    public static final String PERSONAL_LOWER_LIMIT = "personallowerlimit";
    public static final String COMPANY_UPPER_LIMIT = "companyupperlimit";
    public static final String COMPANY_LOWER_LIMIT = "companylowerlimit";
    public static final String ENTRY_DESCRIPTION = "entrydescription";
    public static final String ENTRY_BO_ID = "entryboid";
    public static final String ENTRY_PK_VALUE = "entrypkvalue";
    /**
     * INSURANCE_ITEM, INSURANCE_PROP and NUM_VALUE are the three fields createEntry sets on each
     * entryentity row of a new base.
     */
    public static final String INSURANCE_ITEM = "insuranceitem";
    public static final String INSURANCE_PROP = "insuranceprop";
    public static final String NUM_VALUE = "numvalue";
    public static final String FILE_SIN_SUR_STD = "sinsurfilestd";
    public static final String ORIGINAL_DATA = "originalData";
    public static final String SIN_SUR_STD_CHANGE = "sinsurstdchange";
    public static final String MUL_SIN_SUR_STD = "mulsinsurstd";
    // endregion

    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP =
            new HashMap<>(16);
    static {
        // createEntry adds one entry row per pair here, so each new base gets exactly two rows.
        // Each key is the input field read into numvalue, and each value is stored as
        // insuranceprop and used to pick the insurance item. HashMap iteration order decides the
        // row order.
        FILED_INSURANCE_TYPE_ATTR_MAP.put(PERSONAL_CONTRIBUTION, 1010L);
        FILED_INSURANCE_TYPE_ATTR_MAP.put(COMPANY_CONTRIBUTION, 1020L);
    }

    public static final Map<String, Long> SYSTEM_WELFARE_TYPE_MAP =
            new HashMap<>(16);
    static {
        // The shape matches parseSinSurStd's systemWelfareTypeMap argument. That method uses only
        // the values, as result keys and as attribute ids, and never reads the keys.
        SYSTEM_WELFARE_TYPE_MAP.put(PERSONAL_UPPER_LIMIT, 1070L);
        SYSTEM_WELFARE_TYPE_MAP.put(PERSONAL_LOWER_LIMIT, 1080L);
        SYSTEM_WELFARE_TYPE_MAP.put(COMPANY_UPPER_LIMIT, 1130L);
        SYSTEM_WELFARE_TYPE_MAP.put(COMPANY_LOWER_LIMIT, 1140L);
    }

    // region 查询数据
    /**
     * <p>社保基数设置列表</p>
     *
     * @return 社保基数设置表单
     */
    public static ListShowParameter getSinSurBaseListForm() {
        // Opens the generic bos_list form over hcsi_sinsurbase in a new main tab. Unlike
        // getSinSurBaseHisListForm, it adds no version filter and no custom parameters.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hcsi_sinsurbase");
        return listShowParameter;
    }

    /**
     * <p>社保基数设置历史版本列表</p>
     *
     * @return 社保基数设置表单
     */
    public static ListShowParameter getSinSurBaseHisListForm() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_sinsurbase");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The caption is a localized string looked up by the resource key and project passed here.
        showParameter.setCaption(ResManager.loadKDString("社保基数设置版本", "SinSurFileStdServiceHelper_0", "sit-hcsi-business", new Object[0]));
        // Restricts the list to rows whose iscurrentversion is false, so the current version never
        // appears in this list.
        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        // These custom parameters are only passed to the opened list; what they change is decided
        // by the code that reads them.
        showParameter.setCustomParam("option", "showhisversion");
        showParameter.setCustomParam("notOpenDefaultHyperLink", "number");

        return showParameter;
    }

    /**
     * <p>根据险种获取社保标准配置</p>
     *
     * @param welfareTypeIds 险种id
     * @return 社保标准配置
     */
    public static DynamicObject[] querySinSurStdCfg(Collection<Long> welfareTypeIds) {
        // Reads enabled (enable 1), status C, current-version rows of sitbs_sinsurstdcfg for the
        // given welfare types. Only rentryentity.insuritem and insurtype are loaded.
        HRBaseServiceHelper hrBaseServiceHelper =
                new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        // The results of and() are not reassigned, so these calls are relied on to extend
        // inSurTypeQFilter itself, which is the only filter passed to the query.
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        return hrBaseServiceHelper.query("rentryentity.insuritem,insurtype", new QFilter[] {inSurTypeQFilter});
    }

    /**
     * <p>根据档案福利信息获取社保缴费基数信息</p>
     *
     * @param sinSurFileIds 当前数据分页的档案id
     * @return 社保缴费基数
     */
    public static DynamicObjectCollection queryCurrentVersionSinSurBase(List<Long> sinSurFileIds) {
        // Returns only the ids of current-version hcsi_sinsurbase rows belonging to the given file
        // ids. queryOriginalCollection yields a plain collection of rows rather than an array of
        // full objects.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter sinSurFileFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);

        return hrBaseServiceHelper.queryOriginalCollection("id", new QFilter[] {sinSurFileFilter});
    }

    /**
     * <p>根据福利档案和基数设置查询当前版本的社保基数</p>
     *
     * @param sinSurFileId 福利档案id
     * @param sinsurstd    基数设置id
     * @return 当前版本的社保基数
     */
    public static DynamicObject[] querySinSurFileStdBase(Long sinSurFileId, Long sinsurstd) {
        HRBaseServiceHelper hrBaseServiceHelper =
                new HRBaseServiceHelper("hcsi_sinsurbase");
        // Combines file, standard and current-version conditions. Several base rows can match (for
        // example, one per welfare type), so an array is returned, loaded with every property
        // BaseDataHisHelper lists for hcsi_sinsurbase.
        QFilter sinSurFileFilter = new QFilter("sinsurfile", "=", sinSurFileId);
        QFilter sinSurStdFilter = new QFilter("sinsurstd", "=", sinsurstd);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        sinSurFileFilter.and(sinSurStdFilter);
        return hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"),
                new QFilter[] {sinSurFileFilter});
    }

    /**
     * <p>根据社保福利档案查询指定的当前版本的社保基数</p>
     *
     * @param sinSurFileId 社保福利档案id
     * @return 社保基数
     */
    public static DynamicObject queryCurrentVersionFileSinSurStd(Long sinSurFileId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter sinSurFileFilter = new QFilter("sinsurfile", "=", sinSurFileId);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        // queryOne returns a single row, so this overload assumes at most one current
        // hcsi_sinsurfilestd per file. Only sinsurstd, bsed and bsled are loaded.
        return hrBaseServiceHelper.queryOne("sinsurstd,bsed,bsled", sinSurFileFilter);
    }

    /**
     * <p>根据社保福利档案查询当前版本的社保基数</p>
     *
     * @param sinSurFileIds 档案 id
     * @return 福利档案基数当前版本
     */
    public static DynamicObjectCollection queryCurrentVersionFileSinSurStd(List<Long> sinSurFileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter sinSurFileFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);

        // toArray turns the combined filter into the QFilter array the query expects. Only the id
        // column is returned.
        return hrBaseServiceHelper.queryOriginalCollection("id", sinSurFileFilter.toArray());
    }

    /**
     * <p>根据时间和社保基数设置获取社保基数设置的版本</p>
     *
     * @param bsed        开始时间
     * @param sinSurStdId 基数设置id
     * @return 基数设置版本
     */
    public static DynamicObject querySinSurStdVersion(Date bsed, Long sinSurStdId) {
        // Finds the sitbs_sinsurstd row for business object sinSurStdId whose closed range
        // bsed..bsled contains the given date, among rows with an effective datastatus and
        // iscurrentversion false. Example: versions covering days 1–10 and 11–20 with a date on
        // day 15 select the second one.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter boIdFilter = new QFilter("boid", "=", sinSurStdId);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        boIdFilter.and(dataStatusFilter);
        boIdFilter.and(bsedFilter);
        boIdFilter.and(bsledFilter);
        boIdFilter.and(versionFilter);
        // Loads the header entry (welfare type, whether a standard dimension is on, and which
        // dimension) and the sub-entry values that parseSinSurStd, isStdDim, isContainsTruncation
        // and getTruncationCode read.
        return hrBaseServiceHelper.queryOne("stdentryentity.insurtype,"
                        + "stdentryentity.isstddim,"
                        + "stdentryentity.stddim,"
                        + "subentryentity.insuritem,"
                        + "subentryentity.itemvalue,"
                        + "subentryentity.roundtype,"
                        + "subentryentity.registertype,"
                        + "subentryentity.category",
                boIdFilter);
    }

    /**
     * <p>获取社保基数设置的所有历史版本, 按基数设置 boid 分组</p>
     *
     * @param sinSurStdIds 基数设置id
     * @return 基数设置版本
     */
    public static Map<Long, List<DynamicObject>> querySinSurStdVersions(Set<Long> sinSurStdIds) {
        // Same entity and status conditions as querySinSurStdVersion but without a date condition,
        // so every matching version of each requested standard is returned. Callers must choose
        // the version covering their own date.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter boIdFilter = new QFilter("boid", "in", sinSurStdIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        boIdFilter.and(dataStatusFilter);
        boIdFilter.and(versionFilter);
        DynamicObject[] query = hrBaseServiceHelper.query("boid,bsed,bsled,"
                        + "stdentryentity.insurtype,"
                        + "stdentryentity.isstddim,"
                        + "stdentryentity.stddim,"
                        + "subentryentity.insuritem,"
                        + "subentryentity.itemvalue,"
                        + "subentryentity.roundtype,"
                        + "subentryentity.registertype,"
                        + "subentryentity.category",
                new QFilter[] {boIdFilter});
        // Groups by boid. A requested id with no matching row is absent from the map rather than
        // mapped to an empty list, and list order follows the query result order.
        return Arrays.stream(query).collect(Collectors.groupingBy(it -> it.getLong("boid")));
    }

    /**
     * <p>查询员工在时间和福利发放地上的社保异动</p>
     *
     * @param bsed             开始时间
     * @param employeeId       员工id
     * @param placeOfWelfareId 历史上的福利发放地id
     * @return 社保人员信息
     */
    public static DynamicObject querySinSurPersonVersion(Date bsed,
                                                         Long employeeId,
                                                         Long placeOfWelfareId) {
        // Finds the hcsi_sinsurperson row of one employee at one place of welfare whose closed
        // range contains the date. registertype and category are the two values
        // enableStdDimGetValue matches against.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter employeeIdFilter = new QFilter("employee", "=", employeeId);
        QFilter placeOfWelfareIdFilter =
                new QFilter("placeofwelfare", "=", placeOfWelfareId);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        employeeIdFilter.and(dataStatusFilter);
        employeeIdFilter.and(bsedFilter);
        employeeIdFilter.and(bsledFilter);
        employeeIdFilter.and(placeOfWelfareIdFilter);
        return hrBaseServiceHelper.queryOne("registertype,category", employeeIdFilter);
    }

    /**
     * <p>查询员工在福利发放地上的社保异动</p>
     *
     * @param employeeIds      员工id
     * @param placeOfWelfareId 历史上的福利发放地id
     * @return 社保人员信息
     */
    public static Map<Long, List<DynamicObject>> querySinSurPersonVersions(
            Set<Long> employeeIds,
            Long placeOfWelfareId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter employeeIdFilter = new QFilter("employee", "in", employeeIds);
        QFilter placeOfWelfareIdFilter =
                new QFilter("placeofwelfare", "=", placeOfWelfareId);
        QFilter dataStatusFilter =
                new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        employeeIdFilter.and(dataStatusFilter);
        employeeIdFilter.and(placeOfWelfareIdFilter);
        // Loads every effective row for the employees at one place of welfare, with no date
        // condition, together with the dates callers need to pick a version.
        DynamicObject[] query = hrBaseServiceHelper.query("employee.id,bsed,bsled,registertype,category",
                new QFilter[] {employeeIdFilter});
        // Grouped by employee.id. Employees without rows do not appear as keys.
        return Arrays.stream(query).collect(Collectors.groupingBy(it ->
                it.getLong("employee.id")));
    }

    /**
     * <p>校验福利是否重叠投保</p>
     *
     * @param sinSurFileId  校验时使用的福利档案 id
     * @param personIndexId 人员索引 id
     * @param welfareTypeId 福利的险种 id
     * @param bsed          福利缴费开始日期
     * @param bsled         福利缴费结束日期
     * @return 如果没有提示，返回 null，否则返回重叠的福利档案
     */
    public static DynamicObject welfareTypeInsuredFile(Long sinSurFileId, Long personIndexId,
                                                       Long welfareTypeId, Date bsed,
                                                       Date bsled) {
        // 查询人员索引下的所有社保福利档案, 只查询档案的 boid、时间和福利状态
        HRBaseServiceHelper hrBaseServiceHelper =
                new HRBaseServiceHelper("hcsi_sinsurfile");
        // Loads every effective version of every file of the person, not only the file being
        // checked, because overlap is measured against the person's other files.
        QFilter personIndexIdFilter = new QFilter("personindexid", "=", personIndexId);
        QFilter dataStatusFilter =
                new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        DynamicObject[] query =
                hrBaseServiceHelper.query("id,"
                                + "number,"
                                + "status,"
                                + "sinsurstatus,"
                                + "boid,"
                                + "bsed,"
                                + "bsled",
                        new QFilter[] {personIndexIdFilter, dataStatusFilter});
        // Groups versions by boid, so each key stands for one file and its list holds that file's
        // versions in query order.
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(query.length);
        for (DynamicObject dynamicObject : query) {
            List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(
                    dynamicObject.getLong("boid"),
                    k -> new ArrayList<>());
            sinSurFiles.add(dynamicObject);
        }

        // 过滤已作废的，因为作废默认没有福利
        filterAbandonedSinSurFile(sinSurFileMap);
        // 过滤后如果只有一份档案，没有进行校验的必要
        if (sinSurFileMap.size() == 1) {
            // This also covers the case where the checked file is the person's only remaining
            // file. An empty map does not stop here: it reaches the core check, which returns null
            // because sinSurFileId is then not a key.
            return null;
        }

        // 查询人员索引下所有福利档案在该险种上的投保信息
        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Limits base rows to effective ones, to the files left after filtering, and to the single
        // welfare type being checked.
        QFilter baseStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter fileIdFilter = new QFilter("sinsurfile", "in", sinSurFileMap.keySet());
        QFilter welfareTypeFilter = new QFilter("welfaretype", "in", new Long[] {welfareTypeId});
        welfareTypeFilter.and(baseStatusFilter);
        welfareTypeFilter.and(fileIdFilter);

        DynamicObject[] allSinSurBases = hrBaseServiceHelper.query("sinsurfile,"
                        + "insured,"
                        + "welfaretype,"
                        + "bsed,"
                        + "bsled",
                new QFilter[] {welfareTypeFilter});

        // Groups base rows by sinsurfile.id. The core check looks this map up with the file boids
        // from sinSurFileMap, so it relies on sinsurfile.id holding the same value as the file's
        // boid.
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (DynamicObject dynamicObject : allSinSurBases) {
            List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(
                    dynamicObject.getLong("sinsurfile.id"),
                    k -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }

        // Hands both maps to the core overlap check; a null bsled is replaced there.
        return welfareTypeInsuredFile(sinSurFileId, bsed, bsled, sinSurFileMap, sinSurBaseMap, welfareTypeId);
    }

    /**
     * <p>重叠投保内部校验</p>
     *
     * @param bsed               当前档案的生效日期
     * @param sinSurFile         当前校验的档案
     * @param personIndexSinSurBases  按人员索引分组的档案与投保信息
     * @param welfareTypeId      分录的投保信息中的险种
     * @param sinSurBaseBsled    分录的投保信息中的结束时间
     * @return 如果没有提示，返回 null，否则返回重叠的福利档案
     */
    public static DynamicObject validateWelfareTypeInsuredFile(Date bsed,
                                                               DynamicObject sinSurFile,
                                                               Map<Long,
                                                               Map<String, List<DynamicObject>>> personIndexSinSurBases,
                                                               Long welfareTypeId,
                                                               Date sinSurBaseBsled) {
        // personIndexSinSurBases comes preloaded from the batch caller. Each person's inner map
        // holds file versions under "hcsi_sinsurfile" and base rows under "hcsi_sinsurbase".
        Map<String, List<DynamicObject>> map = personIndexSinSurBases.get(sinSurFile.getLong("personindexid"));
        if (map == null) {
            return null;
        }
        List<DynamicObject> allSinSurBases = map.get("hcsi_sinsurbase");

        List<DynamicObject> sinSurFilesTemp = map.get("hcsi_sinsurfile");
        // Without either list there is nothing to compare, so no overlap is reported.
        if (sinSurFilesTemp == null || allSinSurBases == null) {
            return null;
        }
        // 将 list 集合转化为 map
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(sinSurFilesTemp.size());
        // Same boid grouping as the query-based overload. The preloaded lists are used as given,
        // without filterAbandonedSinSurFile.
        for (DynamicObject dynamicObject : sinSurFilesTemp) {
            List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(
                    dynamicObject.getLong("boid"),
                    k -> new ArrayList<>());
            sinSurFiles.add(dynamicObject);
        }

        // A person with only one file cannot overlap with another file.
        if (sinSurFileMap.size() == 1) {
            return null;
        }

        // 将 list 集合转化为 map
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.size());
        // The preloaded base list can hold rows of every welfare type. The core check therefore
        // filters them again by welfareTypeId.
        for (DynamicObject dynamicObject : allSinSurBases) {
            List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(
                    dynamicObject.getLong("sinsurfile.id"),
                    k -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }

        // The file's own id is passed as the current key and is looked up among boid keys. If it
        // is not one of them, the core check returns null.
        return welfareTypeInsuredFile(Long.valueOf(
                sinSurFile.getLong("id")),
                bsed,
                sinSurBaseBsled,
                sinSurFileMap,
                sinSurBaseMap,
                welfareTypeId);
    }

    /**
     * <p>根据投保时间 和 执行的 SinSurFileMap, SinSurBaseMap, 校验是否存在福利重叠投保</p>
     *
     * @param sinSurFileId        当前校验的档案id
     * @param bsed                开始时间
     * @param bsled               结束时间
     * @param sinSurFileMap       人员下的档案, 按 boid 分组
     * @param sinSurBaseMap       社保的投保信息
     * @param welfareTypeId       险种id
     * @return 如果没有提示，返回 null，否则返回重叠的福利档案
     */
    public static DynamicObject welfareTypeInsuredFile(Long sinSurFileId,
                                                       Date bsed,
                                                       Date bsled,
                                                       Map<Long, List<DynamicObject>> sinSurFileMap,
                                                       Map<Long, List<DynamicObject>> sinSurBaseMap,
                                                       Long welfareTypeId) {

        // 获取当前档案的版本, 如果缴费结束时间为空, 设置一个固定值 2999-12-31
        List<DynamicObject> currentSinSurFiles = sinSurFileMap.get(sinSurFileId);

        // An open-ended range is closed with the far-future date from generateBsledDate, so
        // comparisons against it always have two ends.
        if (bsled == null) {
            bsled = generateBsledDate();
        }

        // currentSinSurFiles is null when sinSurFileId is not a key of sinSurFileMap, for example
        // when the filter removed it as abandoned. In that case there is nothing to check.
        if (currentSinSurFiles == null) {
            // Also reached when sinSurFileMap is empty.
            return null;
        }
        // Each element is a two-key map ("bsed", "bsled") holding one clipped period of the
        // checked file.
        List<Map<String, Date>> currentSinSurFileDatePeriods = new ArrayList<>(currentSinSurFiles.size());
        // 遍历当前档案的版本，记录其与投保时间重叠的时间片
        for (DynamicObject currentSinSurFile : currentSinSurFiles) {
            // Versions are compared with getTime inside checkTimesHasOverlap, so both dates of
            // every version must be non-null.
            Date currentSinSurFileBsed = currentSinSurFile.getDate("bsed");
            Date currentSinSurFileBsled = currentSinSurFile.getDate("bsled");

            // 判断档案 id 是否与当前的档案 id 相同, 如果档案福利状态不是正常的，就不校验
            if (!sinSurFileId.equals(currentSinSurFile.getLong("boid"))
                    || !HRStringUtils.equals("normal", currentSinSurFile.getString("sinsurstatus"))
                    || !checkTimesHasOverlap(currentSinSurFileBsed, currentSinSurFileBsled, bsed, bsled)) {
                continue;
            }
            Map<String, Date> sinSurFileDatePeriod = new HashMap<>(currentSinSurFiles.size());
            // The clipped period is the intersection: the later start and the earlier end.
            // Example: a version covering days 1–20 against a range of days 10–30 gives the period
            // 10–20.
            sinSurFileDatePeriod.put("bsed", currentSinSurFileBsed.compareTo(bsed) < 0 ? bsed : currentSinSurFileBsed);
            sinSurFileDatePeriod.put("bsled", currentSinSurFileBsled.compareTo(bsled) > 0 ? bsled : currentSinSurFileBsled);

            currentSinSurFileDatePeriods.add(sinSurFileDatePeriod);
        }

        // 当前档案没有与投保时间重叠的时间片，不必再校验
        if (currentSinSurFileDatePeriods.size() == 0) {
            return null;
        }

        // 用来存放与当前档案时间重叠的其他档案及重叠时间片
        // 比如: key:档案id, value:与当前档案重叠的时间片
        Map<Long, List<Map<String, Date>>> otherSinSurFileDatePeriodMap = new HashMap<>(16);

        // Second pass: intersect each normal version of every other file with every clipped period
        // of the checked file.
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            List<DynamicObject> sinSurFiles = entry.getValue();

            // The checked file is not compared with itself.
            if (sinSurFileId.equals(sinSurFileBoId)) {
                continue;
            }

            // 剔除掉当前档案后, 其他福利档案的时间片
            for (DynamicObject otherSinSurFile : sinSurFiles) {
                // 判断福利档案福利状态是否为正常
                if (!HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                    continue;
                }
                // 其它档案的时间片
                Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
                Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");

                // 遍历当前档案的时间片
                for (Map<String, Date> sinSurFileDatePeriod : currentSinSurFileDatePeriods) {
                    Date currentBsed = sinSurFileDatePeriod.get("bsed");
                    Date currentBsled = sinSurFileDatePeriod.get("bsled");
                    // 判断当前的档案是否与其他档案形成社保缴费时间上的重叠
                    if (checkTimesHasOverlap(otherSinSurFileBsed, otherSinSurFileBsled, currentBsed, currentBsled)) {
                        // 根据得到的重叠片段，再从其他档案的社保福利投保情况中依次比较
                        Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(currentSinSurFiles.size());
                        // Intersects again, so each stored period lies inside the requested range,
                        // a checked-file version and an other-file version. Example: another
                        // version covering days 5–15 against period 10–20 stores 10–15. Each
                        // overlapping (version, period) pair adds one entry, so the same other
                        // file can collect several periods.
                        otherSinSurFileDatePeriod.put("bsed", otherSinSurFileBsed.compareTo(currentBsed) < 0 ? currentBsed : otherSinSurFileBsed);
                        otherSinSurFileDatePeriod.put("bsled", otherSinSurFileBsled.compareTo(currentBsled) > 0 ? currentBsled : otherSinSurFileBsled);

                        List<Map<String, Date>> otherSinSurFileDatePeriods = otherSinSurFileDatePeriodMap
                                .computeIfAbsent(sinSurFileBoId, k -> new ArrayList<>());
                        otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
                    }
                }
            }
        }

        // 判断与其他的社保福利档案是否有时间上的重叠，如果没有，则直接返回, 如果有再进行后面的判断
        if (otherSinSurFileDatePeriodMap.size() == 0) {
            // No other file shares any time with the checked file, so no insurance can overlap.
            return null;
        }

        // 与当前档案有时间上重叠的其他社保档案
        for (Map.Entry<Long, List<Map<String, Date>>> entry : otherSinSurFileDatePeriodMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            // 需要判断的重叠时间片集合
            List<Map<String, Date>> otherSinSurFileDatePeriods = entry.getValue();
            // 根据社保档案 boId 获取社保投保情况
            List<DynamicObject> otherSinSurBases = sinSurBaseMap.get(sinSurFileBoId);

            // An other file with no base rows on this welfare type cannot cause an overlap.
            if (otherSinSurBases == null) {
                continue;
            }

            // 遍历重叠的福利档案的投保信息
            for (DynamicObject otherSinSurBase : otherSinSurBases) {
                // Needed because the batch path passes base rows of all welfare types.
                if (!welfareTypeId.equals(otherSinSurBase.getLong("welfaretype.id"))) {
                    continue;
                }

                // 投保信息的时间片
                Date otherSinSurBaseBsed = otherSinSurBase.getDate("bsed");
                Date otherSinSurBaseBsled = otherSinSurBase.getDate("bsled");

                // 判断重叠的福利档案中是否投保，如果投保，判断投保时间与重叠时间片是否重叠
                if (otherSinSurBase.getBoolean("insured")) {
                    // Only insured rows count. An uninsured row of the same type in the shared
                    // time is not an overlap.
                    for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
                        // 如果存在时间重叠的情况，则返回该重叠的档案, 只返回找到的第一个
                        if (checkTimesHasOverlap(otherSinSurFileDatePeriod.get("bsed"),
                                otherSinSurFileDatePeriod.get("bsled"),
                                otherSinSurBaseBsed,
                                otherSinSurBaseBsled)) {
                            // Returns the first version in query order of the first conflicting
                            // file found. Because the outer map is a HashMap, which file is
                            // returned when several conflict is not fixed.
                            return sinSurFileMap.get(sinSurFileBoId).get(0);
                        }
                    }
                }
            }
        }

        // null means none of the other files is insured on this welfare type during the shared
        // periods.
        return null;
    }

    /**
     * <p>批量校验福利重叠投保</p>
     *
     * @param sinSurFileDys 档案列表
     * @return 结果
     */
    public static Map<Long, Map<String, DynamicObject>> validateWelfareTypeInsuredFile(
            List<DynamicObject> sinSurFileDys) {
        // A null list yields null, whereas a list with no conflicts yields an empty map; callers
        // must handle both.
        if (sinSurFileDys == null) {
            return null;
        }

        // 所有需要校验的档案的人员索引
        Set<Long> personIndexIds = new HashSet<>(sinSurFileDys.size());

        // Only files whose sinsurstatus is normal are checked, so only their persons are
        // preloaded; the loop below skips the same files.
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            if (HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                personIndexIds.add(sinSurFileDy.getLong("personindexid"));
            }
        }

        // Keyed by the checked file's boid. Each value holds the conflicting other file under
        // "hcsi_sinsurfile" and its insured base row under "hcsi_sinsurbase", and at most one
        // conflict is kept per file.
        Map<Long, Map<String, DynamicObject>> results = new HashMap<>(sinSurFileDys.size());
        // map<personIndexId, map<"hcsi_sinsurfile", List<DynamicObject>>>
        // map<personIndexId, map<"hcsi_sinsurbase", List<DynamicObject>>>
        // 获取所有档案的人员索引下的福利情况
        Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases =
                SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, null);
        // No preloaded data at all returns null rather than an empty result.
        if (personIndexSinSurBases.size() == 0) {
            return null;
        }

        // 遍历当前需要校验的档案
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            if (!HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                continue;
            }
            // 当前行的档案的人员索引
            long personIndexId = sinSurFileDy.getLong("personindexid");
            // 当前档案的 boId
            long currentSinSurFileBoId = sinSurFileDy.getLong("boid");
            // 根据人员索引获取当前人员下的社保福利信息
            Map<String, List<DynamicObject>> map = personIndexSinSurBases.get(personIndexId);
            // A person absent from the preload has nothing to compare against.
            if (map == null) {
                continue;
            }
            // 当前人员下的所有档案的投保信息
            List<DynamicObject> allSinSurBases = map.get("hcsi_sinsurbase");
            // 当前人员下的所有档案
            List<DynamicObject> sinSurFilesTemp = map.get("hcsi_sinsurfile");

            // Both lists are needed: files to find time overlaps, base rows to find insured
            // welfare types.
            if (sinSurFilesTemp == null || allSinSurBases == null) {
                continue;
            }

            // 将当前人员下的所有档案的 list 集合转化为 map
            Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(sinSurFilesTemp.size());
            // Groups this person's file versions by boid so each key is one file.
            for (DynamicObject dynamicObject : sinSurFilesTemp) {
                List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(
                        dynamicObject.getLong("boid"), k -> new ArrayList<>());
                sinSurFiles.add(dynamicObject);
            }

            // A single file has no other file to overlap with.
            if (sinSurFileMap.size() == 1) {
                continue;
            }

            // 将当前人员下的所有档案的所有投保信息的 list集合转化为 map, sinsurfile.id 为 key
            Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.size());
            // Grouped by sinsurfile.id and looked up below with the checked file's boid.
            for (DynamicObject dynamicObject : allSinSurBases) {
                List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(
                        dynamicObject.getLong("sinsurfile.id"), k -> new ArrayList<>());
                sinSurBases.add(dynamicObject);
            }

            // 当前福利档案的福利投保情况
            List<DynamicObject> currentFileSinSurBases = sinSurBaseMap.get(sinSurFileDy.getLong("boid"));
            // The checked file has no base rows, so it insures nothing that could overlap.
            if (currentFileSinSurBases == null) {
                continue;
            }

            // 将当前人员下的所有投保信息按险种分组
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap =
                    new HashMap<>(currentFileSinSurBases.size());
            // Groups the base rows of all the person's files, not just the checked one, by welfare
            // type. validateCurrentFileSinSurBase later keeps the checked file's rows, and
            // validateOtherFileSinSurBase the other file's rows.
            for (DynamicObject dynamicObject : allSinSurBases) {
                List<DynamicObject> sinSurBaseByWelfareType =
                        sinSurBaseByWelfareTypeMap.computeIfAbsent(
                                dynamicObject.getLong("welfaretype.id"),
                                k -> new ArrayList<>());
                sinSurBaseByWelfareType.add(dynamicObject);
            }

            // 当前档案中每种福利的投保时间片, 按照险种分组
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps =
                    new HashMap<>(sinSurBaseByWelfareTypeMap.size());

            // 收集当前档案中每种福利的投保时间片
            validateCurrentFileSinSurBase(sinSurFileDy,
                    sinSurBaseByWelfareTypeMap,
                    currentSinSurFileDatePeriodMaps);

            // 将当前档案每种福利的时间片与人员索引下其他档案的福利时间进行比较, 判断是否存在重叠
            for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileMap.entrySet()) {
                // Compares the checked file with each of the person's files in turn and stops at
                // the first one that yields a conflict; the checked file itself is skipped inside.
                if (validateCurrentFileInOtherSinSurBase(results, currentSinSurFileBoId,
                        sinSurBaseByWelfareTypeMap, currentSinSurFileDatePeriodMaps, entry)) {
                    break;
                }
            }
        }

        // Files without a conflict simply have no key in the returned map.
        return results;
    }

    /**
     * <p>校验当前档案中的福利是否与其它档案中的福利存在重叠投保</p>
     *
     * @param results                       已经校验的重叠投保的数据
     * @param currentSinSurFileBoId         当前档案的 boId
     * @param sinSurBaseByWelfareTypeMap    按险种分组的投保信息
     * @param currentSinSurFileDatePeriodMaps     当前档案中每种福利的时间片
     * @param entry                         另外的档案数据
     * @return                              是否找到重叠投保
     */
    private static boolean validateCurrentFileInOtherSinSurBase(
            Map<Long, Map<String, DynamicObject>> results,
            long currentSinSurFileBoId,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps,
            Map.Entry<Long, List<DynamicObject>> entry) {
        // The map key is the other file's boid. It is unboxed to compare with the primitive
        // current boid.
        Long sinSurFileId = entry.getKey();

        if (sinSurFileId == currentSinSurFileBoId) {
            return false;
        }

        // 其他档案的集合
        List<DynamicObject> otherSinSurFiles = entry.getValue();

        // 取当前档案和每个其他档案进行对比
        for (DynamicObject otherSinSurFile : otherSinSurFiles) {
            // Versions of the other file that are not normal do not count.
            if (!HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                continue;
            }
            Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
            Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");

            // 将当前档案每种福利的时间片与其他档案的福利投保时间进行比较，判断是否存在重叠投保
            for (Map.Entry<Long, List<Map<String, Date>>> entrySet : currentSinSurFileDatePeriodMaps.entrySet()) {
                Long welfareTypeId = entrySet.getKey();
                // A new list for each (other version, welfare type) pair. It collects where this
                // version overlaps the checked file's insured periods of that type.
                List<Map<String, Date>> otherSinSurFileDatePeriods = new ArrayList<>();
                List<Map<String, Date>> currentSinSurFileDatePeriods = entrySet.getValue();


                // 其他档案和当前档案上的福利时间片比较
                validateOtherFileInOtherSinSurBase(otherSinSurFileBsed,
                        otherSinSurFileBsled,
                        otherSinSurFileDatePeriods,
                        currentSinSurFileDatePeriods);

                // Returns true as soon as a conflict is recorded in results, which ends the search
                // for this checked file.
                if (validateOtherFileSinSurBase(results,
                        currentSinSurFileBoId,
                        sinSurBaseByWelfareTypeMap,
                        sinSurFileId,
                        otherSinSurFile,
                        welfareTypeId,
                        otherSinSurFileDatePeriods)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <p>校验当前档案与其他档案的福利投保情况是否存在重叠投保</p>
     *
     * @param results            已经校验的重叠投保的数据
     * @param currentSinSurFileBoId         当前福利档案boId
     * @param sinSurBaseByWelfareTypeMap    按险种分组的投保信息
     * @param sinSurFileId                  当前比较的人员索引下的档案 id
     * @param otherSinSurFile               其他档案
     * @param welfareTypeId                 当前比较的险种
     * @param otherSinSurFileDatePeriods    其他档案与当前档案重叠的时间片集合
     * @return                              是否存在重叠投保
     */
    private static boolean validateOtherFileSinSurBase(
            Map<Long, Map<String, DynamicObject>> results,
            long currentSinSurFileBoId,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Long sinSurFileId,
            DynamicObject otherSinSurFile,
            Long welfareTypeId,
            List<Map<String, Date>> otherSinSurFileDatePeriods) {
        /*
         * 如果其他档案存在与当前档案相同的福利，并且投保时间与重叠时间片存在重叠,
         * 则记录该档案与投保信息
         */
        for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
            // Each period is already the intersection of the checked file's insured period with
            // the other file's version.
            Date otherSinSurFileBaseBsed = otherSinSurFileDatePeriod.get("bsed");
            Date otherSinSurFileBaseBsled = otherSinSurFileDatePeriod.get("bsled");

            // Never null here, because the welfare-type keys of the checked file's period map come
            // from this same map.
            List<DynamicObject> otherSinSurBases = sinSurBaseByWelfareTypeMap.get(welfareTypeId);
            for (DynamicObject otherSinSurBase : otherSinSurBases) {
                // The by-type list mixes all the person's files, so rows not belonging to the
                // other file are skipped.
                if (otherSinSurBase.getLong("sinsurfile.id") != sinSurFileId) {
                    continue;
                }

                Date otherSinSurBaseBsed = otherSinSurBase.getDate("bsed");
                Date otherSinSurBaseBsled = otherSinSurBase.getDate("bsled");

                // A conflict needs an insured row of the other file whose closed range touches the
                // shared period. Example: shared period 10–15 and base row 15–40 conflict, because
                // the range ends are inclusive.
                if (otherSinSurBase.getBoolean("insured")
                        && checkTimesHasOverlap(
                                otherSinSurFileBaseBsed,
                                otherSinSurFileBaseBsled,
                                otherSinSurBaseBsed,
                                otherSinSurBaseBsled)) {
                    Map<String, DynamicObject> result = new HashMap<>(16);
                    result.put("hcsi_sinsurfile", otherSinSurFile);
                    result.put("hcsi_sinsurbase", otherSinSurBase);
                    // put overwrites any earlier conflict for the same boid. In practice only one
                    // is stored, because the caller stops after the first true.
                    results.put(currentSinSurFileBoId, result);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <p>收集当前档案中每种已投保福利与档案时间重叠的时间片</p>
     *
     * @param sinSurFileDy                  当前档案
     * @param sinSurBaseByWelfareTypeMap    按险种分组的投保信息
     * @param currentSinSurFileDatePeriodMaps     当前档案中每种福利的时间片
     */
    private static void validateCurrentFileSinSurBase(
            DynamicObject sinSurFileDy,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps) {
        // The file's own range bounds each insured period collected here.
        Date sinSurFileDyBsed = sinSurFileDy.getDate("bsed");
        Date sinSurFileDyBsled = sinSurFileDy.getDate("bsled");

        // An open-ended file is closed with the far-future date so it can be compared.
        if (sinSurFileDyBsled == null) {
            sinSurFileDyBsled = generateBsledDate();
        }

        // 抽取当前档案中每个福利的投保时间
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurBaseByWelfareTypeMap.entrySet()) {
            Long welfareTypeId = entry.getKey();
            List<DynamicObject> sinSurBases = entry.getValue();

            // Keeps only insured rows of this file (sinsurfile.id equal to the file's boid) whose
            // range touches the file's range.
            for (DynamicObject sinSurBase : sinSurBases) {
                // 投保信息的缴费开始和结束时间
                Date currentSinSurBaseBsed = sinSurBase.getDate("bsed");
                Date currentSinSurBaseBsled = sinSurBase.getDate("bsled");

                // 只处理当前档案下已投保且与档案时间重叠的投保信息
                if (sinSurBase.getLong("sinsurfile.id") != sinSurFileDy.getLong("boid")
                        || !sinSurBase.getBoolean("insured")
                        || !checkTimesHasOverlap(
                                currentSinSurBaseBsed,
                                currentSinSurBaseBsled,
                                sinSurFileDyBsed,
                                sinSurFileDyBsled)) {
                    continue;
                }

                Map<String, Date> sinSurFileDatePeriod = new HashMap<>(sinSurBases.size());
                // Clips the base row to the file range. Example: a base row covering days 1–30 in
                // a file starting on day 10 with no end gives the period 10–30.
                sinSurFileDatePeriod.put(
                        "bsed",
                        currentSinSurBaseBsed.compareTo(sinSurFileDyBsed) < 0 ? sinSurFileDyBsed : currentSinSurBaseBsed);
                sinSurFileDatePeriod.put(
                        "bsled",
                        currentSinSurBaseBsled.compareTo(sinSurFileDyBsled) > 0 ? sinSurFileDyBsled : currentSinSurBaseBsled);

                // Periods are grouped by welfare type so each type is later compared only with the
                // other file's rows of the same type.
                List<Map<String, Date>> sinSurFileDatePeriods =
                        currentSinSurFileDatePeriodMaps.computeIfAbsent(welfareTypeId, k -> new ArrayList<>());
                sinSurFileDatePeriods.add(sinSurFileDatePeriod);
            }
        }
    }

    /**
     * <p>其他档案与当前档案的福利之间存在时间上的重叠</p>
     *
     * @param otherSinSurFileBsed                其他档案的开始时间
     * @param otherSinSurFileBsled               其他档案的结束时间
     * @param otherSinSurFileDatePeriods         其他档案与当前档案形成重叠的时间片集合
     * @param currentSinSurFileDatePeriods        当前档案中的时间片
     */
    private static void validateOtherFileInOtherSinSurBase(
            Date otherSinSurFileBsed,
            Date otherSinSurFileBsled,
            List<Map<String, Date>> otherSinSurFileDatePeriods,
            List<Map<String, Date>> currentSinSurFileDatePeriods) {
        // Appends into otherSinSurFileDatePeriods, which the caller owns and passes on. Nothing is
        // returned.
        for (Map<String, Date> currentSinSurFileDatePeriod : currentSinSurFileDatePeriods) {
            Date currentSinSurFileBsed = currentSinSurFileDatePeriod.get("bsed");
            Date currentSinSurFileBsled = currentSinSurFileDatePeriod.get("bsled");

            // 判断其他档案是否与当前档案的时间片形成时间上的重叠
            if (checkTimesHasOverlap(
                    otherSinSurFileBsed,
                    otherSinSurFileBsled,
                    currentSinSurFileBsed,
                    currentSinSurFileBsled)) {
                // 根据得到的重叠片段，再从其他档案的社保福利投保情况中依次比较
                Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(currentSinSurFileDatePeriods.size());
                // Intersection of the other version with the insured period. Example: other
                // version 1–12 and period 10–30 give 10–12.
                otherSinSurFileDatePeriod.put(
                        "bsed",
                        otherSinSurFileBsed.compareTo(currentSinSurFileBsed) < 0 ? currentSinSurFileBsed : otherSinSurFileBsed);
                otherSinSurFileDatePeriod.put(
                        "bsled",
                        otherSinSurFileBsled.compareTo(currentSinSurFileBsled) > 0 ? currentSinSurFileBsled : otherSinSurFileBsled);

                otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
            }
        }
    }

    /**
     * <p>过滤已作废(状态为 E)的档案</p>
     *
     * @param sinSurFileMap 档案
     */
    public static void filterAbandonedSinSurFile(Map<Long, List<DynamicObject>> sinSurFileMap) {
        // Deletes through the iterator because that is how entries can be removed while iterating.
        // Calling remove on a HashMap inside this loop would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator =
                sinSurFileMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
            List<DynamicObject> value = entry.getValue();

            for (DynamicObject dynamicObject : value) {
                // A single version with status E drops the whole file with all its versions, and
                // the break stops scanning a list that is already removed.
                if (HRStringUtils.equals("E", dynamicObject.getString("status"))) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * <p>查询缴纳方对应的社保基数设置</p>
     *
     * @param bsed           开始时间
     * @param welfarePayerId 缴纳方 id
     * @param orgQFilter     组织过滤条件
     * @return 社保基数设置
     */
    public static List<DynamicObject> querySinSurStd(Date bsed,
                                                     Long welfarePayerId,
                                                     QFilter orgQFilter) {
        // With no relationship row covering the date there are no standards to offer, so null is
        // returned, not an empty list.
        DynamicObject coandDimRef = queryCoandDimRef(bsed, welfarePayerId);
        if (coandDimRef == null) {
            return null;
        }

        // mulsinsurstd is a multi-select field. Each row's fbasedataid.id is the id of one
        // selected sitbs_sinsurstd.
        DynamicObjectCollection dynamicObjectCollection = coandDimRef.getDynamicObjectCollection("mulsinsurstd");
        List<Long> sinSurStdIds = new ArrayList<>(dynamicObjectCollection.size());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            sinSurStdIds.add(dynamicObject.getLong("fbasedataid.id"));
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter idQFilter = new QFilter("id", "in", sinSurStdIds);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        idQFilter.and(enableQFilter);
        idQFilter.and(statusQFilter);

        // The organization filter is optional and, when given, is ANDed onto the id, enable and
        // status conditions.
        if (orgQFilter != null) {
            idQFilter.and(orgQFilter);
        }
        DynamicObject[] query = hrBaseServiceHelper.query("bsed,stdentryentity.insurtype", new QFilter[] {idQFilter});

        // Arrays.asList gives a fixed-size list backed by the query array, so callers cannot add
        // or remove elements.
        return Arrays.asList(query);
    }

    /**
     * <p>查询缴纳方在指定时间的基数设置对应关系</p>
     *
     * @param bsed           查询时使用的时间
     * @param welfarePayerId 缴纳方id
     * @return 对应关系版本
     */
    public static DynamicObject queryCoandDimRef(Date bsed, Long welfarePayerId) {
        // Returns the sitbs_coanddimref row for one welfare payer whose closed range contains the
        // date, among effective rows whose iscurrentversion is false. queryOne yields at most one
        // row.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter welfarePayerFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        bsedFilter.and(bsledFilter);
        bsedFilter.and(dataStatusFilter);
        bsedFilter.and(welfarePayerFilter);
        bsedFilter.and(versionFilter);

        return hrBaseServiceHelper.queryOne(BaseDataHisHelper.getSelectProperties("sitbs_coanddimref"), bsedFilter);
    }

    /**
     * <p>查询员工的入职日期</p>
     *
     * @param employeeId 员工id
     * @return 员工的入职日期
     */
    public static Date queryEmployeeStartDate(long employeeId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        // Loads the employee by primary key; a missing employee gives null instead of a date.
        DynamicObject employee = hrBaseServiceHelper.queryOne(Long.valueOf(employeeId));
        if (employee == null) {
            return null;
        }
        return employee.getDate("startdate");
    }

    /**
     * <p>查询险种下系统定义的福利所对应的社保福利项目</p>
     *
     * @param welfareTypeIds         险种id
     * @param insuranceTypeAttrs     系统定义的福利
     * @return 险种下系统福利对应的福利项目id
     */
    public static Map<Long, Map<Long, Long>> queryWelfareTypeInsuranceTypeAttrInsurItem(
            final List<Long> welfareTypeIds,
            final Collection<Long> insuranceTypeAttrs) {
        final Map<Long, Map<Long, Long>> welfareTypeInsuranceTypeAttrInsurItemMap =
                new HashMap<>(welfareTypeIds.size());
        // Prefills 0 for every requested attribute of every requested welfare type, so callers can
        // call get without a null check. 0 means the config names no item for that attribute.
        for (final Long welfareTypeId : welfareTypeIds) {
            final Map<Long, Long> insuranceTypeAttrInsurItemMap = new HashMap<>(insuranceTypeAttrs.size());
            for (final Long insuranceTypeAttr : insuranceTypeAttrs) {
                insuranceTypeAttrInsurItemMap.put(insuranceTypeAttr, 0L);
            }
            welfareTypeInsuranceTypeAttrInsurItemMap.put(welfareTypeId, insuranceTypeAttrInsurItemMap);
        }

        final HRBaseServiceHelper hrBaseServiceHelper =
                new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        final QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        final QFilter enableQFilter = new QFilter("enable", "=", "1");
        final QFilter statusQFilter = new QFilter("status", "=", "C");
        final QFilter currentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        final DynamicObject[] sinSurStdCfgDynamicObjects =
                hrBaseServiceHelper.query(
                        "rentryentity.insuritem,insurtype",
                        new QFilter[] {inSurTypeQFilter});

        // Uses the same config conditions as querySinSurStdCfg.
        for (final DynamicObject sinSurStdCfgDynamicObject : sinSurStdCfgDynamicObjects) {
            final Long welfareTypeId = sinSurStdCfgDynamicObject.getLong("insurtype.id");
            // Never null, because the query only returns configs whose insurtype is one of
            // welfareTypeIds.
            final Map<Long, Long> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrInsurItemMap.get(welfareTypeId);
            final DynamicObjectCollection rentryentity =
                    sinSurStdCfgDynamicObject.getDynamicObjectCollection("rentryentity");
            for (final DynamicObject dynamicObject : rentryentity) {
                final DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                // Attributes that were not requested are ignored. When several rows carry the same
                // attribute, the last one wins. Example: a request for attribute A with a row
                // whose item 7 has attribute A yields A→7; unrequested attributes stay absent and
                // requested ones without a row stay 0.
                if (insuranceTypeAttrMap.containsKey(insuranceItem.getLong("insurancetypeattr.id"))) {
                    insuranceTypeAttrMap.put(
                            insuranceItem.getLong("insurancetypeattr.id"),
                            insuranceItem.getLong("id"));
                }
            }
        }

        return welfareTypeInsuranceTypeAttrInsurItemMap;
    }

    /**
     * <p>查询系统定义福利在当前险种中的设置</p>
     *
     * @param welfareTypeIds     险种id
     * @param insuranceTypeAttrs 系统福利
     * @return 系统福利在当前险种中的设置
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(final Collection<Long> welfareTypeIds,
                                                                              final Collection<Long> insuranceTypeAttrs) {
        final Map<Long, Map<Long, Boolean>> result = new HashMap<>(welfareTypeIds.size());
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");

        // Starts every requested (welfare type, attribute) pair at FALSE. TRUE below means some
        // config entry's item carries that attribute.
        for (final Long welfareTypeId : welfareTypeIds) {
            final Map<Long, Boolean> map = new HashMap<>(insuranceTypeAttrs.size());
            for (final Long insuranceTypeAttrId : insuranceTypeAttrs) {
                map.put(insuranceTypeAttrId, Boolean.FALSE);
            }
            result.put(welfareTypeId, map);
        }

        final QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        final QFilter enableQFilter = new QFilter("enable", "=", "1");
        final QFilter statusQFilter = new QFilter("status", "=", "C");
        final QFilter currentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        final DynamicObject[] sinSurStdCfgDynamicObjects =
                hrBaseServiceHelper.query(
                        "rentryentity.insuritem,insurtype",
                        new QFilter[] {inSurTypeQFilter});
        for (final DynamicObject sinSurStdCfgDynamicObject : sinSurStdCfgDynamicObjects) {
            final Long welfareTypeId = sinSurStdCfgDynamicObject.getLong("insurtype.id");
            final Map<Long, Boolean> insuranceTypeAttrMap = result.get(welfareTypeId);
            final DynamicObjectCollection rentryentity = sinSurStdCfgDynamicObject.getDynamicObjectCollection("rentryentity");
            for (final DynamicObject dynamicObject : rentryentity) {
                final DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                // Only requested attributes are set, so the inner maps never gain extra keys.
                if (insuranceTypeAttrMap.containsKey(insuranceItem.getLong("insurancetypeattr.id"))) {
                    insuranceTypeAttrMap.put(insuranceItem.getLong("insurancetypeattr.id"), Boolean.TRUE);
                }
            }
        }

        return result;
    }

    /**
     * <p>根据社保基数设置获取员工在各险种下系统福利项目的值</p>
     *
     * @param welfareTypeIds     险种id
     * @param systemWelfareTypeMap 系统福利项目
     * @param sinSurStdVersion   社保基数设置版本
     * @param employeeId         人员id
     * @param placeOfWelfareId   福利发放地的异动在异动表中的 placeofwelfare 值
     * @param bsed               开始时间
     * @return 执行结果
     */
    public static Map<Long, Map<Long, String>> parseSinSurStd(List<Long> welfareTypeIds,
                                                              Map<String, Long> systemWelfareTypeMap,
                                                              DynamicObject sinSurStdVersion,
                                                              long employeeId,
                                                              Long placeOfWelfareId,
                                                              Date bsed) {
        // 最终的结果集
        Map<Long, Map<Long, String>> result = new HashMap<>(systemWelfareTypeMap.size());

        // Every welfare type gets an entry with a null value for each system item id. Callers
        // therefore always find the keys even when no standard version or match exists.
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, String> map = new HashMap<>(systemWelfareTypeMap.size());
            for (Map.Entry<String, Long> mapEntry : systemWelfareTypeMap.entrySet()) {
                map.put(mapEntry.getValue(), null);
            }
            result.put(welfareTypeId, map);
        }

        // Without a standard version every value stays null; no further query runs.
        if (sinSurStdVersion == null) {
            return result;
        }

        // 查询员工的社保人员信息版本
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, employeeId, placeOfWelfareId);

        // map<险种, map<系统福利, 福利项目>>
        Map<Long, Map<Long, Long>> welfareTypeInsuranceTypeAttrInsurItemMap =
                queryWelfareTypeInsuranceTypeAttrInsurItem(welfareTypeIds, systemWelfareTypeMap.values());

        // The person version and the item map are queried only after the null check, so a missing
        // standard costs no extra queries.
        DynamicObjectCollection stdEntryEntities = sinSurStdVersion.getDynamicObjectCollection("stdentryentity");
        // 遍历所有的险种
        for (Long welfareTypeId : welfareTypeIds) {
            // 根据险种从社保基数中拉取当前险种的社保数据
            for (DynamicObject stdEntryEntity : stdEntryEntities) {
                // 判断当前分录是否是当前的险种
                if (!welfareTypeId.equals(stdEntryEntity.getLong("insurtype.id"))) {
                    continue;
                }

                // Already present from the prefill above, so put below only replaces the null
                // placeholders.
                Map<Long, String> systemValueMap = result.get(welfareTypeId);
                // 当前险种下的所有的系统级别福利项目
                Map<Long, Long> insuranceTypeAttrInsurItemMap = welfareTypeInsuranceTypeAttrInsurItemMap.get(welfareTypeId);
                // 当前的基数设置下的某个险种下的福利项目
                DynamicObjectCollection subEntryEntities = stdEntryEntity.getDynamicObjectCollection("subentryentity");

                // stddim and isstddim are per welfare-type entry and decide whether a sub-entry
                // value applies to everyone or must match the person's register type or category.
                String stdDim = stdEntryEntity.getString("stddim");
                boolean isStdDim = stdEntryEntity.getBoolean("isstddim");

                // 遍历所有的系统级别福利项目进行赋值
                for (Map.Entry<String, Long> mapEntry : systemWelfareTypeMap.entrySet()) {
                    String itemValue = null;

                    for (DynamicObject subEntryEntity : subEntryEntities) {
                        // The config gives the item id for this system attribute, or 0 when it has
                        // none. The get is non-null because the item map was built from these same
                        // attribute ids.
                        if (!insuranceTypeAttrInsurItemMap
                                .get(mapEntry.getValue())
                                .equals(subEntryEntity.getLong("insuritem.id"))) {
                            continue;
                        }

                        // 不启用标准维度的时候直接赋值就行
                        if (!isStdDim) {
                            // Without a standard dimension the first sub-entry with the matching
                            // item wins.
                            itemValue = subEntryEntity.getString("itemvalue");
                            break;
                        }

                        if (sinSurPersonVersion == null) {
                            // With a dimension but no person record covering the date, nothing can
                            // match and the value stays null.
                            break;
                        }

                        // Tries each sub-entry for the item in order and stops at the first whose
                        // dimension matches the person. Otherwise itemValue keeps the last
                        // attempt's null.
                        itemValue = enableStdDimGetValue(
                                sinSurPersonVersion,
                                stdDim,
                                subEntryEntity,
                                "itemvalue");

                        if (HRStringUtils.isNotEmpty(itemValue)) {
                            break;
                        }
                    }

                    // Overwrites the placeholder, possibly with null. If two header entries share
                    // one welfare type, the later entry's result stands.
                    systemValueMap.put(mapEntry.getValue(), itemValue);
                }
            }
        }
        return result;
    }

    /**
     * <p>启用标准维度获取截位代码和明细值的方法</p>
     *
     * @param sinSurPersonVersion 社保人员异动数据
     * @param stdDim              标准维度
     * @param subEntryEntity      基数设置的福利项目明细录入数据
     * @param filedKey            要获取值的单据体关键字
     * @return 异动所对应的标准维度的值
     */
    public static String enableStdDimGetValue(DynamicObject sinSurPersonVersion,
                                              String stdDim,
                                              DynamicObject subEntryEntity,
                                              String filedKey) {
        String truncationCode = null;
        // splitStdDim drops empty segments, so the number of dimensions left decides which branch
        // applies.
        List<String> stdDims = splitStdDim(stdDim);
        long registerTypeId = subEntryEntity.getLong("registertype.id");
        long categoryId = subEntryEntity.getLong("category.id");

        // One dimension "0" matches on register type, and any other single dimension matches on
        // category; each requires a non-zero sub-entry id equal to the person's. Zero or two or
        // more dimensions require both ids to equal the person's, with no non-zero guard. Example:
        // with "0,1", sub-entry register 5 and category 9 match a person with register 5 and
        // category 9.
        if (stdDims.size() == 1) {
            if ("0".equals(stdDims.get(0))) {
                if ((registerTypeId != 0L)
                        && (registerTypeId == sinSurPersonVersion.getLong("registertype.id"))) {
                    truncationCode = subEntryEntity.getString(filedKey);
                }
            } else {
                if ((categoryId != 0L)
                        && (categoryId == sinSurPersonVersion.getLong("category.id"))) {
                    truncationCode = subEntryEntity.getString(filedKey);
                }
            }
        } else if (((registerTypeId == sinSurPersonVersion.getLong("registertype.id"))
                && (categoryId == sinSurPersonVersion.getLong("category.id")))) {
            truncationCode = subEntryEntity.getString(filedKey);
        }

        return truncationCode;
    }

    private static List<String> splitStdDim(String stdDim) {
        // String.split takes a regular expression and drops trailing empty strings; the loop
        // removes inner empty segments. Example: ",0,,1" gives ["0","1"].
        String[] split = stdDim.split(",");
        List<String> stdDims = new ArrayList<>(split.length);
        for (String s : split) {
            if (HRStringUtils.isNotEmpty(s)) {
                stdDims.add(s);
            }
        }

        return stdDims;
    }

    // endregion

    // region 处理数据
    /**
     * <p>创建需要更新的异动数据</p>
     *
     * @param hrBaseServiceHelper 基数服务
     * @param sourceDataEntity 源数据
     * @return 需要更新的数据
     */
    public static DynamicObject createChangedDynamicObject(HRBaseServiceHelper hrBaseServiceHelper,
                                                           DynamicObject sourceDataEntity) {
        // setAllField leaves out id, masterid, boid, description, the dates, datastatus, *_id
        // properties and entry collections. The caller must set those it needs on the returned
        // object.
        DynamicObject sinSurFileStd = setAllField(sourceDataEntity, hrBaseServiceHelper);
        // 沿用源数据的 boid
        sinSurFileStd.set("boid", sourceDataEntity.getLong("boid"));

        return sinSurFileStd;
    }

    /**
     * <p>创建新的社保投保信息数据</p>
     *
     * @param hrBaseServiceHelper 基数服务
     * @param sourceDataEntity 福利档案的基数设置数据
     * @param dynamicObject 基数异动信息数据
     * @param insuranceItemMap 按险种分组的系统福利项目
     * @return 新的社保投保信息数据
     */
    public static DynamicObject createNewSinSurBase(HRBaseServiceHelper hrBaseServiceHelper,
                                                    DynamicObject sourceDataEntity,
                                                    DynamicObject dynamicObject,
                                                    Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // Starts from an empty hcsi_sinsurbase-shaped object produced by the given service helper.
        // The standard and file references come from the filestd source; the dates, type, insured
        // flag and description come from the input row.
        DynamicObject sinSurBase = hrBaseServiceHelper.generateEmptyDynamicObject();

        // store standard table id
        sinSurBase.set(SIN_SUR_STD, sourceDataEntity.get(SIN_SUR_STD));

        // store social security welfare file
        sinSurBase.set(SIN_SUR_FILE, sourceDataEntity.get(SIN_SUR_FILE));

        // store socialsecurityfilestd
        sinSurBase.set(FILE_SIN_SUR_STD, sourceDataEntity);

        // effective start date
        sinSurBase.set("bsed", dynamicObject.get(ENTRY_BSED));

        // effective end date
        sinSurBase.set("bsled", dynamicObject.get(ENTRY_BSLED));

        // welfare type
        sinSurBase.set(WELFARE_TYPE, getWelfareType(dynamicObject.getLong(WELFARE_TYPE_ID)));

        // is insured
        sinSurBase.set("insured", dynamicObject.get(INSURED));

        // description
        sinSurBase.set("description", dynamicObject.get(ENTRY_DESCRIPTION));

        // create entry
        DynamicObjectCollection sinSurBaseEntries =
                createEntry(sinSurBase, dynamicObject, hrBaseServiceHelper, insuranceItemMap);
        // createEntry adds rows to the base's existing entryentity collection and returns that
        // same collection, so this set stores the collection the base already holds.
        sinSurBase.set("entryentity", sinSurBaseEntries);

        return sinSurBase;
    }

    /**
     * <p>设置对应的值到新的数据体当中</p>
     *
     * @param sourceDataEntity 被复制的数据
     * @param hrBaseServiceHelper 基数服务
     * @return 已经赋值的数据
     */
    public static DynamicObject setAllField(DynamicObject sourceDataEntity, HRBaseServiceHelper hrBaseServiceHelper) {
        // Starts from an empty object of the helper's entity and copies only properties present on
        // the source's type.
        DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection collection = sourceDataEntity.getDataEntityType().getProperties();

        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();

            // Skipped names are identity, version and date fields, multilanguagetext and anything
            // ending in _id; entry collections (EntryProp) are skipped by type. Copying them would
            // tie the new object to the source's identity and rows.
            if (HRStringUtils.equals(propertyName, "id")
                    || HRStringUtils.equals(propertyName, "masterid")
                    || HRStringUtils.equals(propertyName, "description")
                    || HRStringUtils.equals(propertyName, "bsed")
                    || HRStringUtils.equals(propertyName, "bsled")
                    || HRStringUtils.equals(propertyName, "multilanguagetext")
                    || propertyName.endsWith("_id")
                    || HRStringUtils.equals(propertyName, "boid")
                    || HRStringUtils.equals(propertyName, "datastatus")
                    || entityProperty instanceof EntryProp) {
                return;
            }

            // Every remaining property is copied from the source by the same name, so the helper's
            // entity must define each such name.
            dynamicObject.set(propertyName, sourceDataEntity.get(propertyName));
        });

        return dynamicObject;
    }

    /**
     * <p>根据 id 获取 welfaretype</p>
     *
     * @param pkValue welfaretype 的主键值
     * @return welfaretype 数据
     */
    public static DynamicObject getWelfareType(Long pkValue) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        // Loads the sitbs_welfaretype row by primary key.
        return hrBaseServiceHelper.queryOne(pkValue);
    }

    /**
     * <p>创建社保设置基数明细</p>
     *
     * @param sinSurBase             社保基数信息
     * @param dynamicObject          社保投保信息
     * @param hrBaseServiceHelper    hr基础服务类
     * @param insuranceItemMap       系统级别福利设置
     * @return 新增的分录中的基数设置明细数据
     */
    public static DynamicObjectCollection createEntry(DynamicObject sinSurBase,
                                                      DynamicObject dynamicObject,
                                                      HRBaseServiceHelper hrBaseServiceHelper,
                                                      Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // Appends to the base's own entry collection. Calling this twice on one base would add a
        // second set of rows.
        DynamicObjectCollection dynamicObjectCollection =
                sinSurBase.getDynamicObjectCollection("entryentity");

        for (Map.Entry<String, Long> mapEntry : FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            DynamicObject sinSurBaseEntry = hrBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");

            // The item map is keyed first by welfare type and then by attribute id. When the type
            // is missing, insuranceitem is left unset but the row is still added.
            Map<Long, DynamicObject> map = insuranceItemMap.get(dynamicObject.getLong(WELFARE_TYPE_ID));

            if (map != null) {
                sinSurBaseEntry.set(INSURANCE_ITEM, map.get(mapEntry.getValue()));
            }

            // insurance item attr
            sinSurBaseEntry.set(INSURANCE_PROP, mapEntry.getValue());
            // The input row's field named by the map key (personalcontribution or
            // companycontribution) becomes this row's numvalue.
            sinSurBaseEntry.set(NUM_VALUE, dynamicObject.get(mapEntry.getKey()));
            dynamicObjectCollection.add(sinSurBaseEntry);
        }
        return dynamicObjectCollection;
    }

    /**
     * <p>时间重合校验</p>
     *
     * @param dynaStartTime 动态时间开始时间
     * @param dynaEndTime 动态时间结束时间
     * @param fixedStartTime 指定时间的开始时间
     * @param fixedEndTime 指定时间的结束时间
     * @return 动态时间是否与指定时间重合
     */
    public static Boolean checkTimesHasOverlap(Date dynaStartTime,
                                               Date dynaEndTime,
                                               Date fixedStartTime,
                                               Date fixedEndTime) {
        // Both ranges are closed, so ranges that only touch count as overlapping. Example: days
        // 1–10 and 10–20 overlap, while 1–9 and 10–20 do not. All four dates must be non-null,
        // because getTime is called on each.
        return dynaEndTime.getTime() >= fixedStartTime.getTime()
                && dynaStartTime.getTime() <= fixedEndTime.getTime();
    }

    /**
     * <p>生成结束时间</p>
     *
     * @return 时间
     */
    public static Date generateBsledDate() {
        Date entryBsledDate;
        try {
            // Returns a fixed far-future date used to close open-ended ranges.
            entryBsledDate = HRDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException e) {
            // On a parse failure the error is logged and null is returned; nothing is thrown.
            entryBsledDate = null;
            LOGGER.error("日期转换失败", e);
        }
        return entryBsledDate;
    }
    // endregion

    // region 结果相关
    /**
     * <p>履历存储</p>
     *
     * @param hisChangeDynamicObject 履历数据
     * @return 操作结果
     */
    public static OperationResult hisChangeSinSurBase(List<DynamicObject> hisChangeDynamicObject) {
        // An empty list returns null, which checkBaseResult treats as nothing saved.
        if (hisChangeDynamicObject.size() <= 0) {
            return null;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[hisChangeDynamicObject.size()];
        return hisChangeSinSurBase(hisChangeDynamicObject.toArray(arraySinSurBase));
    }

    public static OperationResult hisChangeSinSurBase(DynamicObject[] dynamicObjects) {
        OperationServiceImpl opImpl = new OperationServiceImpl();

        OperateOption operateOption = OperateOption.create();
        // Runs the saveafteraudit operation locally on the array with default options; the
        // OperationResult carries success and messages.
        return opImpl.localInvokeOperation("saveafteraudit", dynamicObjects, operateOption);
    }

    /**
     * <p>保存数据</p>
     *
     * @param newDynamicObject 基数记录
     * @param status 状态, 不为空时作为操作参数传入
     * @return 实体操作结果
     */
    public static OperationResult saveDynamicObject(Collection<DynamicObject> newDynamicObject, String status) {
        // An empty collection returns null instead of running the operation.
        if (newDynamicObject.size() <= 0) {
            return null;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[newDynamicObject.size()];
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The status is passed only when non-empty, as the operation variable "status" that
        // operation plugins can read.
        if (HRStringUtils.isNotEmpty(status)) {
            operateOption.setVariableValue("status", status);
        }
        // Runs the save operation locally on all objects in one call.
        return opImpl.localInvokeOperation("save", newDynamicObject.toArray(arraySinSurBase), operateOption);
    }

    /**
     * 基数保存结果失败时抛出异常，使整个事务回滚
     *
     * @param operationResult 操作结果，为空表示没有需要保存的数据
     */
    public static void checkBaseResult(OperationResult operationResult) {
        // Only a non-null, unsuccessful result throws. The message of the OperationResult becomes
        // the exception message.
        if (operationResult != null && !operationResult.isSuccess()) {
            throw new IllegalStateException(operationResult.getMessage());
        }
    }

    /**
     * <p>根据档案id查询对应的社保福利基数</p>
     *
     * @param fileIds 档案集合
     * @return 查询结果
     */
    public static Map<Long, DynamicObject> queryFileStd(List<Long> fileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter qFilter = new QFilter("sinsurfile", "in", fileIds);
        // Adds BaseDataHisHelper's current-version condition to the file filter before querying.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject[] objects =
                hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"),
                        new QFilter[] {qFilter});

        // Keys by sinsurfile.id. When a file has several rows, the merge function keeps the first
        // in query order instead of throwing on the duplicate key.
        return Arrays.stream(objects).collect(Collectors.toMap(
                r -> r.getLong("sinsurfile.id"),
                r -> r,
                (k1, k2) -> k1));
    }

    /**
     * Returns the first version, in list order, that either starts after the date or contains it,
     * with the end exclusive. With versions sorted by bsed, days [10,20) and [20,30): date 25
     * gives the second, date 5 the first, and date 35 gives null.
     */
    public static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileStdVersions) {
        DynamicObject currentSinSurFileStdVersion = null;

        for (DynamicObject sinSurFileStdVersion : sinSurFileStdVersions) {
            Date sinSurFileStdVersionBsed = sinSurFileStdVersion.getDate("bsed");
            Date sinSurFileStdVersionBsled = sinSurFileStdVersion.getDate("bsled");

            /*
             * 在版本生效时间之前
             */
            if (bsed.before(sinSurFileStdVersionBsed)) {
                currentSinSurFileStdVersion = sinSurFileStdVersion;
                break;
            }

            // 大于等于生效时间小于结束时间
            if ((bsed.compareTo(sinSurFileStdVersionBsed) >= 0) && bsed.before(sinSurFileStdVersionBsled)) {
                currentSinSurFileStdVersion = sinSurFileStdVersion;
                break;
            }
        }

        return currentSinSurFileStdVersion;
    }

    /**
     * <p>判断当前福利是否已经设置标准维度</p>
     *
     * @param sinSurStdVersion       社保基数设置版本
     * @param welfareTypeId          当前的福利
     * @return 是否已经启用标准维度
     */
    public static boolean isStdDim(DynamicObject sinSurStdVersion,
                                    Long welfareTypeId) {
        // The first header entry for the welfare type decides; a null version or no such entry
        // gives false.
        if (sinSurStdVersion != null) {
            DynamicObjectCollection stdentryentities = sinSurStdVersion.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject stdEntryEntity : stdentryentities) {
                long insurType = stdEntryEntity.getLong("insurtype.id");
                if (insurType != welfareTypeId) {
                    continue;
                }

                // Returns at once, so later entries with the same welfare type are never
                // consulted.
                return stdEntryEntity.getBoolean("isstddim");
            }
        }

        return false;
    }

    /**
     * <p>判断基数设置的当前险种下是否存在福利设置</p>
     *
     * @param sinSurStdVersion   社保基数设置版本
     * @param welfareTypeId      当前的福利
     * @param insuranceItemId    当前的福利下的福利项目
     * @return 是否存在福利设置
     */
    public static boolean isContainsTruncation(DynamicObject sinSurStdVersion,
                                       Long welfareTypeId,
                                       Long insuranceItemId) {
        // True as soon as any sub-entry under any header entry of this welfare type has the item
        // id. Its round type is not inspected.
        if (sinSurStdVersion != null) {
            DynamicObjectCollection stdentryentities = sinSurStdVersion.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject stdEntryEntity : stdentryentities) {
                long insurType = stdEntryEntity.getLong("insurtype.id");
                if (insurType != welfareTypeId) {
                    continue;
                }

                DynamicObjectCollection subEntryEntities = stdEntryEntity.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntryEntity : subEntryEntities) {
                    // 匹配当前的福利项目
                    if (insuranceItemId != subEntryEntity.getLong("insuritem.id")) {
                        continue;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * <p>根据社保档案和社保基数历史版本获取截位代码</p>
     *
     * @param sinSurPersonVersion 人员异动信息
     * @param sinSurStdVersion    社保基数设置版本
     * @param isStdDim            福利是否已经启用标准维度
     * @param welfareTypeId       当前的福利
     * @param insuranceItemId     当前的福利下的福利项目
     * @return 截位代码
     */
    public static String getTruncationCode(DynamicObject sinSurPersonVersion,
                                              DynamicObject sinSurStdVersion,
                                              boolean isStdDim,
                                              Long welfareTypeId,
                                              Long insuranceItemId) {
        // Null unless a matching sub-entry yields a non-empty round type for the person.
        String truncationCode = null;

        // 基数设置版本或人员异动信息为空时没有截位代码
        if (sinSurStdVersion == null || sinSurPersonVersion == null) {
            return null;
        }

        DynamicObjectCollection stdentryentities = sinSurStdVersion.getDynamicObjectCollection("stdentryentity");
        for (DynamicObject stdEntryEntity : stdentryentities) {
            long insurType = stdEntryEntity.getLong("insurtype.id");
            if (insurType != welfareTypeId) {
                continue;
            }

            DynamicObjectCollection subEntryEntities = stdEntryEntity.getDynamicObjectCollection("subentryentity");
            String stdDim = stdEntryEntity.getString("stddim");

            for (DynamicObject subEntryEntity : subEntryEntities) {
                // 匹配当前的福利项目
                if (insuranceItemId != subEntryEntity.getLong("insuritem.id")) {
                    continue;
                }

                // 跳过截位代码为空的明细
                if (!HRStringUtils.isNotEmpty(subEntryEntity.getString("roundtype"))) {
                    continue;
                }

                // With a dimension, the first matching sub-entry whose dimension fits the person
                // wins. A failed match leaves null and the search goes on.
                if (isStdDim) {
                    truncationCode = enableStdDimGetValue(
                            sinSurPersonVersion,
                            stdDim,
                            subEntryEntity,
                            "roundtype");
                    if (HRStringUtils.isNotEmpty(truncationCode)) {
                        // Both breaks leave only the sub-entry loop, so a later header entry of
                        // the same welfare type can still overwrite truncationCode.
                        break;
                    }
                } else {
                    // Without a dimension, the first non-empty round type for the item is taken as
                    // is.
                    truncationCode = subEntryEntity.getString("roundtype");
                    break;
                }
            }
        }

        return truncationCode;
    }

    public static Long queryPlaceOfWelfareId(Long welfarePayerId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // Loads only placeofwelfare of one welfare payer and returns its id; the lookup is by
        // primary key.
        DynamicObject welfarePayer = hrBaseServiceHelper.queryOne("placeofwelfare", welfarePayerId);
        return welfarePayer.getLong("placeofwelfare.id");
    }

    public static Map<Long, Long> queryPlaceOfWelfareIds(Set<Long> welfarePayerIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject[] placeofwelfares =
                hrBaseServiceHelper.query(
                        "placeofwelfare",
                        new QFilter[] {new QFilter("id", "in", welfarePayerIds)});

        Map<Long, Long> placeOfWelfareIds = new HashMap<>(placeofwelfares.length);
        // Payers not found are simply absent from the returned map.
        for (DynamicObject welfarePayer : placeofwelfares) {
            placeOfWelfareIds.put(welfarePayer.getLong("id"), welfarePayer.getLong("placeofwelfare.id"));
        }

        return placeOfWelfareIds;
    }

    public static Map<Long, List<DynamicObject>> queryWelfarePayerSinSurStd(Set<Long> welfarePayerIds) {
        // 结果集
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        // Loads every effective non-current relationship version of each payer, without a date
        // condition, so callers can pick versions by date themselves.
        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter welfarePayerFilter = new QFilter("welfarepayer", "in", welfarePayerIds);

        DynamicObject[] query =
                hrBaseServiceHelper.query("bsed,bsled,welfarepayer,mulsinsurstd",
                        new QFilter[] {qFilter, dataStatusFilter, welfarePayerFilter});

        // Grouped by welfarepayer.id. Payers without rows are absent rather than mapped to empty
        // lists.
        for (DynamicObject dynamicObject : query) {
            List<DynamicObject> dynamicObjects = result.computeIfAbsent(
                    dynamicObject.getLong("welfarepayer.id"),
                    k -> new ArrayList<>());
            dynamicObjects.add(dynamicObject);
        }

        return result;
    }
    // endregion

    public static void addAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        // Wraps the default implementation in a plugin proxy identified by the interface and this
        // extension-point string. The call below then goes through callReplaceIfPresent.
        HRPluginProxy<ISinSurFileBaseAddAttributeService> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultSinSurFileBaseAddAttributeService(),
                ISinSurFileBaseAddAttributeService.class,
                "kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService#addAttribute",
                null);

        // The lambda returns null because addAttribute returns nothing. Any result reaches the
        // caller only through the event object.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.addAttribute(sinSurFileBaseAddAttributeEvent);
            return null;
        });

    }

    public static void addImportAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        // Same proxy pattern for the import variant, with its own default implementation and
        // extension-point string.
        HRPluginProxy<ISinSurFileBaseImportAddAttributeService> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultSinSurFileBaseImportAddAttributeService(),
                ISinSurFileBaseImportAddAttributeService.class,
                "kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService#addImportAttribute",
                null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.addImportAttribute(sinSurFileBaseAddAttributeEvent);
            return null;
        });

    }

    public static void tableValueSetterAddAttribute(SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent) {
        // Same proxy pattern for the form-side hook that receives the page attribute event.
        HRPluginProxy<ISinSurFileBaseAddAttributePlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultSinSurFileBaseAddAttributePlugin(),
                ISinSurFileBaseAddAttributePlugin.class,
                "kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin#addAttribute",
                null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.addAttribute(sinSurFileBaseAddPageAttributeEvent);
            return null;
        });
    }

    public static void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent) {
        // Same proxy pattern for the hook that adds Excel columns during import; the event object
        // carries the outcome.
        HRPluginProxy<ISinSurFileBaseImportAddExcelColumnPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultSinSurFileBaseImportAddExcelColumnPlugin(),
                ISinSurFileBaseImportAddExcelColumnPlugin.class,
                "kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin#addExcelColumn",
                null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            return null;
        });
    }

    public static void isChange(SinSurFileBaseHisChangeEvent sinSurFileBaseHisChangeEvent) {
        // Same proxy pattern for the history-change hook. The caller reads any decision from the
        // event after this returns.
        HRPluginProxy<ISinSurFileBaseHisChangeService> hrPluginProxy = HRPlugInProxyFactory.create(
                new DefaultSinSurFileBaseHisChangeService(),
                ISinSurFileBaseHisChangeService.class,
                "kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService#isChange",
                null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.isChange(sinSurFileBaseHisChangeEvent);
            return null;
        });
    }
}
