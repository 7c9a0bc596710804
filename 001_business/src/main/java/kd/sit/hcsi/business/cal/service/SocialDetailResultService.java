/*
 * Builds, for each social-insurance calculation task, the ordered list of insurance items to
 * display, fills calculation detail rows with stored item results, queries calculation persons by
 * period and file, and sums amounts per item. Item lists come either from standard versions or
 * from standard configurations. Both load items with their precision, then
 * combineAndOrderItemByTask merges each task's groups, removes duplicates, filters by the task's
 * item set, sorts by item group number and item number, and puts the sum items first.
 * inputDetailResultToDetailCol fetches result records for the detail rows and writes each item
 * value into its row, keyed by item id. A single shared instance is exposed through getInstance.
 */
package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.helper.field.GetEntityDataHelper;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * 社保计算结果处理
 */
public class SocialDetailResultService {
    /**
     * 覆盖结果：R
     */
    public static final String DATASRC_RESULTCOVER = "R";
    private final Log log = LogFactory.getLog(SocialDetailResultService.class);
    /**
     * Fields requested from the result entity by the multithreaded query; buildDetailResult reads
     * the item id, isnull, storagetype, numvalue or amountvalue and datasrc from each result's
     * entryentity rows.
     */
    private static final String SELECTPROPERTIES = "id,insuranceitem.id,numvalue,amountvalue,isnull,currency.id,storagetype,datasrc";

    private static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    private static final HRBaseServiceHelper SINSUR_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private static final HRBaseServiceHelper SINSUR_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    /**
     * The holder class is initialised on first call, so the single instance is created lazily and
     * once, as Java class initialisation guarantees.
     */
    public static SocialDetailResultService getInstance() {
        return SocialDetailResultServiceHolder.SERVICE;
    }

    /**
     * 获取计算任务需要显示的保险项目
     *
     * @param calTaskId 计算任务ID
     */
    public List<InsuredStandard> getInsuredStandardInfo(Long calTaskId, List<Long> insuredStandardVIds) {
        // A null task or an empty id list returns an immutable empty list, while the fallback
        // further down returns a mutable one.
        if (CollectionUtils.isEmpty(insuredStandardVIds) || calTaskId == null) {
            return Collections.emptyList();
        }
        // Wraps the single task into a one-entry batch map so the batch path can be reused.
        Map<Long, List<Long>> taskIdAndStandardVIdsInTask = new HashMap<>(2);
        taskIdAndStandardVIdsInTask.put(calTaskId, insuredStandardVIds);

        // The lookup can be null because orderInsuranceItem creates an entry for a task only when
        // at least one of its items was found.
        List<InsuredStandard> itemList = getInsuredItemGroupByTaskFormDB(taskIdAndStandardVIdsInTask).get(calTaskId);
        itemList = itemList == null ? new ArrayList<>(10) : itemList;
        return itemList;
    }

    /**
     * 根据计算差选择的配置+规则获取对应的显示字段
     *
     * @param calTaskId   计算任务ID
     * @param cfgIdList   选择的规则
     * @return 返回需要显示的列表
     */
    public List<InsuredStandard> getInsuredItemInfoByCfg(Long calTaskId, List<Long> cfgIdList) {
        // Same guard as getInsuredStandardInfo: a null task or no configurations gives an
        // immutable empty list.
        if (CollectionUtils.isEmpty(cfgIdList) || calTaskId == null) {
            return Collections.emptyList();
        }
        Map<Long, List<Long>> taskIdToCfgIdListMap = new HashMap<>(1);
        taskIdToCfgIdListMap.put(calTaskId, cfgIdList);
        // Tasks whose items all dropped out get the immutable empty list.
        return getInsuredItemGroupByTaskWithCfgFormDB(taskIdToCfgIdListMap).getOrDefault(calTaskId, Collections.emptyList());
    }

    /**
     * 批量获取任务需要显示的保险项目
     */
    public Map<Long, List<InsuredStandard>> getInsuredItemGroupByTaskWithCfgFormDB(Map<Long, List<Long>> taskIdToCfgIdListMap) {
        // Flattens the configuration ids of all tasks into one list for a single IN query;
        // duplicates between tasks are kept.
        List<Long> cfgVidList = taskIdToCfgIdListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        Map<Long, List<InsuredStandard>> insuredStandardFromDB = getInsuredStandardWithCfgFormDB(cfgVidList);

        return combineAndOrderItemByTask(insuredStandardFromDB, taskIdToCfgIdListMap);
    }

