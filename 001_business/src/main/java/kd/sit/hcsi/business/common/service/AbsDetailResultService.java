/*
 * Builds, for each task key, the ordered list of insured items covered by that task's insurance
 * standard versions. The public entry point flattens all standard ids, loads every standard's
 * items in one query, and merges them per task, keeping the first occurrence of each item. It then
 * reorders each task's list using one shared query on the insurance items. Each item carries a
 * scale taken from its welfare type's currency precision or from its own data precision.
 * Subclasses can hook in twice: filterInsuredItemDataCol prunes raw rows before they are read, and
 * handleDataAtLast sees the finished map before it is returned.
 */
package kd.sit.hcsi.business.common.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * The class has no fields, so every call builds its own maps and helpers and calls do not share
 * state.
 */
public abstract class AbsDetailResultService {

    /**
     * A task whose standards yield no items, or whose items are missing from the insurance item
     * query, gets no key in the result. Keys appear in the order their first item turns up in the
     * sorted item query, not in the input order.
     */
    public Map<Long, List<InsuredStandard>> getInsuredItemGroupByTaskFormDB(Map<Long, List<Long>> standardIdGroupByTask) {
        // All standard ids go to the database together, so one query serves every task even when
        // tasks share standards.
        List<Long> insuranceStandardVIds = standardIdGroupByTask.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, List<InsuredStandard>> insuredStandardFormDB = getInsuredStandardFormDB(insuranceStandardVIds);

        Map<Long, Map<Long, InsuredStandard>> insuredItemGroupByTask = new LinkedHashMap<>(standardIdGroupByTask.size());
        Map<Long, InsuredStandard> insurItemIdAndStdDtoMap = new HashMap<>(16);

        for (Map.Entry<Long, List<Long>> standardIdGroupByTaskEntity : standardIdGroupByTask.entrySet()) {
            Set<Long> existsItemIds = new HashSet<>(16);
            // Joins the item lists of the task's standards in the order the ids are listed, and a
            // standard id absent from the query adds nothing. Set.add returns false on a repeat,
            // so the first standard to list an item wins: s1 with [A,B] then s2 with [B,C] gives
            // [A, B from s1, C].
            List<InsuredStandard> insuredStandards = standardIdGroupByTaskEntity.getValue().stream()
                    .flatMap(standardVId -> Optional.ofNullable(insuredStandardFormDB.get(standardVId)).orElseGet(Collections::emptyList).stream())
                    .filter(insuredStandard -> existsItemIds.add(insuredStandard.getInsuredItemId()))
                    .collect(Collectors.toList());
            // Keyed by item id for lookup during ordering; the merge function never fires because
            // duplicates were already dropped above.
            Map<Long, InsuredStandard> itemDtoGroupByPkId = insuredStandards.stream()
                    .collect(Collectors.toMap(InsuredStandard::getInsuredItemId, itemDTO -> itemDTO, (oldVal, newVal) -> oldVal, LinkedHashMap::new));

            insuredItemGroupByTask.put(standardIdGroupByTaskEntity.getKey(), itemDtoGroupByPkId);
            insuredStandards.forEach(insuredStandard -> insurItemIdAndStdDtoMap.put(insuredStandard.getInsuredItemId(), insuredStandard));
        }

        // Ordering runs before the hook, so subclasses see the final order.
        Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask = orderInsuranceItem(insuredItemGroupByTask);
        handleDataAtLast(orderedInsuredItemGroupByTask);
        return orderedInsuredItemGroupByTask;
    }

