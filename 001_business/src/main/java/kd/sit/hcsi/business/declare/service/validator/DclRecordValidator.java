/*
 * Validates the declaration record DTOs held by the IDclRecordType in ordered passes, each
 * batch-loading referenced data and writing either the resolved data onto the DTO or an error into
 * its ErrMsg. Later passes rely on earlier ones: the rule and standard checks consider only DTOs
 * whose payer (and period) objects were set by checkCompanyValid and checkPeriodValid.
 * checkPeriodAndCompanyValid and checkDclRecordExists skip DTOs already marked invalid.
 * checkDclRecordExists can grow the shared DTO list, one DTO per named business entry of a rule
 * version, and assigns record ids. The per-record lock and name checks come after a DTO is known
 * to be an update or a new record.
 */
package kd.sit.hcsi.business.declare.service.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 申报记录校验器
 * <p>
 * 1、申报记录单据字段基础信息校验
 * 2、根据生成申报记录的增量或打包类型过滤不满足要求的申报记录或缺失的引用信息
 * 3、申报记录名称重复校验
 */
public class DclRecordValidator implements Serializable {

    private static final long serialVersionUID = 1684357835423287450L;
    private static final Log log = LogFactory.getLog(DclRecordValidator.class);

    /**
     * Supplies the shared DTO list and the mode flags (updating the record list or the person
     * list) that decide which checks run; the list is modified in place by rePackageRecordDTOs.
     */
    private IDclRecordType iDclRecordType;

    public DclRecordValidator(IDclRecordType iDclRecordFactory) {
        this.iDclRecordType = iDclRecordFactory;
    }

    /***
     * 1、当前期间数据状态有效
     */
    public void checkPeriodValid() {
        // Null period ids are left out of the query, so such DTOs find no period below and get the
        // period-not-exists message.
        Set<Long> periodIds = this.iDclRecordType.getDclRecordDTOS().stream().map(DclRecordCalDTO::getCurrPeriodId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, DynamicObject> periodDyGrpByPkId = getEntityDyGroupByPkId("sitbs_sinsurperiod", periodIds);

        // 过滤掉没数据动态对象的申报记录
        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            Long currPeriodId = dclRecordDTO.getCurrPeriodId();
            // Looked up by primary key; any id missing from the query result leaves a null here.
            DynamicObject periodDy = periodDyGrpByPkId.get(currPeriodId);
            if (periodDy == null) {
                dclRecordDTO.getErrMsg().setPeriodMsg(HCSIErrInfoEnum.DCL_RECORD_PERIOD_NOT_EXISTS.getErrInfo());
                continue;
            }

            // 保存当前期间动态对象、期间结束日期、上期期间结束日期信息
            dclRecordDTO.setCurrPeriodDy(periodDy);
            dclRecordDTO.setPeriodEndDate(periodDy.getDate("enddate"));
            // The previous period's end is taken as one day before this period's start, so a
            // period starting on the first of a month gives the last day of the prior month.
            Date lastPeriodEndDate = SITDateTimeUtils.addDay(periodDy.getDate("startdate"), -1L);
            dclRecordDTO.setLastPeriodEndDate(lastPeriodEndDate);
        }
    }

    /**
     * 2、福利档案存存在且状态为有效、三方户数据存在且为有效状态
     */
    public void checkCompanyValid() {
        Set<Long> companyIds = this.iDclRecordType.getDclRecordDTOS().stream().map(DclRecordCalDTO::getCompanyId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, DynamicObject> companyDyGrpByPkId = getEntityDyGroupByPkId("sitbs_welfarepayer", companyIds);

        // 过滤掉没数据动态对象的申报记录
        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            Long companyId = dclRecordDTO.getCompanyId();
            // A DTO with a null or unknown company id gets the company message and keeps a null
            // company object, which excludes it from the later rule and standard checks.
            DynamicObject companyDy = companyDyGrpByPkId.get(companyId);
            if (companyDy == null) {
                dclRecordDTO.getErrMsg().setCompanyMsg(HCSIErrInfoEnum.DCL_RECORD_COMPANY_NOT_EXISTS.getErrInfo());
                continue;
            }
            // 保存薪酬福利代缴单位动态对象、组织ID、参保地ID信息
            dclRecordDTO.setCompanyDy(companyDy);
            dclRecordDTO.setOrgId(companyDy.getLong("org.id"));
            dclRecordDTO.setInsuredAreaId(companyDy.getLong("placeofwelfare.id"));
        }
    }

