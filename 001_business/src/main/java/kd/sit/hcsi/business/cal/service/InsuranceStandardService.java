/*
 * Looks up insurance standard data for social insurance calculation and declaration. Ids are taken
 * from a parameter map via Long.parseLong, so a missing or non-numeric value throws
 * NumberFormatException. getDclPersonCacheDTO copies one declaration record's header fields into a
 * DTO. getInsuranceStandardBy loads standard versions and builds a table from version id and
 * insurance item id to round type. When a map is supplied, it also fills item id to item name.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;

/**
 * <p>
 * 个人参保标准服务
 *
 * </p>
 */
public class InsuranceStandardService {

    /**
     *
     * @param customMap 算薪任务的参数
     *
     * @return 任务下的参保标准版本id；taskId无法解析为数字时抛出NumberFormatException
     *
     */
    public static List<Long> getInsurStdVIdsOfCalPerson(Map<String, Object> customMap) {
        Long taskId = Long.parseLong(String.valueOf(customMap.get("taskId")));
        // The helper resolves the standard version ids from the parsed task id.
        List<Long> insurStdVIds = SocialInsuranceCalHelper.getStandardVIdsBy(taskId);
        return insurStdVIds;
    }

    public static DclPersonCacheDTO getDclPersonCacheDTO(Map<String,Object> customMap){
        // A missing dclRecordId becomes the string "null" and fails to parse.
        Long recordId = Long.parseLong(String.valueOf(customMap.get("dclRecordId")));
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryDclRecordsByQFilter(new QFilter("id", "=", recordId));
        DclPersonCacheDTO dclPersonCacheDTO = new DclPersonCacheDTO();
        // Only the first matching record is used. A null or empty result, or an empty first
        // object, returns a DTO with default fields.
        if (dclRecordDys != null && dclRecordDys.size() != 0 && !HRObjectUtils.isEmpty(dclRecordDys.get(0))){
            DynamicObject dclRecordDy = dclRecordDys.get(0);
            dclPersonCacheDTO.setDclRecordName(dclRecordDy.getString("name"));
            dclPersonCacheDTO.setDclRecordId(dclRecordDy.getLong("id"));
            dclPersonCacheDTO.setDclStatus(dclRecordDy.getString("dclstatus"));
            dclPersonCacheDTO.setInsuredCompanyName(dclRecordDy.getString("insuredcompany.name"));
            dclPersonCacheDTO.setInsuredCompanyId(dclRecordDy.getLong("insuredcompany.id"));
            dclPersonCacheDTO.setPeriodName(dclRecordDy.getString("period.name"));
            dclPersonCacheDTO.setPeriodId(dclRecordDy.getLong("period.id"));
            dclPersonCacheDTO.setModifyType(dclRecordDy.getString("modifytype"));
            dclPersonCacheDTO.setDclDisplayScmVId(dclRecordDy.getLong("dcldisplayscmv.id"));
            // Standard version ids are derived from the record itself by the helper.
            dclPersonCacheDTO.setInsuredStandardVIds(SocialInsuranceCalHelper.getStandardVIdsInTask(dclRecordDy));
            dclPersonCacheDTO.setDclBizName(dclRecordDy.getString("dclbusinessname"));

            // The rule's id and sourcevid are read through the rule reference. The version stored
            // on the record is read separately at sinsurdclrulev.
            dclPersonCacheDTO.setDclRuleId(dclRecordDy.getLong("sinsurdclrule.id"));
            dclPersonCacheDTO.setDclRuleVId(dclRecordDy.getLong("sinsurdclrule.sourcevid"));

            dclPersonCacheDTO.setDclRuleVIdInRecord(dclRecordDy.getLong("sinsurdclrulev.id"));
        }
        return dclPersonCacheDTO;
    }

    public static Table<Long, Long, String> getInsuranceStandardBy(Collection<Long> stdVIds, Map<Long, String> insurItemIdAndNameInStdMap) {
        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable = HashBasedTable.create();
        final DynamicObject[] insuranceStandardVDys = getInsuranceStandardEntryEntity(stdVIds);

        // Versions are indexed by id, and the first wins on duplicates. A null array gives an
        // empty map, so every requested id is skipped.
        Map<Long, DynamicObject> stdVIdAndDyMap = Optional.ofNullable(insuranceStandardVDys)
                .map(stdVDys -> Arrays.stream(stdVDys).collect(Collectors.toMap(stdDy -> stdDy.getLong("id"), stdDy -> stdDy, (oldVal, newVal) -> oldVal)))
                .orElseGet(() -> Collections.emptyMap());

        // Iterates the requested ids rather than the loaded rows. Ids with no loaded version
        // contribute nothing.
        for (Long stdVId : stdVIds) {
            DynamicObject stdVDy = stdVIdAndDyMap.get(stdVId);

            if (stdVDy == null) {
                continue;
            }
            DynamicObjectCollection stdEntityPerson = stdVDy.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject stdEntity : stdEntityPerson) {
                getInsurItemInfoInSubEntity(stdVId, stdEntity, stdIdAndInsurItemIdAndRoundTypeInStdTable, insurItemIdAndNameInStdMap);
            }
        }
        return stdIdAndInsurItemIdAndRoundTypeInStdTable;
    }

    private static DynamicObject[] getInsuranceStandardEntryEntity(Collection<Long> insurStdVIds) {
        // AdjustDataHelper builds the filter from the version ids and runs the query with these
        // fields.
        String selectInsuranceStandardInfo = "id,insurtype.id,insuritem.id,insuritem.name,roundtype";
        return AdjustDataHelper.queryInsuranceStandardInfo(selectInsuranceStandardInfo,
                AdjustDataHelper.getInsuranceStandardFilter(insurStdVIds));
    }

    private static void getInsurItemInfoInSubEntity(long stdVId, DynamicObject stdEntity, Table<Long, Long, String> stdVIdAndInsurItemIdAndRoundTypeInStdTable, Map<Long, String> insurItemIdAndNameInStdMap) {
        DynamicObjectCollection subentryentity = stdEntity.getDynamicObjectCollection("subentryentity");
        for (DynamicObject subEntity : subentryentity) {
            // Only sub-rows with a non-empty roundtype are kept. For the same version and item, a
            // later sub-row replaces the table cell, while the name map keeps the first name.
            // Example: version 10, item 5, rows "A" then "B" leave "B" in the cell.
            if (HRStringUtils.isNotEmpty(subEntity.getString("roundtype"))){
                stdVIdAndInsurItemIdAndRoundTypeInStdTable.put(stdVId, subEntity.getLong("insuritem.id"), subEntity.getString("roundtype"));
                // Callers that only need round types may pass a null map.
                if (insurItemIdAndNameInStdMap != null) {
                    insurItemIdAndNameInStdMap.putIfAbsent(subEntity.getLong("insuritem.id"), subEntity.getString("insuritem.name"));
                }
            }

        }
    }

}