    /**
     * Same flow as getInsuredItemGroupByTaskWithCfgFormDB, but the ids are standard versions read
     * from the standard entity rather than configurations.
     */
    public Map<Long, List<InsuredStandard>> getInsuredItemGroupByTaskFormDB(Map<Long, List<Long>> standardIdGroupByTask) {
        List<Long> insuranceStandardVIds = standardIdGroupByTask.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        Map<Long, List<InsuredStandard>> insuredStandardFormDB = getInsuredStandardFormDB(insuranceStandardVIds);

        return combineAndOrderItemByTask(insuredStandardFormDB, standardIdGroupByTask);
    }

    /**
     * For each task, concatenates the item lists of its ids in the given order and keeps the first
     * occurrence of each item id. Example: task ids [g1, g2], g1 gives [A, B], g2 gives [B, C], so
     * the task gets [A, B, C] with B taken from g1. Ids missing from insuredStandardFromDB
     * contribute nothing.
     */
    private Map<Long, List<InsuredStandard>> combineAndOrderItemByTask(Map<Long, List<InsuredStandard>> insuredStandardFromDB, Map<Long, List<Long>> taskIdToGroupIdListMap) {
        Map<Long, Set<Long>> insuredItemMap = SocialInsuranceCalHelper.getInsuredItemForTsak(taskIdToGroupIdListMap.keySet());

        Map<Long, Map<Long, InsuredStandard>> insuredItemGroupByTask = new LinkedHashMap<>(taskIdToGroupIdListMap.size());
        for (Map.Entry<Long, List<Long>> entry : taskIdToGroupIdListMap.entrySet()) {
            // The duplicate check is scoped to one task, so the same item may appear under several
            // tasks.
            Set<Long> existsItemIds = new HashSet<>(16);
            Set<Long> effetctiveInsuredItemSet = insuredItemMap.get(entry.getKey());

            List<InsuredStandard> insuredStandards = entry.getValue().stream()
                    .flatMap(groupVId -> insuredStandardFromDB.getOrDefault(groupVId, Collections.emptyList()).stream())
                    .filter(insuredStandard -> existsItemIds.add(insuredStandard.getInsuredItemId()))
                    .collect(Collectors.toList());

            log.info("before filter, item size is {}", insuredStandards.size());

            // Items are removed only when the task's set from getInsuredItemForTsak is non-empty
            // and lacks them; a null or empty set keeps every item.
            insuredStandards.removeIf(insuredStandard -> !CollectionUtils.isEmpty(effetctiveInsuredItemSet) && !effetctiveInsuredItemSet.contains(insuredStandard.getInsuredItemId()));

            log.info("after filter, item size is {}", insuredStandards.size());

            // Ids are already unique here, so the merge function is never needed. Insertion order
            // is kept, but orderInsuranceItem replaces it with the database order.
            Map<Long, InsuredStandard> itemDtoGroupByPkId = insuredStandards.stream().collect(Collectors.toMap(InsuredStandard::getInsuredItemId, itemDTO -> itemDTO,
                    (oldVal, newVal) -> oldVal, LinkedHashMap::new));
            insuredItemGroupByTask.put(entry.getKey(), itemDtoGroupByPkId);
        }

        // Tasks left with no items are absent from the ordered map.
        Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask = orderInsuranceItem(insuredItemGroupByTask);

        handleCombineItems(orderedInsuredItemGroupByTask);
        return orderedInsuredItemGroupByTask;
    }