    /**
     * One query sorted by group number then item number fixes a global order, and each task's list
     * follows it. For example, sorted ids [C, A, B], with task 1 holding {A, C} and task 2 holding
     * {B}, give task 1 [C, A] and task 2 [B].
     */
    private Map<Long, List<InsuredStandard>> orderInsuranceItem(Map<Long, Map<Long, InsuredStandard>> insuredItemGroupByTask) {
        Set<Long> insureItemIds = insuredItemGroupByTask.values().stream()
                .flatMap(itemDtoGroupByPkId -> Optional.ofNullable(itemDtoGroupByPkId.keySet()).orElseGet(Collections::emptySet).stream())
                .collect(Collectors.toSet());

        Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask = new LinkedHashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");

        DynamicObjectCollection sinsurItemDys = helper.queryOriginalCollection("id", new QFilter("id", "in", insureItemIds)
                .toArray(), "group.number asc,number asc");
        // For each item in sorted order, every task is probed, so an item's InsuredStandard is
        // appended to each task that holds it.
        for (DynamicObject sinsurItemDy : sinsurItemDys) {
            for (Map.Entry<Long, Map<Long, InsuredStandard>> entry : insuredItemGroupByTask.entrySet()) {
                InsuredStandard insuredStandard = entry.getValue().get(sinsurItemDy.getLong("id"));
                if (insuredStandard != null) {
                    orderedInsuredItemGroupByTask.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(10))
                            .add(insuredStandard);
                }
            }
        }
        return orderedInsuredItemGroupByTask;
    }

    /**
     * Hook with an empty default; overrides may change the map or its lists in place, and the
     * caller returns whatever the hook leaves.
     */
    protected void handleDataAtLast(Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask) {

    }

    /**
     * Maps standard id to one InsuredStandard per distinct item, in entry then sub-entry sequence
     * order; a standard with no remaining rows gets no key.
     */
    private Map<Long, List<InsuredStandard>> getInsuredStandardFormDB(List<Long> insuredStandardIdList) {
        Map<Long, List<InsuredStandard>> tempMap = new LinkedHashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        String queryField = "id,number," +
                "stdentryentity.insurtype.id," +
                "stdentryentity.subentryentity.insuritem.id," +
                "stdentryentity.subentryentity.insuritem.name," +
                "stdentryentity.subentryentity.insuritem.datatype.id," +
                "stdentryentity.subentryentity.insuritem.insurancetypeattr.id," +
                "stdentryentity.subentryentity.registertype.id," +
                "stdentryentity.subentryentity.category.id";

        QFilter filter = new QFilter("id", "in", insuredStandardIdList);
        // Each row is one sub-entry, so an item can repeat across entries of one standard; the seq
        // sort decides which row is kept below.
        DynamicObjectCollection insuredItemDataCol = helper.queryOriginalCollection(queryField,
                new QFilter[]{filter},
                "stdentryentity.seq asc,stdentryentity.subentryentity.seq asc");
        // With a null result the caller finds no items for any standard.
        if (insuredItemDataCol == null) return tempMap;
        // The hook runs before ids are collected, so rows it removes affect neither the precision
        // lookup nor the result.
        filterInsuredItemDataCol(insuredItemDataCol);
        Map<Long, Set<Long>> insuredItemIdMap = new HashMap<>(16);

        // 汇总险种
        Set<Long> allInsurItemIdSet = insuredItemDataCol.stream().
                map(insuredItemData -> insuredItemData.getLong(
                                "stdentryentity.subentryentity.insuritem.id"
                        )
                ).collect(Collectors.toSet());
        Set<Long> insurTypeIds = insuredItemDataCol.stream().
                map(insuredItemData -> insuredItemData.getLong(
                        "stdentryentity.insurtype.id"
                )).collect(Collectors.toSet());
        // 查出精度
        Map<Long, Integer> insurItemPrecisionMap = getInsurItemPrecisionMap(allInsurItemIdSet, insurTypeIds);

        for (DynamicObject insuredItemData : insuredItemDataCol) {
            Long insuredStandardId = insuredItemData.getLong("id");
            // getOrDefault hands back a fresh list or set that is stored only by the puts at the
            // loop's end.
            List<InsuredStandard> tempList = tempMap.getOrDefault(insuredStandardId, new ArrayList<>(10));
            Long insuredItemId = insuredItemData.getLong(
                    "stdentryentity.subentryentity.insuritem.id"
            );
            Set<Long> insuredItemIdSet = insuredItemIdMap.getOrDefault(insuredStandardId, new HashSet<>(16));
            // Keeps only the first row per item within one standard; the same item can still
            // appear under another standard id.
            if (insuredItemIdSet.contains(insuredItemId)) continue;
            String insuredItemName = insuredItemData.getString(
                    "stdentryentity.subentryentity.insuritem.name"
            );
            Long dataTypeId = insuredItemData.getLong(
                    "stdentryentity.subentryentity.insuritem.datatype.id"
            );
            InsuredStandard insuredStandard = new InsuredStandard(insuredItemId, insuredItemName, dataTypeId);
            // An item the precision query did not return gets a null scale here.
            insuredStandard.setScale(insurItemPrecisionMap.get(insuredItemId));
            tempList.add(insuredStandard);
            insuredItemIdSet.add(insuredItemId);
            insuredItemIdMap.put(insuredStandardId, insuredItemIdSet);
            tempMap.put(insuredStandardId, tempList);
        }
        return tempMap;
    }

    /**
     * 子类可在此删除多余分录
     * @param insuredItemDataCol 原始数据
     */
    protected void filterInsuredItemDataCol(DynamicObjectCollection insuredItemDataCol) {

    }

    /**
     * 给险种对应的精度
     *
     * @param allInsurItemIdSet 传入所有的险种id
     * @return map
     */
    public static Map<Long, Integer> getInsurItemPrecisionMap(Set<Long> allInsurItemIdSet, Collection<Long> insurTypeIds) {
        // 先根据社保福利类型的id，查出币别精度（取可用的、状态为C的）
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        // Only enabled welfare types in status C are read; any other type leaves its amount items
        // at precision 0 below.
        QFilter filter = new QFilter("id", "in", insurTypeIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        List<DynamicObject> insurTypeInfoColl = helper.queryOriginalCollection(
                "id, name, number, currency.amtprecision", filter.toArray(), "number asc");
        // Maps welfare type id to its currency's amount precision; for example, a currency with
        // amount precision 2 maps the type to 2.
        Map<Long, Integer> insurTypeIdAndCurrencyMap = insurTypeInfoColl.stream().
                collect(Collectors.toMap(
                        insurTypeDy -> insurTypeDy.getLong("id"),
                        insurTypeDy -> insurTypeDy.getInt("currency.amtprecision")));

        // 再根据险种id，查出其对应的精度信息
        List<DynamicObject> insurItemInfoDyColl = queryInsurItemInfoById(allInsurItemIdSet, null);
        Map<Long, Integer> insurItemPrecisionMap = new LinkedHashMap<>(insurItemInfoDyColl.size());
        for (DynamicObject insurItemInfoDy : insurItemInfoDyColl) {
            int precision;
            // An amount item whose group maps to 2 gets 2, and one whose group is not among the
            // passed type ids or was filtered out gets 0. A non-amount item takes
            // dataprecision.scale whatever its group.
            if (SitDataTypeEnum.AMOUNT.getId() == insurItemInfoDy.getLong("datatype.id")) {
                // 数据类型为金额时，取险种所属社保福利类型关联的币别精度，取不到时为0
                precision = insurTypeIdAndCurrencyMap.getOrDefault(insurItemInfoDy.getLong("group"), 0);
            } else {
                // 其他类型取险种的数据精度
                precision = insurItemInfoDy.getInt("dataprecision.scale");
            }
            insurItemPrecisionMap.put(
                    insurItemInfoDy.getLong("id"),
                    precision
            );
        }
        return insurItemPrecisionMap;
    }
    /**
     * Fetches item rows by id with group, type attribute, data type and precision, in no set
     * order; the only call here passes a null country.
     */
    private static DynamicObjectCollection queryInsurItemInfoById(Collection<Long> insurItemIds, Long countryId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        QFilter filter = new QFilter("id", "in", insurItemIds);
        // Without a country, items of every country come back.
        if (countryId != null) {
            filter.and("country.id", "=", countryId);
        }
        String selectFields = "id, group," +
                "insurancetypeattr.id,insurancetypeattr.name,insurancetypeattr.number," +
                "datatype.id,datatype.number," +
                "dataprecision.id,dataprecision.number,dataprecision.scale";
        return helper.queryOriginalCollection(selectFields, filter.toArray());
    }
}