    /**
     * 3、福利档案中代缴单位中申报规则值不为空且有效，否则直接更新申报记录校验无效
     */
    public void checkCurrDclRuleValid() {
        // DTOs whose payer was not resolved are skipped without a further message, since they
        // already carry the company error.
        List<DclRecordDTO> resDclRecordDTOs = this.iDclRecordType.getDclRecordDTOS().stream().filter(dclRecordDTO1 -> dclRecordDTO1.getCompanyDy() != null)
                .collect(Collectors.toList());

        // 过滤掉申报记录规则为空的申报记录
        for (DclRecordDTO dclRecordDTO : resDclRecordDTOs) {
            DynamicObject companyDy = dclRecordDTO.getCompanyDy();
            DynamicObject dclRuleDy = companyDy.getDynamicObject("sinsurdclrule");
            // 仅更新申报记录时校验
            if (this.iDclRecordType.isUpdateDclRecordList()) {
                // A rule counts as valid only if its status is "C", its enable flag is "1" and it
                // has a nonzero source version id.
                boolean isInvalid = dclRuleDy == null || !"C".equals(dclRuleDy.getString("status"))
                        || !"1".equals(dclRuleDy.getString("enable"))
                        || dclRuleDy.getLong("sourcevid") == 0L;
                if (isInvalid) {
                    dclRecordDTO.getErrMsg().setDclRuleMsg(HCSIErrInfoEnum.DCL_RECORD_DCL_RULE_NOT_EXISTS.getErrInfo(companyDy.getString("name")));
                    continue;
                }

                // 保存申报记录规则Id信息
                dclRecordDTO.setDclRecordRuleId(dclRuleDy.getLong("id"));
                // The version id comes from sourcevid; rePackageRecordDTOs later queries rule
                // versions by this id and matches them back by their boid to the rule id set on
                // the line above.
                dclRecordDTO.setDclRecordRuleVId(dclRuleDy.getLong("sourcevid"));
            }
        }
    }

    /**
     * 更新申报人员名单时不校验
     * 4、相同的社保期间、代缴单位、申报规则（数据状态正常且未锁定）存在则直接更新申报记录校验无效，否则新增申报记录
     * 5、相同的社保期间和代缴单位（数据状态正常且未锁定）存在多个申报规则时则直接更新申报记录校验无效
     */
    public void checkPeriodAndCompanyValid() {
        // 更新申报人员名单不校验
        if (this.iDclRecordType.isUpdateDclPersonList()) {
            return;
        }

        // Only DTOs with no error so far take part.
        List<DclRecordDTO> resDclRecordDTOs = this.iDclRecordType.getDclRecordDTOS().stream().filter(dclRecordDTO -> !dclRecordDTO.getErrMsg().isInvalid())
                .collect(Collectors.toList());
        Set<Long> periodIds = new HashSet<>(resDclRecordDTOs.size());
        Set<Long> companyIds = new HashSet<>(resDclRecordDTOs.size());
        for (DclRecordDTO resDclRecordDTO : resDclRecordDTOs) {
            periodIds.add(resDclRecordDTO.getCurrPeriodId());
            companyIds.add(resDclRecordDTO.getCompanyId());
        }
        // The two in-filters select every stored record on any collected period and any collected
        // company; pairs that belong to no DTO are never looked up later.
        QFilter filter = new QFilter("period.id", "in", periodIds);
        filter.and("insuredcompany.id", "in", companyIds);
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
        Map<String, Set<Long>> periodCompanyAndDclRuleBoIdMap = new HashMap<>(resDclRecordDTOs.size());
        for (DynamicObject dclRecordDy : dclRecordDys) {
            // Key has the form "periodId,companyId", for example "10,20", and must match the key
            // built from the DTO's Long ids below.
            String periodAndCompany = dclRecordDy.getString("period.id") + "," + dclRecordDy.getString("insuredcompany.id");

            periodCompanyAndDclRuleBoIdMap.computeIfAbsent(periodAndCompany, key -> new HashSet<>(16)).add(dclRecordDy.getLong("sinsurdclrule.id"));
        }

        // 是否存在相同的社保期间和代缴单位，但申报规则不同的申报记录
        for (DclRecordDTO resDclRecordDTO : resDclRecordDTOs) {
            String key = resDclRecordDTO.getCurrPeriodId() + "," + resDclRecordDTO.getCompanyId();
            // Copied so that removing this DTO's rule does not change the set shared by other DTOs
            // with the same period and company.
            Set<Long> existedDclRuleIds = new HashSet<>(periodCompanyAndDclRuleBoIdMap.getOrDefault(key, Collections.emptySet()));
            // 移除当前申报记录
            existedDclRuleIds.remove(resDclRecordDTO.getDclRecordRuleId());
            if (!existedDclRuleIds.isEmpty()) {
                resDclRecordDTO.getErrMsg().setExistOtherDclRuleForSamePeriodAndCompanyMsg(HCSIErrInfoEnum.DCL_RECORD_EXIST_OTHER_DCL_RULE.getErrInfo(
                        resDclRecordDTO.getCompanyDy().getString("name")));
            }
        }
    }