    /**
     * Gathers every item id of every task and queries the item entity sorted by group number, then
     * item number. Walking those rows in order appends each task's matching standard, so all tasks
     * share one order. Items the query does not return are dropped, and a task gets an entry only
     * when one of its items matches.
     */
    private Map<Long, List<InsuredStandard>> orderInsuranceItem(Map<Long, Map<Long, InsuredStandard>> insuredItemGroupByTask) {
        Set<Long> insureItemIds = insuredItemGroupByTask.values().stream().flatMap(itemDtoGroupByPkId -> Optional.ofNullable(itemDtoGroupByPkId.keySet()).orElseGet(Collections::emptySet).stream()).collect(Collectors.toSet());
        Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask = new LinkedHashMap<>(16);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        DynamicObjectCollection sinsurItemDys = helper.queryOriginalCollection("id", new QFilter("id", "in", insureItemIds).toArray(),
                "group.number asc,number asc");

        for (DynamicObject sinsurItemDy : sinsurItemDys) {
            for (Map.Entry<Long, Map<Long, InsuredStandard>> entry : insuredItemGroupByTask.entrySet()) {
                InsuredStandard insuredStandard = entry.getValue().get(sinsurItemDy.getLong("id"));
                if (insuredStandard == null) {
                    continue;
                }
                orderedInsuredItemGroupByTask.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(10)).add(insuredStandard);
            }
        }
        return orderedInsuredItemGroupByTask;
    }

    /**
     * Prepends the list from getInsuredSumItemList to each task's list, so sum items come first.
     * The same element objects are shared by all tasks.
     */
    private void handleCombineItems(Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask) {
        List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList();
        for (Map.Entry<Long, List<InsuredStandard>> entry : orderedInsuredItemGroupByTask.entrySet()) {
            List<InsuredStandard> dataList = new ArrayList<>(10);
            dataList.addAll(sumItemList);

            dataList.addAll(entry.getValue());

            // Replacing the value through the entry is allowed while iterating a LinkedHashMap and
            // swaps in a fresh mutable list.
            entry.setValue(dataList);
        }
    }

    /**
     * Each query row is one configuration paired with one of its rule-entry items, ordered by
     * configuration number, then item number. A first pass collects item and insurance type ids
     * for a single precision lookup. A second pass builds one InsuredStandard per distinct
     * configuration and item pair. An empty query result gives an empty map, and configurations
     * without rows have no key.
     */
    private Map<Long, List<InsuredStandard>> getInsuredStandardWithCfgFormDB(List<Long> cfgIdList) {
        long start = System.currentTimeMillis();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        String queryField = "id,number,insurtype.id,rentryentity.insuritem.id,rentryentity.insuritem.number,rentryentity.insuritem.name,rentryentity.insuritem.datatype.id";
        QFilter filter = new QFilter("id", "in", cfgIdList);
        DynamicObjectCollection items = helper.queryOriginalCollection(queryField, new QFilter[]{filter}, "number asc,rentryentity.insuritem.number asc");
        if (CollectionUtils.isEmpty(items)) {
            return new HashMap<>(0);
        }

        Map<Long, List<InsuredStandard>> cfgIdToItemListMap = new LinkedHashMap<>(cfgIdList.size());
        Set<Long> allInsurItemIdSet = new HashSet<>(cfgIdList.size());
        Set<Long> insurTypeIds = new HashSet<>(cfgIdList.size());
        for (DynamicObject item : items) {
            allInsurItemIdSet.add(item.getLong("rentryentity.insuritem.id"));
            insurTypeIds.add(item.getLong("insurtype.id"));
        }

        Map<Long, Set<Long>> insuredItemIdSetMap = new HashMap<>(16);
        Map<Long, Integer> insurItemPrecisionMap = getInsurItemPrecisionMap(allInsurItemIdSet, insurTypeIds);
        for (DynamicObject item : items) {
            Long cfgId = item.getLong("id");
            Long itemId = item.getLong("rentryentity.insuritem.id");
            // The duplicate check is per configuration id, so an item repeated in one
            // configuration's rows is kept once.
            Set<Long> insuredItemIdSet = insuredItemIdSetMap.computeIfAbsent(cfgId, key -> new HashSet<>(16));
            if (insuredItemIdSet.contains(itemId)) {
                continue;
            }
            insuredItemIdSet.add(itemId);
            List<InsuredStandard> insuredStandardList = cfgIdToItemListMap.computeIfAbsent(cfgId, key -> new ArrayList<>(10));
            String insuredItemName = item.getString("rentryentity.insuritem.name");
            Long dataTypeId = item.getLong("rentryentity.insuritem.datatype.id");
            InsuredStandard insuredStandard = new InsuredStandard(itemId, insuredItemName, dataTypeId);
            // setScale gets null when the item is missing from the precision map.
            insuredStandard.setScale(insurItemPrecisionMap.get(itemId));

            insuredStandardList.add(insuredStandard);
        }

        log.info("getInsuredStandardWithCfgFormDB finish,cost:{} ms",System.currentTimeMillis()-start);
        return cfgIdToItemListMap;
    }

    /**
     * 直接从规则中获取保险项目信息
     */
    private Map<Long, List<InsuredStandard>> getInsuredStandardFormDB(List<Long> insuredStandardIdList) {
        Map<Long, List<InsuredStandard>> tempMap = new LinkedHashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        String queryField = "id,number,"
                + "stdentryentity.insurtype.id,"
                + "stdentryentity.subentryentity.insuritem.id,"
                + "stdentryentity.subentryentity.insuritem.name,"
                + "stdentryentity.subentryentity.insuritem.datatype.id,"
                + "stdentryentity.subentryentity.registertype.id,"
                + "stdentryentity.subentryentity.category.id";
        QFilter filter = new QFilter("id", "in", insuredStandardIdList);
        DynamicObjectCollection insuredItemDataCol = helper.queryOriginalCollection(queryField,
                new QFilter[]{filter},
                "stdentryentity.seq asc,stdentryentity.subentryentity.seq asc");
        if (insuredItemDataCol == null) {
            return tempMap;
        }

        Map<Long, Set<Long>> insuredItemIdMap = new HashMap<>(16);
        Set<Long> allInsurItemIdSet = insuredItemDataCol.stream().map(insuredItemData -> insuredItemData.getLong("stdentryentity.subentryentity.insuritem.id"))
                .collect(Collectors.toSet());
        Set<Long> insurTypeIds = insuredItemDataCol.stream().map(insuredItemData -> insuredItemData.getLong("stdentryentity.insurtype.id")).collect(Collectors.toSet());

        Map<Long, Integer> insurItemPrecisionMap = getInsurItemPrecisionMap(allInsurItemIdSet, insurTypeIds);
        for (DynamicObject insuredItemData : insuredItemDataCol) {
            Long insuredStandardId = insuredItemData.getLong("id");
            // The default list and the default set are stored back only after an item is added, so
            // a skipped duplicate never leaves an empty list in the map.
            List<InsuredStandard> tempList = tempMap.getOrDefault(insuredStandardId, new ArrayList<>(10));
            Long insuredItemId = insuredItemData.getLong("stdentryentity.subentryentity.insuritem.id");
            Set<Long> insuredItemIdSet = insuredItemIdMap.getOrDefault(insuredStandardId, new HashSet<>(16));
            if (insuredItemIdSet.contains(insuredItemId)) {
                continue;
            }
            String insuredItemName = insuredItemData.getString("stdentryentity.subentryentity.insuritem.name");
            Long dataTypeId = insuredItemData.getLong("stdentryentity.subentryentity.insuritem.datatype.id");
            InsuredStandard insuredStandard = new InsuredStandard(insuredItemId, insuredItemName, dataTypeId);
            insuredStandard.setScale(insurItemPrecisionMap.get(insuredItemId));
            tempList.add(insuredStandard);
            insuredItemIdSet.add(insuredItemId);
            insuredItemIdMap.put(insuredStandardId, insuredItemIdSet);
            tempMap.put(insuredStandardId, tempList);
        }
        return tempMap;

    }

    /**
     * 将明细的结果放置到一个对应的数据集中,供明细列赋值时取值
     *
     * @param detailDataCol     数据集
     * @param insuredStandardList    保险规则信息
     * @param resultCoverMap    需要覆盖的结果
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection detailDataCol,
                                             List<InsuredStandard> insuredStandardList,
                                             String entityName,
                                             Map<Integer,Set<String>> resultCoverMap) {
        // Returns before touching resultCoverMap when there are no detail rows.
        if(detailDataCol == null || detailDataCol.size() == 0){
            return;
        }

        // Collectors.toMap throws IllegalStateException if two detail rows share an id.
        Map<Long,DynamicObject> detailIdDetailMap = detailDataCol.stream().collect(Collectors.toMap(
                detail -> detail.getLong("id"),
                detail -> detail
        ));
        // The id set holds every displayed item, sum items included; sumItemIdSet holds only items
        // whose type is "2".
        Set<Long> insuredItemIdSet = new HashSet<>(insuredStandardList.size());
        Set<Long> sumItemIdSet = new HashSet<>(insuredStandardList.size());

        for(InsuredStandard item : insuredStandardList){
            insuredItemIdSet.add(item.getInsuredItemId());
            if("2".equals(item.getType())){
                sumItemIdSet.add(item.getInsuredItemId());
            }
        }
        long startTime = System.currentTimeMillis();
        // Result records are fetched by the detail row ids from the entity named by entityName. An
        // interrupted fetch yields an empty array, so no row is filled.
        DynamicObject[] resultCol= this.getDetailResultFormMultiThread(
                new ArrayList<>(detailIdDetailMap.keySet()),
                entityName);

        log.info("get result finish,cost:{} ms", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // 查询组合项目
        QFilter sumItemFilter = new QFilter("id", "in", sumItemIdSet);
        // The sum item definitions are loaded once and reused for every result record.
        List<InsuredSumItem> sumItemList = SocialInsuranceCalHelper.getSumItemList(sumItemFilter);

        // Each result record fills the detail row with the same id; records without a matching row
        // are ignored.
        for(DynamicObject result : resultCol){
            buildDetailResult(sumItemList, detailIdDetailMap, insuredItemIdSet, result, resultCoverMap);
        }
        log.info("build result finish,cost:{} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Wraps the multithreaded fetch so that an InterruptedException is logged and an empty array
     * is returned instead of thrown.
     */
    private DynamicObject[] getDetailResultFormMultiThread(List<Long> detailIdList,String entityName){
        try {
            return SITMultithreadedQueryHelper.getInstance().getData(
                    entityName,
                    SELECTPROPERTIES,
                    detailIdList,
                    "");
        }catch (InterruptedException e){
            log.error(e);
        }
        return new DynamicObject[0];

    }

    /**
     * Writes each displayed, non-null item result into the detail row under a property named by
     * the item id. Example: item 1001 with storagetype "number" sets property "1001" to numvalue;
     * any other storage type uses amountvalue. Items that are skipped keep whatever the row
     * already held. The sum item step then receives the whole entry collection, skipped entries
     * included.
     */
    private void buildDetailResult(List<InsuredSumItem> sumItemList,
                                                     Map<Long,DynamicObject> detailIdDetailMap,
                                                     Set<Long> insuredItemIdSet,
                                                     DynamicObject result,
                                                     Map<Integer,Set<String>> resultCoverMap){
        Long detailId = result.getLong("id");
        DynamicObject detailDy = detailIdDetailMap.get(detailId);
        if(detailDy == null){
            return;
        }
        // fseq is one-based, so the cover map key is a zero-based row index: fseq 3 gives key 2.
        int seq = detailDy.getInt("fseq") - 1;
        Set<String> itemIdSet = resultCoverMap.get(seq);
        // Every matched row gets a set in resultCoverMap, even when none of its items are cover
        // results.
        if(itemIdSet == null){
            itemIdSet = new HashSet<>(16);
            resultCoverMap.put(seq,itemIdSet);
        }
        DynamicObjectCollection resultCol = result.getDynamicObjectCollection("entryentity");
        for(DynamicObject itemResult : resultCol){

            Long insuranceItemId = itemResult.getLong("insuranceitem.id");

            if(!insuredItemIdSet.contains(insuranceItemId)){
                continue;
            }

            if(itemResult.getBoolean("isnull")){
                continue;
            }
            String storageType = itemResult.getString("storagetype");

            Object value = "number".equals(storageType) ? itemResult.get("numvalue") : itemResult.get("amountvalue");

            detailDy.set(String.valueOf(insuranceItemId), value);

            // Results whose datasrc is "R" are recorded as cover results for this row, keyed by
            // the item id as a string.
            if(DATASRC_RESULTCOVER.equals(itemResult.getString("datasrc"))){
                itemIdSet.add(String.valueOf(insuranceItemId));
            }

        }

        // 组合项目
        SocialInsuranceCalHelper.assembleSumItemData(sumItemList, null, detailDy, resultCol, "1");
    }

    private static class SocialDetailResultServiceHolder {
        private static final SocialDetailResultService SERVICE = new SocialDetailResultService();
    }

    /**
     * Precision per item: an amount-type item takes the currency amount precision of the insurance
     * type whose id equals the item's group value. Only enabled types with status "C" count, and
     * an unmatched type gives 0. Every other item takes its data precision scale. Example: an
     * amount item in group 5, where type 5 has currency precision 2, gets 2; a non-amount item
     * with scale 4 gets 4. Items the query does not return are left out of the map.
     */
    public static Map<Long, Integer> getInsurItemPrecisionMap(Set<Long> allInsurItemIdSet, Collection<Long> insurTypeIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        QFilter filter = new QFilter("id", "in", insurTypeIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");

        List<DynamicObject> insurTypeInfoColl = helper.queryOriginalCollection("id, name, number, currency.amtprecision", filter.toArray(), "number asc");
        Map<Long, Integer> insurTypeIdAndCurrencyMap = insurTypeInfoColl.stream().collect(Collectors.toMap(
                insurTypeDy -> insurTypeDy.getLong("id"),
                insurTypeDy -> insurTypeDy.getInt("currency.amtprecision")
        ));

        // A null country means items of every country are read.
        List<DynamicObject> insurItemInfoDyColl = queryInsurItemInfoById(allInsurItemIdSet, null);
        Map<Long, Integer> insurItemPrecisionMap = new LinkedHashMap<>(insurItemInfoDyColl.size());
        for (DynamicObject insurItemInfoDy : insurItemInfoDyColl) {
            int precision;
            if (SitDataTypeEnum.AMOUNT.getId() == insurItemInfoDy.getLong("datatype.id")) {

                // The item's group field is used directly as the insurance type id key.
                precision = insurTypeIdAndCurrencyMap.getOrDefault(insurItemInfoDy.getLong("group"), 0);
            } else {
                precision = insurItemInfoDy.getInt("dataprecision.scale");
            }
            insurItemPrecisionMap.put(insurItemInfoDy.getLong("id"), precision);
        }
        return insurItemPrecisionMap;
    }

    private static DynamicObjectCollection queryInsurItemInfoById(Collection<Long> insurItemIds, Long countryId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        QFilter filter = new QFilter("id", "in", insurItemIds);
        // Without a country, items of every country come back.
        if (countryId != null) {
            filter.and("country.id", "=", countryId);
        }
        String selectFields = "id, group,"
                + "insurancetypeattr.id,"
                + "insurancetypeattr.name,"
                + "insurancetypeattr.number,"
                + "datatype.id,"
                + "datatype.number,"
                + "dataprecision.id,"
                + "dataprecision.number,"
                + "dataprecision.scale";
        return helper.queryOriginalCollection(selectFields, filter.toArray());
    }

    /**
     * 查询hcsi_calperson表
     *
     * @param periodIds     归属期间Ids
     * @param sinsurFileIds 社保档案Ids
     * @param selectFields  查询字段
     * @return ApiResult
     */
    public ApiResult getSocInsurancePersons(Collection<Long> periodIds, Collection<Long> sinsurFileIds, String selectFields) {
        // Null ids are dropped and duplicates collapsed in first-seen order, so the size limits
        // below count distinct ids.
        final Set<Long> periodIdSet = periodIds == null ? new HashSet<>(0) :
                periodIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));

        final Set<Long> sinsurFileIdSet = sinsurFileIds == null ? new HashSet<>(0) :
                sinsurFileIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));

        // A null or empty id collection, or empty select fields, returns a failure result instead
        // of querying.
        if (periodIdSet.isEmpty() || sinsurFileIdSet.isEmpty() || HRStringUtils.isEmpty(selectFields)) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_QUERY_PERSON.getErrInfo());
        }

        // More than 1000 distinct ids in either set fails; for example, 1001 distinct periods fail
        // even if the file ids are few.
        if (periodIdSet.size() > 1000 || sinsurFileIdSet.size() > 1000) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PERIOD_ID_OR_SINSUR_FILE_ID_MORE_THAN_1000.getErrInfo());
        }

        // 组合查询参数
        QFilter filter = new QFilter("sinsurfilev.id", "in", sinsurFileIdSet);
        filter.and("sinsurperiod.id", "in", periodIdSet);

        // Rows are returned as field maps ordered by calculation task id.
        List<Map<String, Object>> entityData = GetEntityDataHelper.getEntityData("hcsi_calperson", selectFields, filter, "sinsurtask.id asc");
        return ApiResult.success(entityData);
    }

    /**
     * 按保险项目汇总计算结果金额
     */
    public Map<Long, BigDecimal> getSumValue(List<QFilter> qFilters) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(
            "HCSI_CALPERSON_SUM",
            "hcsi_calperson",
            "entryentity.insuranceitem.id,entryentity.amountvalue",
            qFilters.toArray(new QFilter[0]),
            null
        );
        // The group key is the entry's insurance item id; the summed column is renamed to
        // amountvalue for reading below.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"entryentity.insuranceitem.id"});
        groupbyDataSet.sum("entryentity.amountvalue", "amountvalue");
        DataSet resultDataSet = groupbyDataSet.finish();
        Map<Long, BigDecimal> resultMap = new HashMap<>(16);
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            Long itemId = next.getLong("entryentity.insuranceitem.id");
            BigDecimal amountvalue = next.getBigDecimal("amountvalue");
            resultMap.put(itemId, amountvalue);
        }
        return resultMap;
    }
}