    /**
     * 6、代缴单位引用的有效福利档案存在且计算标准信息不为空，则保存福利档案的计算标准信息，否则直接更新申报记录校验无效。
     * （标准信息存在不同时期版本的情况，需要根据代缴单位所在社保期间的结束日期取对应的标准版本信息，如果不存在，则不处理）
     */
    public void checkStdRefCompanyValid() {
        List<DclRecordDTO> dclRecordDTOs = this.iDclRecordType.getDclRecordDTOS().stream()
                .filter(dclRecordDTO1 -> dclRecordDTO1.getCompanyDy() != null && dclRecordDTO1.getCurrPeriodDy() != null)
                .collect(Collectors.toList());

        // 获取代缴单位与当期期间计算标准Id信息
        List<DynamicObject> periodDys = new ArrayList<>(10);
        Set<Long> companyIds = new HashSet<>(16);
        // All resolved company ids go into one set, and each period is later queried against that
        // whole set; the same period may be added more than once.
        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            if (dclRecordDTO.getCompanyDy() != null && dclRecordDTO.getCurrPeriodDy() != null) {
                companyIds.add(dclRecordDTO.getCompanyDy().getLong("id"));
                periodDys.add(dclRecordDTO.getCurrPeriodDy());
            }
        }

        Map<String, List<Long>> companyPeriodAndRefStdVIdsMap = new HashMap<>(companyIds.size());
        Map<String, List<Long>> companyPeriodAndRefStdBoIdsMap = new HashMap<>(companyIds.size());
        // Standards are looked up per period because both the payer's reference and the standard
        // version depend on that period's end date.
        for (DynamicObject periodDy : periodDys) {
            // 保存代缴单位和当前社保期间与福利档案引用的有效计算标准基础资料Id信息
            Map<String, List<Long>> tmpCompanyPeriodAndRefStdBoIdsMap = getCompanyPeriodAndRefStdBoIdsMap(companyIds, periodDy);
            // 根据计算标准基础资料Id换取计算标准版本Id
            Map<String, List<Long>> tmpCompanyPeriodAndRefStdVIdsMap = getCompanyPeriodAndRefStdVIdsMap(tmpCompanyPeriodAndRefStdBoIdsMap,
                    periodDy.getDate("enddate"));
            // Keys include the period id, so results for different periods do not overwrite each
            // other; a repeated period yields the same entries again.
            companyPeriodAndRefStdBoIdsMap.putAll(tmpCompanyPeriodAndRefStdBoIdsMap);
            companyPeriodAndRefStdVIdsMap.putAll(tmpCompanyPeriodAndRefStdVIdsMap);
        }

        // 保存当前申报记录对应的计算标准版本Id
        for (DclRecordDTO dclRecordDTO : dclRecordDTOs) {
            // This key puts the company first and the period second, unlike the period-first keys
            // elsewhere; it matches the key built in getCompanyPeriodAndRefStdBoIdsMap.
            String key = dclRecordDTO.getCompanyId() + "," + dclRecordDTO.getCurrPeriodId();
            List<Long> stdBoIds = companyPeriodAndRefStdBoIdsMap.getOrDefault(key, Collections.emptyList());
            List<Long> stdVIds = companyPeriodAndRefStdVIdsMap.getOrDefault(key, Collections.emptyList());
            // Both lists must be nonempty; the version step drops a key when none of its standards
            // has a version valid at the period end date.
            if (stdBoIds.isEmpty() || stdVIds.isEmpty()) {
                dclRecordDTO.getErrMsg().setStandardMsg(HCSIErrInfoEnum.DCL_RECORD_STANDARD_NOT_EXISTS
                        .getErrInfo(dclRecordDTO.getCompanyDy().getString("name")));
            } else {
                dclRecordDTO.setStandardVIds(stdVIds);
                dclRecordDTO.setStandardBoIds(stdBoIds);
            }
        }
    }

    /**
     * Builds "companyId,periodId" keys mapped to the standard base-data ids that each payer's
     * reference holds as of the period's end date, leaving out payers with no standards.
     */
    private Map<String, List<Long>> getCompanyPeriodAndRefStdBoIdsMap(Set<Long> companyIds, DynamicObject periodDy) {
        Map<String, List<Long>> companyPeriodAndRefStdIdsMap = new HashMap<>(companyIds.size());
        // 查询引用的有效福利档案
        Date periodEndDate = periodDy.getDate("enddate");

        // 保存福利档案Id与计算标准Id的映射，注意：理应为一对一
        Map<Long, List<Long>> companyIdAndRefStdIdsMap = getStdIdOfRefCompanyId(companyIds, periodEndDate);
        for (Map.Entry<Long, List<Long>> entry : companyIdAndRefStdIdsMap.entrySet()) {
            // 检查福利档案中计算标准是否存在
            List<Long> stdBoIds = entry.getValue();
            if (stdBoIds == null || stdBoIds.isEmpty()) {
                continue;
            }
            String companyPeriod = entry.getKey() + "," + periodDy.getLong("id");
            companyPeriodAndRefStdIdsMap.put(companyPeriod, stdBoIds);
        }
        return companyPeriodAndRefStdIdsMap;
    }

    /**
     * Resolves the base-data ids under each key to the standard version ids valid on the given
     * date, keeping only keys where at least one standard has a version.
     */
    private Map<String, List<Long>> getCompanyPeriodAndRefStdVIdsMap(Map<String, List<Long>> companyPeriodAndRefStdIdsMap, Date periodEndDate) {
        Set<Long> sumStdBoIds = companyPeriodAndRefStdIdsMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());

        DynamicObject[] stdVDys = SocialInsuranceCalHelper.getStdVDys(sumStdBoIds, periodEndDate);
        Map<Long, Long> stdBoIdAndStdVIdMap;
        if (stdVDys == null || stdVDys.length == 0) {
            stdBoIdAndStdVIdMap = Collections.emptyMap();
        } else {
            // When two versions share a boid, the first one returned is kept.
            stdBoIdAndStdVIdMap = Arrays.stream(stdVDys).collect(Collectors.toMap(stdVDy -> stdVDy.getLong("boid"), stdVDy -> stdVDy.getLong("id"),
                    (oldVal, newVal) -> oldVal));
        }

        // 保存代缴单位、社保期间和计算标准的Id映射信息
        Map<String, List<Long>> companyPeriodAndRefStdVIdsMap = new HashMap<>(companyPeriodAndRefStdIdsMap.size());
        for (Map.Entry<String, List<Long>> entry : companyPeriodAndRefStdIdsMap.entrySet()) {
            List<Long> stdIds = entry.getValue();
            if (stdIds == null || stdIds.isEmpty()) {
                continue;
            }
            // 移除版本为空的对象
            stdIds.removeIf(stdId -> stdBoIdAndStdVIdMap.get(stdId) == null);
            // 转化为标准版本id
            List<Long> stdVIds = stdIds.stream().map(stdBoIdAndStdVIdMap::get).collect(Collectors.toList());
            // A key whose standards all lack a version gets no entry, which later triggers the
            // standard-not-exists error for that DTO.
            if (!stdIds.isEmpty()) {
                companyPeriodAndRefStdVIdsMap.put(entry.getKey(), stdVIds);
            }
        }

        return companyPeriodAndRefStdVIdsMap;
    }

    /**
     * Maps each payer id to the standard base-data ids in its referenced record's mulsinsurstd
     * field, as of the period end date; if a payer appears twice, its first record wins.
     */
    private Map<Long, List<Long>> getStdIdOfRefCompanyId(Set<Long> companyIds, Date periodEndDate) {
        DynamicObject[] companyRefStdDys = SocialInsuranceCalHelper.getCompanyRefStdDy(companyIds, periodEndDate);
        if (companyRefStdDys == null || companyRefStdDys.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays.stream(companyRefStdDys).collect(Collectors.toMap(companyRefStdDy -> companyRefStdDy.getLong("welfarepayer.id"),
                companyRefStdDy -> companyRefStdDy.getDynamicObjectCollection("mulsinsurstd").stream()
                        .map(baseData -> baseData.getLong("fbasedataid.id")).collect(Collectors.toList()),
                (oldVal, newVal) -> oldVal));
    }

    /**
     * 7、相同的社保期间、代缴单位、申报规则和业务名称（相同的社保期间、代缴单位、申报规则、业务名称判定申报记录唯一）数据已存在，分情况处理：
     * 1）存在（数据状态正常）且为锁定状态，则直接更新申报记录校验无效
     * 2）存在（数据状态正常）且未锁定状态，则对原有申报记录（主子表）进行更新操作
     * 3）不存在或存在（数据状态异常），则新增申报记录。（数据状态异常：数据处于暂存或已修改状态）
     */
    public void checkDclRecordExists() {
        // 过滤掉无效的申报记录
        List<DclRecordDTO> resDclRecordDTOs = this.iDclRecordType.getDclRecordDTOS().stream()
                .filter(dclRecordDTO -> !dclRecordDTO.getErrMsg().isInvalid()).collect(Collectors.toList());

        // 1、过滤掉无效规则版本、无效业务名称，重新封装申报记录(有效规则版、有效业务名称)信息
        rePackageRecordDTOs(resDclRecordDTOs);

        // 查询申报记录动态对象是否存在
        Map<String, DynamicObject> dclRecordDyGroupByIndexKey = getExistsDclRecords(resDclRecordDTOs);

        // 预先生成所有的申报记录ID
        long[] newDclRecordIds = new long[0];
        // Ids are generated only when at least one DTO has no stored record, and one id is
        // generated per DTO, so some ids may stay unused.
        if (resDclRecordDTOs.stream().anyMatch(dclRecordDTO -> !dclRecordDyGroupByIndexKey.containsKey(indexKey(dclRecordDTO)))) {
            newDclRecordIds = DB.genLongIds("hcsi_dclrecord", resDclRecordDTOs.size());
        }

        // Advanced only for new records, so the generated ids go out in list order to the DTOs
        // without a stored match.
        int index = 0;
        // 数据库中是否已经存在指定申报记录数据
        for (DclRecordDTO resDclRecordDTO : resDclRecordDTOs) {
            // 设置申报记录更新标识
            String indexKey = indexKey(resDclRecordDTO);
            DynamicObject dclRecordDy = dclRecordDyGroupByIndexKey.get(indexKey);
            if (dclRecordDy != null) {
                // 申报记录存在，校验是否已加锁，如果没有加锁，标记为更新
                boolean isInvalid = dclRecordDy.getBoolean("lockstatus");
                if (isInvalid) {
                    // 申报记录更新时存在锁定数据删除名单时直接调过即可
                    if (this.iDclRecordType.isUpdateDclPersonList()) {
                        resDclRecordDTO.getErrMsg().setDclRecordMsg(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
                    } else {
                        resDclRecordDTO.getErrMsg().setDclRecordMsg(HCSIErrInfoEnum.DCL_RECORD_IS_LOCKED
                                .getErrInfo(resDclRecordDTO.getCompanyDy().getString("name")));
                    }
                    continue;
                }
                // 令该申报记录执行更新操作
                resDclRecordDTO.setDclRecordDy(dclRecordDy);
                resDclRecordDTO.setUpdate(Boolean.TRUE);

                // 使用已存在的申报记录ID
                resDclRecordDTO.setDclRecordId(dclRecordDy.getLong("id"));
                // Tells the type that at least one DTO maps to an existing record.
                this.iDclRecordType.setDclRecordExists(true);
            } else {
                if (newDclRecordIds.length > 0) {
                    resDclRecordDTO.setDclRecordId(newDclRecordIds[index++]);
                }
            }
        }
    }

    /**
     * Replaces the given list's contents with one DTO per usable business entry of each DTO's rule
     * version. DTOs whose version is missing, has no entries or has no usable entry get an error
     * instead.
     */
    private void rePackageRecordDTOs(List<DclRecordDTO> resDclRecordDTOs) {
        // 查询申报记录引用申报规则信息
        Set<Long> dclRuleVIds = resDclRecordDTOs.stream().map(DclRecordCalDTO::getDclRecordRuleVId).collect(Collectors.toSet());
        List<DynamicObject> dclRuleVDys = DclRecordHelper.queryEntityDy("hcsi_sinsurdclrule", dclRuleVIds, false);
        // Versions are keyed by boid, the rule id, so they are matched through the DTO's rule id
        // rather than its version id.
        Map<Long, DynamicObject> dclRuleVDyGrpByBoId = dclRuleVDys.stream().collect(Collectors.toMap(dclRuleVDy -> dclRuleVDy.getLong("boid"),
                dclRuleVDy -> dclRuleVDy, (oldVal, newVal) -> oldVal));

        List<DclRecordDTO> tmpDclRecordDTOs = new ArrayList<>(resDclRecordDTOs.size());
        // 重新封装申报记录（规则版，申报业务名称等信息）
        for (DclRecordDTO dclRecordDTO : resDclRecordDTOs) {
            DynamicObject dclRuleVDy = dclRuleVDyGrpByBoId.get(dclRecordDTO.getDclRecordRuleId());
            // A rule version with no entries yields no DTO; it is marked invalid so that no record
            // is generated for it.
            if (dclRuleVDy == null || dclRuleVDy.getDynamicObjectCollection("entryentity").size() == 0) {
                this.markNoDclBusiness(dclRecordDTO);
                continue;
            }

            // 过滤掉申报业务名称为空的分录，重新封装申报记录信息
            DynamicObjectCollection entryEntity = dclRuleVDy.getDynamicObjectCollection("entryentity");
            // Counts accepted entries; only the first accepted entry reuses the original DTO.
            int index = 0;
            boolean dclRuleVIdValid = false;
            for (DynamicObject entryDy : entryEntity) {
                String dclBizName = entryDy.getString("dclbusinessname");
                if (dclBizName == null || dclBizName.trim().length() == 0) {
                    continue;
                }
                DclRecordDTO tmpDclRecordDTO = dclRecordDTO;
                // 多申报业务名称对应多申报记录情况处理
                if (this.iDclRecordType.isUpdateDclRecordList() && index > 0) {
                    tmpDclRecordDTO = dclRecordDTO.clone();
                    this.iDclRecordType.getDclRecordDTOS().add(tmpDclRecordDTO);
                }

                dclBizName = dclBizName.trim();
                // 对于更新申报人员名单时，重新封装申报记录DTO时，需过滤非当前申报业务名称，否则多个申报业务名称可能会相互覆盖
                if (this.iDclRecordType.isUpdateDclPersonList() && !dclBizName.equals(tmpDclRecordDTO.getDclBizName())) {
                    continue;
                }
                dclRuleVIdValid = true;
                tmpDclRecordDTO.setDclBizName(dclBizName);
                tmpDclRecordDTO.setModifyType(entryDy.getString("modifytype"));
                // The entry's haswelfaretype flag counts as true only when it equals "1".
                tmpDclRecordDTO.setHasInsurType("1".equals(entryDy.getString("haswelfaretype")));

                List<Long> insurTypeIds = entryDy.getDynamicObjectCollection("welfaretypemul").stream()
                        .map(type -> type.getLong("fbasedataid.id")).collect(Collectors.toList());
                tmpDclRecordDTO.setInsurTypes(insurTypeIds);

                tmpDclRecordDTO.setDclDisplayScmId(entryDy.getLong("dcldisplayscm.id"));
                tmpDclRecordDTO.setDclDisplayScmVId(entryDy.getLong("dcldisplayscm.sourcevid"));
                tmpDclRecordDTOs.add(tmpDclRecordDTO);

                index++;
            }

            // A rule with no usable business marks the record invalid.
            if (!dclRuleVIdValid) {
                this.markNoDclBusiness(dclRecordDTO);
            }

        }
        // 清空原申报记录数据
        resDclRecordDTOs.clear();
        resDclRecordDTOs.addAll(tmpDclRecordDTOs);
    }

    /**
     * Records the no-business error: a rule-version message when updating the person list,
     * otherwise the rule-not-exists message naming the payer.
     */
    private void markNoDclBusiness(DclRecordDTO dclRecordDTO) {
        if (this.iDclRecordType.isUpdateDclPersonList()) {
            // 申报规则关联申报业务清单，更新申报人员名单时无业务可申报错误提示
            dclRecordDTO.getErrMsg().setDclPersonRuleVIdInvalidMsg(HCSIErrInfoEnum.DCL_PERSON_RULE_VERSION_INVALID.getErrInfo());
        } else {
            dclRecordDTO.getErrMsg().setDclRuleMsg(HCSIErrInfoEnum.DCL_RECORD_DCL_RULE_NOT_EXISTS
                    .getErrInfo(dclRecordDTO.getCompanyDy().getString("name")));
        }
    }

    /**
     * 申报记录唯一键：社保期间、代缴单位、申报规则、业务名称，与 getExistsDclRecords 的分组键相同
     */
    private static String indexKey(DclRecordDTO dclRecordDTO) {
        // Must keep the same order and comma format as the StringJoiner key in
        // getExistsDclRecords, for example "10,20,30,A", or stored records are never matched.
        return dclRecordDTO.getCurrPeriodId() + "," + dclRecordDTO.getCompanyId() + ","
                + dclRecordDTO.getDclRecordRuleId() + "," + dclRecordDTO.getDclBizName();
    }

    /**
     * Loads stored normal records that could match the DTOs and keys them by period, company, rule
     * and business name.
     */
    private Map<String, DynamicObject> getExistsDclRecords(List<DclRecordDTO> resDclRecordDTOs) {
        if (resDclRecordDTOs.isEmpty()) {
            // Returning early avoids a query with empty in-lists.
            return Collections.emptyMap();
        }

        Set<Long> periodIds = new HashSet<>(resDclRecordDTOs.size());
        Set<Long> companyIds = new HashSet<>(resDclRecordDTOs.size());
        Set<Long> dclRuleIds = new HashSet<>(resDclRecordDTOs.size());
        Set<String> dclRuleBizNames = new HashSet<>(resDclRecordDTOs.size());
        for (DclRecordDTO resDclRecordDTO : resDclRecordDTOs) {
            periodIds.add(resDclRecordDTO.getCurrPeriodId());
            companyIds.add(resDclRecordDTO.getCompanyId());

            dclRuleIds.add(resDclRecordDTO.getDclRecordRuleId());
            dclRuleBizNames.add(resDclRecordDTO.getDclBizName());
        }
        // Four separate in-filters return a superset of the wanted combinations; the exact match
        // is made later by looking up the full key.
        QFilter filter = new QFilter("period.id", "in", periodIds);
        filter.and("insuredcompany.id", "in", companyIds);
        filter.and("sinsurdclrule.id", "in", dclRuleIds);
        filter.and("dclbusinessname", "in", dclRuleBizNames);
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);

        // 按社保期间、代缴单位、申报规则、业务名称分组已存在的申报记录
        Map<String, DynamicObject> dclRecordDyGroupByIndexKey = new HashMap<>(dclRecordDys.size());
        for (DynamicObject dclRecordDy : dclRecordDys) {
            StringJoiner indexKey = new StringJoiner(",");
            indexKey.add(dclRecordDy.getString("period.id")).add(dclRecordDy.getString("insuredcompany.id"))
                    .add(dclRecordDy.getString("sinsurdclrule.id")).add(dclRecordDy.getString("dclbusinessname"));

            // If two stored records share a key, the last one returned is kept.
            dclRecordDyGroupByIndexKey.put(indexKey.toString(), dclRecordDy);
        }
        return dclRecordDyGroupByIndexKey;
    }

    /**
     * Queries the entity by primary keys and maps each object by its id, keeping the first object
     * when an id repeats.
     */
    private Map<Long, DynamicObject> getEntityDyGroupByPkId(String entityNumber,
                                                            Set<Long> pkIds) {
        List<DynamicObject> entityDys = DclRecordHelper.queryEntityDy(entityNumber, pkIds, this.iDclRecordType.isUpdateDclRecordList());
        return entityDys.stream().collect(Collectors.toMap(entityDy -> entityDy.getLong("id"),
                entityDy -> entityDy, (oldVal, newVal) -> oldVal));
    }

    /**
     * 更新申报记录时，检查数据是否被他人锁定
     *
     * @param dclRecordDTO
     */
    public void checkDclRecordLockedAndLockIt(DclRecordDTO dclRecordDTO) {
        // Only DTOs marked for update are checked; those DTOs have their stored record object set
        // by checkDclRecordExists, which supplies the number used here.
        if (dclRecordDTO.getUpdate()) {
            // 检查申报记录相关数据是否已加锁
            String errInfo = DclRecordHelper.getLockInfo(dclRecordDTO.getDclRecordId(), dclRecordDTO.getDclRecordDy().getString("number"),
                    dclRecordDTO.getOpKey(), this.iDclRecordType.isUpdateDclPersonList());
            // A non-null result is taken as a lock conflict and saved as the DTO's error;
            // otherwise the record is locked for this operation key.
            if (errInfo != null) {
                dclRecordDTO.getErrMsg().setMutexLockMsg(errInfo);
            } else {
                // 否则，将申报记录相关数据加锁
                addDclRecordMutexLock(dclRecordDTO);
            }
        }
    }

    /**
     * 7.申报记录名称重复校验（数据库中名称重复的处理：不同时期，不同组织，不同三方户，不同申报规则，不同申报业务类型）
     *
     * @param dclRecordDTO
     */
    public boolean checkNameRepeated(DclRecordDTO dclRecordDTO) {
        // 申报记录名称
        String name = dclRecordDTO.getCurrPeriodDy().getString("number") + dclRecordDTO.getCompanyDy().getString("name")
                + dclRecordDTO.getDclBizName();
        // The name is the period number, payer name and business name joined, cut to 56
        // characters; a 60-character join keeps its first 56.
        if (name.length() > 56) {
            name = name.substring(0, 56);
        }
        boolean isNameRepeated = DclRecordHelper.isNameRepeated(name);
        if (isNameRepeated) {
            dclRecordDTO.getErrMsg().setNameRepeatedMsg(HCSIErrInfoEnum.DCL_RECORD_NAME_REPEATED.getErrInfo(name));
        }

        // The name is stored on the DTO even when it is repeated, so callers must check the return
        // value or the error message.
        dclRecordDTO.setDclRecordName(name);
        return isNameRepeated;
    }

    /**
     * 对申报记录次相关数据加锁，包括申报记录主数据，申报人员名单数据
     *
     * @param dclRecordDTO
     */
    public void addDclRecordMutexLock(DclRecordDTO dclRecordDTO) {
        // Locks by record id and operation key, so a DTO needs its record id set by
        // checkDclRecordExists before this call.
        DclRecordHelper.mutexLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
    }
}
