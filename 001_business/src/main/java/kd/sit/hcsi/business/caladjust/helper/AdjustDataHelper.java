/*
 * Static helpers that read and change social-insurance adjustment data for one calculation task.
 * Filter builders create QFilter conditions, and query methods pass them to HRBaseServiceHelper or
 * BusinessDataServiceHelper for the calculation-person, adjustment-data, adjustment-record,
 * standard and insurance-item entities. The paged grid view runs loadGridData, then getPageData,
 * then assemblePersonAdjustDataMap, and finally addAdjustEntryData. Along that path a per-task app
 * cache shares the search text, the total row count and the serialized item map, each keyed by
 * task id and page id. assembleAndCacheItemMap or cacheItemMap must fill the item map before grid
 * loading reads it. deleteAdjustData removes adjustment rows, blanks the matching result amounts
 * and appends the old values to the adjustment records.
 */
package kd.sit.hcsi.business.caladjust.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.common.enums.CalPersonStatusEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no state apart from the logger, and every method is static, so callers pass in all
 * context: the task id, the page id and the grid model.
 */
public class AdjustDataHelper {

    /**
     * Logs the millisecond timings of the paging steps and any failure while converting item
     * values into grid fields.
     */
    private final static Log logger = LogFactory.getLog(AdjustDataHelper.class);

    /**
     * 方法描述：查询计算人员信息
     *
     * @param selectInfo 要查询的字段
     * @param filter     查询过滤条件
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryCalPersonInfo(String selectInfo, QFilter filter) {
        // Rows come back ordered by social-insurance file number, ascending.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Arrays.asList wraps the returned array, so the list is fixed-size: add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(helper.query(selectInfo, filter.toArray(), "sinsurfilev.number asc"));
    }

    /**
     * 方法描述：查询计算人员信息
     *
     * @param filter 查询过滤条件
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> loadCalPersonInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Returns a fixed-size list over the loaded array, like the query variant, but needs no
        // select string.
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * 方法描述：获取计算人员过滤条件
     *
     * @param calPersons 人员id集合
     * @param taskId     计算任务id
     * @param isView     是否为查看模式
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCalPersonFilter(List<Object> calPersons, Long taskId, boolean isView) {
        // Each element is converted through its string form, so Long, Integer or numeric String
        // ids all work; a null or non-numeric element throws NumberFormatException.
        List<Long> personIdList = calPersons.stream().map(single -> Long.parseLong(single + ""))
                .collect(Collectors.toList());
        return getValidCalPersonFilter(personIdList, taskId, isView);
    }

    /**
     * 方法描述：获取有效的人员过滤条件
     *
     * @param personIdList 人员id集合
     * @param taskId       计算任务id
     * @param isView       是否为查看模式
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getValidCalPersonFilter(List<Long> personIdList, Long taskId, boolean isView) {
        // Every result of this method is limited to one task; the id and status conditions below
        // are added on top with AND.
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        if (!isView) {
            // Outside view mode only persons whose calstatus is "0" match; in view mode persons of
            // every status are included.
            filter.and("calstatus", "=", "0");
        }
        // A null or empty id list drops the id condition, so the filter then matches every person
        // of the task. Example: ids [1,2], task 9, not view gives id in (1,2) AND task = 9 AND
        // calstatus = "0".
        if (!CollectionUtils.isEmpty(personIdList)) {
            QFilter calPersonFilter = new QFilter("id", "in", personIdList);
            calPersonFilter.and(filter);
            filter = calPersonFilter;
        }
        return filter;
    }

    /**
     * 方法描述：根据社保档案编号，获取人员过滤条件
     *
     * @param sInsurFileNumbers 社保档案编号集合
     * @param taskId            计算任务id
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCalPersonFilterByFileNumberAndTaskId(Collection<String> sInsurFileNumbers, Long taskId) {
        // Unlike getValidCalPersonFilter, this has no view switch: only persons with calstatus "0"
        // ever match.
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("sinsurfilev.number", "in", sInsurFileNumbers)
                .and("calstatus", "=", "0");
    }

    /**
     * 方法描述：根据社保档案boid，获取人员过滤条件
     *
     * @param sInsurFileBoIds 社保档案boid集合
     * @param taskId          计算任务id
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCalPersonFilterByFileBoIdAndTaskId(Collection<Long> sInsurFileBoIds, Long taskId) {
        // Same shape as the file-number variant but keyed on the file boid; an empty boid
        // collection becomes an empty "in" list.
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("sinsurfilev.boid", "in", sInsurFileBoIds)
                .and("calstatus", "=", "0");
    }

    /**
     * 方法描述：获取计算人员过滤条件
     *
     * @param calPersons 人员id
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCalPersonFilterForAdjust(Collection<Object> calPersons) {
        // Restricts by person id only, with no task or status condition, so the ids alone decide
        // the match.
        return new QFilter("id", "in", calPersons);
    }

    /**
     * 方法描述：获取社保计算任务的过滤条件
     *
     * @param calTaskIds 计算任务id集合
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getCalPersonFilterByTaskId(Collection<Long> calTaskIds) {
        // A single task id uses "=" and any other size, including empty, uses "in"; the size check
        // comes first, so iterator().next() is never called on an empty collection.
        return calTaskIds.size() == 1 ? new QFilter("sinsurtask.id", "=", calTaskIds.iterator().next())
                : new QFilter("sinsurtask.id", "in", calTaskIds);
    }

    /**
     * 方法描述：查询参保标准信息
     *
     * @param selectInsuranceStandardInfo 要查询的字段
     * @param insuranceStandardFilter     参保标准过滤条件
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] queryInsuranceStandardInfo(String selectInsuranceStandardInfo, QFilter insuranceStandardFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        // Returns the raw array, unlike most query helpers here, which wrap results in lists.
        return helper.query(selectInsuranceStandardInfo, insuranceStandardFilter.toArray());
    }

    /**
     * 方法描述：获取参保标准过滤条件
     *
     * @param insurStdIds 参保标准集合
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getInsuranceStandardFilter(Collection<Long> insurStdIds) {
        return new QFilter("id", "in", insurStdIds);
    }

    /**
     * 方法描述：查询参保标准配置信息
     *
     * @param selectInsuranceStandardCfgInfo  要查询的字段
     * @param insuranceStandardCfgInfoFilter  查询参保标准配置信息的过滤条件
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryInsuranceStandardCfgInfo(String selectInsuranceStandardCfgInfo, QFilter insuranceStandardCfgInfoFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        DynamicObject[] insuranceStandardCfgInfo = helper.query(selectInsuranceStandardCfgInfo,
                insuranceStandardCfgInfoFilter.toArray());
        // Fixed-size list backed by the query array.
        return Arrays.asList(insuranceStandardCfgInfo);
    }

    /**
     * 方法描述：查询调整明细记录
     *
     * @param selectInfo                         要查询的字段
     * @param adjustDataDetailRecordQFilter      查询调整明细记录信息的过滤条件
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryAdjustDataDetailRecord(String selectInfo, QFilter adjustDataDetailRecordQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        // Detail rows come back newest operation time first; rows with the same time are ordered
        // by insurance item id, descending.
        return helper.queryOriginalCollection(selectInfo, adjustDataDetailRecordQFilter.toArray(),
                "entryentity.operatetime desc, entryentity.insuranceitem.id desc");
    }

    /**
     * 方法描述：参保标准配置信息过滤条件
     *
     * @param insurTypeIdLinedSet 参保类别分组id集合
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getInsuranceStandardCfgInfoFilter(Collection<Long> insurTypeIdLinedSet) {
        // Keeps only enabled configurations whose rentryentity.datasrc equals "C", within the
        // given insurance type groups.
        return new QFilter("insurtype.id", "in", insurTypeIdLinedSet)
                .and("enable", "=", "1")
                .and("rentryentity.datasrc", "=", "C");
    }

    /**
     * 方法描述：调整明细记录 Id 过滤条件
     *
     * @param adjustDataId 调整明细记录id
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getAdjustDataDetailRecordQFilter(Long adjustDataId) {
        return new QFilter("id", "=", adjustDataId);
    }

    /**
     * 方法描述：查询参保档案调整记录信息
     *
     * @param filter 调整记录过滤条件
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> querySocInsuranceAdjustDataRecordInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        // Loads whole record objects, which deleteAdjustData later edits and saves back.
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * 方法描述：查询参保档案调整记录过滤条件
     *
     * @param socInsuranceFileIdColl 社保档案id集合
     * @param calTaskId              计算任务id
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter sInsureAdjustDataRecordQFilter(Collection<Object> socInsuranceFileIdColl, Long calTaskId) {
        // File ids and the task are ANDed, so records of the same file under other tasks are
        // excluded.
        return new QFilter("sinsurfile.id", "in", socInsuranceFileIdColl)
                .and("sinsurtask.id", "=", calTaskId);
    }

    /**
     * 方法描述：获取险种过滤条件
     *
     * @param insurItemIds      险种 id 集合
     * @param insurTypeIds      险种分组的 id 集合
     * @param insurTypeAttrIds  险种属性的 id 集合
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getInsuranceItemQFilter(Collection<Long> insurItemIds, Collection<Long> insurTypeIds,
                                                  Collection<Long> insurTypeAttrIds) {
        // All three "in" conditions are ANDed, so an item must belong to all three sets to match.
        return new QFilter("id", "in", insurItemIds)
                .and("insurancetypeattr.id", "in", insurTypeAttrIds)
                .and("group.id", "in", insurTypeIds);
    }

    /**
     * 方法描述：根据任务获取当前任务调整的项目id
     *
     * @param taskId 计算任务id
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getAdjustItemIdByTask(Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("insuranceitem.id", new QFilter[]{filter});
        // A task with no adjustment rows gives an empty, modifiable list rather than null.
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // Many adjustment rows can name the same item, so a set removes duplicates; the order of
        // the returned list is therefore unspecified.
        Set<Long> itemIdSet = dynamicObjects.stream().map(obj -> obj.getLong("insuranceitem.id")).collect(Collectors.toSet());
        return new ArrayList<>(itemIdSet);
    }

    /**
     * 方法描述：按照查询语句和 QFilter 过滤条件，获取险种信息
     *
     * @param selectInfo             查询语句
     * @param insuranceItemQFilter   QFilter 过滤条件
     * @return 险种数据
     */
    public static List<DynamicObject> queryInsuranceItemInfo(String selectInfo, QFilter insuranceItemQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        return helper.queryOriginalCollection(selectInfo, insuranceItemQFilter.toArray());
    }

    /**
     * 方法描述：根据id查询险种属性
     *
     * @param pkIds 险种属性id集合
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> queryInsurPropBy(Collection<Long> pkIds) {
        // Null or empty input returns an empty list without querying.
        if (CollectionUtils.isEmpty(pkIds)) {
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceprop");
        DynamicObject[] insurancePropDys = helper.loadDynamicObjectArray(new QFilter("id", "in", pkIds).toArray());
        return Arrays.asList(insurancePropDys);
    }

    /**
     * 方法描述：获取社保调整数据的分页数据
     *
     * @param searchText 搜索内容
     * @param pageRows 分页大小
     * @param entryEntities 人员列表
     * @param pageIndex 当前页码
     * @param taskId 计算任务
     * @param personPageId 人员标识
     * @return 实际使用的页码
     */
    public static int getPageData(String searchText, int pageRows, DynamicObjectCollection entryEntities,
                                  Integer pageIndex, Long taskId, String personPageId) {
        Map<String, String> rowsIdMap = new HashMap<>(16);
        long start = System.currentTimeMillis();

        // The item map's keys decide which item columns addAdjustEntryData fills for each row.
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(pageRows);
        Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
        // The empty file id list means no file restriction, so every file with adjustment data in
        // the task is considered. The returned page index may differ from the one requested when
        // that page is empty.
        pageIndex = assemblePersonAdjustDataMap(new ArrayList<>(0), itemDataMap, matchPersonDataMap, taskId, personPageId, pageRows, pageIndex,
                searchText);
        logger.info("assemblePersonAdjustDataMap end cost:{} ms", System.currentTimeMillis() - start);
        // No matching persons gives page 1 and adds no grid rows.
        if (matchPersonDataMap.size() == 0) {
            return 1;
        }
        // Keys of matchPersonDataMap are person ids as strings; it is a LinkedHashMap, so this
        // list keeps the page query order.
        List<Long> personIdList = matchPersonDataMap.keySet().stream().map(single -> Long.parseLong(single))
                .collect(Collectors.toList());
        addAdjustEntryData(rowsIdMap, pageRows, entryEntities, pageIndex, itemMap.keySet(), matchPersonDataMap, personIdList,
                itemDataMap);
        return pageIndex;
    }

    /**
     * 加载数据,并设置ui
     *
     * @param taskId       计算任务
     * @param personPageId 人员标识
     * @param model        模型
     * @param pageIndex    页码
     * @param pageRows     分页数量
     * @param pageCache    页面缓存
     */
    public static void loadGridData(Long taskId, String personPageId, IDataModel model, int pageIndex, int pageRows, IPageCache pageCache) {
        // Removes the previous page's rows before new ones are appended to the same collection.
        model.deleteEntryData("entryentity");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        String searchText = getCacheSearchText(taskId, personPageId);
        // The page actually loaded can be lower than pageIndex when the requested page has become
        // empty.
        int newPageIndex = getPageData(searchText, pageRows, entryEntities, pageIndex, taskId, personPageId);
        // The total count is cached during getPageData, so this read must come after it. The count
        // includes persons whose item values are all empty, even though addAdjustEntryData adds no
        // row for them.
        int rowCount = getCacheAdjustDataCount(taskId, personPageId);
        logger.info("rowCount:{},entryEntities.size:{}", rowCount, entryEntities.size());
        // Zero-based index of the page's first row; for example, page 3 with 20 rows per page
        // starts at 40.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        // Stores the page index actually used, so that later paging starts from the page shown.
        pageCache.put("currentPageIndex", newPageIndex + "");
        // The row count, start index and page size let the grid show server-side paging over the
        // full result instead of only the rows just added.
        dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
    }


    /**
     * 获取缓存的人员数量
     *
     * @return 缓存的人员数量，无缓存时为0
     */
    public static int getCacheAdjustDataCount(Long taskId, String personPageId) {
        // The cache region is per task, and the key adds the page id, so two open pages of the
        // same task keep separate counts.
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        // With no cache region the count is 0, the same as when nothing was stored.
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * 从缓存中获取搜索内容
     *
     * @return 搜索内容，无缓存时为空字符串
     */
    public static String getCacheSearchText(Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        if (appCache == null) {
            return "";
        }
        // Uses the same per-page key that cacheSearchText writes and clearCache removes.
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = appCache.get(cacheKey, String.class);
        // A missing or empty stored value is normalized to "", which getCalPersonFilters treats as
        // no search.
        if(SITStringUtils.isEmpty(searchText)){
            searchText = "";
        }
        return searchText;
    }

    /**
     * 搜索内容设置到缓存
     * @param searchText 搜索内容
     * @param taskId 计算任务id
     * @param pageId 页面标识
     */
    public static void cacheSearchText(String searchText,Long taskId, String pageId){
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        if (appCache == null) {
            // Without a cache region the text is simply not stored, and a later read returns "".
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        appCache.put(cacheKey, searchText);
    }

    /**
     * 清空缓存
     * @param taskId 计算任务id
     * @param pageId 页面标识
     */
    public static void clearCache(Long taskId, String pageId){
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        if (appCache == null) {
            return;
        }
        String searchTextCacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String countCacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, pageId);
        // Only the search text and count keys are removed; the cached item map and file id list
        // for the page remain.
        appCache.remove(searchTextCacheKey);
        appCache.remove(countCacheKey);
    }


    /**
     * 分页获取指定人员调整的数据
     *
     * @param fileIdList       社保档案fileid列表
     * @param itemDataMap      调整项目数据
     * @param matchPersonDataMap    人员数据
     * @param taskId           任务id
     * @param personPageId     对应页面标识
     * @param pageSize         分页数量
     * @param pageIndex        页码
     * @param searchText       搜索内容
     * @return 实际使用的页码
     */
    public static int assemblePersonAdjustDataMap(List<Long> fileIdList, Map<Long, Map<Long, Object>> itemDataMap,
                                                   Map<String, Map<String, String>> matchPersonDataMap, Long taskId,
                                                   String personPageId, int pageSize, int pageIndex, String searchText) {

        // Returns the distinct files that have adjustment rows in the task, limited to fileIdList
        // when that list is not empty.
        List<Long> adjustDataFileIdList = getAdjustDataFileIdList(taskId, fileIdList);
        if (SITListUtil.isEmpty(adjustDataFileIdList)) {
            // With no adjustments at all, the cached count becomes 0, matchPersonDataMap stays
            // untouched and page 1 is reported.
            cacheAdjustDataCount(taskId, personPageId, 0);
            return 1;
        }
        long start = System.currentTimeMillis();
        // The count uses the same filters as the page query, including the data permission and the
        // search text, so the pager total matches the pages.
        int count = getCalPersonDyObjCount(adjustDataFileIdList, searchText, taskId);
        logger.info("getCalPersonDyObjCount cost:{} ms", System.currentTimeMillis() - start);

        cacheAdjustDataCount(taskId, personPageId, count);
        // Fewer rows than one page forces page 1; for example, a count of 15 with page size 20
        // loads page 1 even if page 3 was requested.
        if (count < pageSize) {
            pageIndex = 1;
        }
        start = System.currentTimeMillis();
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList, taskId, searchText, pageSize,
                pageIndex);
        logger.info("getCalPersonDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - start);

        // 当前页无数据时向前翻页
        while (SITListUtil.isEmpty(calPersonDyObjList)) {
            // Once the index reaches 0 the loop stops and reports page 1, so it ends even when no
            // page has rows.
            if(pageIndex <= 0){
                pageIndex = 1;
                break;
            }
            pageIndex--;
            calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList, taskId, searchText, pageSize, pageIndex);
        }

        // The list can still be empty here; assemblePersonDataMap then returns an empty map.
        logger.info("calPersonDyObjList.size:{}", calPersonDyObjList.size());
        start = System.currentTimeMillis();
        // Besides returning the person map, this fills the caller's itemDataMap with per-file item
        // values.
        Map<String, Map<String, String>> personDataMap = assemblePersonDataMap(itemDataMap, calPersonDyObjList, taskId,
                personPageId);
        logger.info("assemblePersonDataMap cost:{} ms", System.currentTimeMillis() - start);
        // The caller's map is filled in place, keeping the page order of the returned
        // LinkedHashMap.
        matchPersonDataMap.putAll(personDataMap);
        return pageIndex;
    }

    /***
     *  组装计算人员基础信息，以及调整数据
     * @param itemDataMap        调整项目数据
     * @param calPersonDyObjList 计算人员对象列表
     * @param taskId             计算任务id
     * @param personPageId       页面对应的标识
     * @return                   组装后的计算人员数据
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                          List<DynamicObject> calPersonDyObjList,
                                                                          Long taskId,
                                                                          String personPageId) {
        // Insertion order follows the page query, which is file number ascending.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if (SITListUtil.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }
        // The persons' file boids act as the sinsurfile.id keys in the adjustment record and
        // adjustment data queries below.
        List<Long> fileIdList = calPersonDyObjList.stream()
                .map(single -> single.getLong("sinsurfilev.boid"))
                .collect(Collectors.toList());
        // Loads the memo of each file's adjustment record for this task in one query.
        Map<Long, String> memoMap = assembleAdjustMemoMap(fileIdList, taskId);
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String fileId = obj.getString("sinsurfilev.boid");
            // If a person id repeats, its earlier map is reused and its values are overwritten.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("namedb"));
            dataMap.put("filenumber", obj.getString("filenumberdb"));
            dataMap.put("empnumber", obj.getString("empnumberdb"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            // The stored status code is turned into display text through CalPersonStatusEnum.
            dataMap.put("calstatusname",
                    CalPersonStatusEnum.getDescByCode(obj.getString("calstatus")));
            dataMap.put("sinsurfile", fileId);
            dataMap.put("sinsurstd",
                    obj.getString("sinsurstdv.name"));
            // A file without an adjustment record gets a null memo.
            dataMap.put("memo", memoMap.get(Long.parseLong(fileId)));
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        //  获取当前调整的险种信息
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        // With no cached items, itemDataMap stays unchanged, so addAdjustEntryData finds no item
        // data and adds no rows for this page.
        if (itemMap == null || itemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }
        List<Long> itemIds = itemMap.keySet().stream().collect(Collectors.toList());
        //  获取当前调整的险种信息数据
        Map<Long, Map<Long, Object>> itemDataMapTemp = assembleAdjustDataMap(taskId, fileIdList, itemIds);
        itemDataMap.putAll(itemDataMapTemp);
        return calPersonSimpleDataMap;
    }

    private static Map<Long, String> assembleAdjustMemoMap(List<Long> fileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in",
                fileIdList);
        // Only the file id and memo are read, one row per adjustment record of the task.
        DynamicObjectCollection adjustRecordObjs = helper.queryOriginalCollection(
                "sinsurfile.id,memo",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(adjustRecordObjs)) {
            return new HashMap<>(0);
        }
        // One record per file is expected here; toMap has no merge function, so a duplicate file
        // id throws IllegalStateException.
        return adjustRecordObjs.stream()
                .collect(Collectors.toMap(v1 -> v1.getLong("sinsurfile.id"),
                        v2 -> v2.getString("memo")));
    }

    /**
     * Keeps, in the original order, only persons whose file has at least one non-empty item value,
     * using the same test as addAdjustEntryData.
     */
    private static Map<String, Map<String, String>> assembleItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                        Map<String, Map<String, String>> calPersonSimpleDataMap) {
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            String fileId = entry.getValue().get("sinsurfile");
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(fileId));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }
        return resultDataMap;
    }

    /**
     * Builds file id to item id to adjusted value, pre-filled with null so every file and item
     * pair exists. Example: files [5,6], items [10,11] and a single row (5,10,3.50) give
     * {5:{10:3.50,11:null}, 6:{10:null,11:null}}.
     */
    public static Map<Long, Map<Long, Object>> assembleAdjustDataMap(Long taskId, Collection<Long> fileIdList, Collection<Long> itemIds) {
        long st = System.currentTimeMillis();
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        for (Long fileId : fileIdList) {
            coverResultMap.put(fileId, new HashMap<>(16));
        }

        // Must run before the values are filled in, because it writes null over every item key.
        initEmptyItemValue(coverResultMap, itemIds);

        // Task, files and items are ANDed, so only adjustments of the requested items for these
        // files are loaded.
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", fileIdList);
        filter.and("insuranceitem.id", "in", itemIds);
        String fields = "sinsurfile.id,insuranceitem.id,adjvalue,sinsurtask.id";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hcsi_sinsuradjdata", fields,
                new QFilter[]{filter});
        logger.info("querycalresultcoverdata_finish,cost:{} ms",
                System.currentTimeMillis() - st);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return coverResultMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Row file ids come from the same fileIdList used in the filter, so the pre-filled
            // inner map is found.
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("sinsurfile.id"));
            BigDecimal value = obj.getBigDecimal("adjvalue");
            // Replaces the null placeholder; if two rows share a file and item, the later row's
            // value stays.
            itemMap.put(obj.getLong("insuranceitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * 方法描述：初始化为空的数据，
     *
     * @param itemResultMap 数据
     * @param itemIds 初始为空的数据
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, Collection<Long> itemIds) {
        // Changes the inner maps in place, putting null for each item and replacing any value
        // already there.
        for (Map.Entry<Long, Map<Long, Object>> entry : itemResultMap.entrySet()) {
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }

    /**
     * 方法描述：获取计算人员详情
     *
     * @param fileIdList 社保档案fileid列表
     * @param taskId 计算任务id
     * @param searchText 搜索内容
     * @param pageSize 页面每页显示数量
     * @param pageIndex 当前页
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> fileIdList, Long taskId, String searchText, int pageSize,
                                                                       int pageIndex) {
        // Shares its filter list with getCalPersonDyObjCount, so the page contents and the total
        // count agree.
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId);
        StringBuilder fields = new StringBuilder("id,filenumberdb,namedb,empnumberdb,calstatus,sinsurfilev.boid,sinsurstdv.name");
        // A fixed sort on file number keeps page boundaries stable between requests.
        String orderByStr = "filenumberdb asc";
        QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
        // The load call receives pageIndex minus one together with the page size.
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hcsi_calperson", fields.toString(), filters, orderByStr, pageIndex - 1, pageSize);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        // Copied into an ArrayList so the caller gets a modifiable list.
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    public static int getCalPersonDyObjCount(List<Long> fileIdList, String searchText, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId);
        // The entity name is passed to count explicitly, alongside the filters built for the same
        // entity.
        return helper.count("hcsi_calperson", calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));
    }


    /**
     * 方法描述：获取计算人员名单的过滤条件
     *
     * @param fileIdList 社保档案fileid集合
     * @param searchText 查询框搜索内容
     * @param taskId 计算任务id
     */
    public static List<QFilter> getCalPersonFilters(List<Long> fileIdList, String searchText, Long taskId) {
        List<QFilter> filterList = new ArrayList<>(10);
        // With a null or empty file list only the task condition applies, so every person of the
        // task can match.
        QFilter personFilter = new QFilter("sinsurtask.id", "=", taskId);
        if(!SITListUtil.isEmpty(fileIdList)){
            personFilter.and("sinsurfilev.boid", "in", fileIdList);
        }
        // Permission filters for the calculation-person entity, fetched with fixed identifiers
        // that are passed through unchanged.
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                "hcsi_calperson","47150e89000000ac");
        // A null result means no data permission, and the always-false 1 != 1 condition then
        // matches nothing; a non-null list, even an empty one, is added as it is.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // 无数据权限时不返回任何数据
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The search text is matched as a substring of file number, name or employee number,
        // joined with OR. For example, "123" matches any row where one of the three contains 123.
        if (SITStringUtils.isNotEmpty(searchText)) {
            QFilter filterLike = new QFilter("filenumberdb", "like",
                    "%" + searchText + "%");
            filterLike.or("namedb", "like", "%" + searchText + "%");
            filterLike.or("empnumberdb", "like",
                    "%" + searchText + "%");
            filterList.add(filterLike);
        }
        // QFilter arrays built from this list are combined with AND, so permission, search and
        // task conditions must all hold.
        filterList.add(personFilter);
        return filterList;
    }

    /**
     * 方法描述：获取调整过的fileid
     *
     * @param taskId 计算任务id
     * @param fileIdList  社保档案的fileId集合
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getAdjustDataFileIdList(Long taskId, List<Long> fileIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        // An empty list skips the file condition, so every adjusted file of the task is returned.
        if(!SITListUtil.isEmpty(fileIdList)){
            filter.and("sinsurfile.id", "in", fileIdList);
        }
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("sinsurfile.id",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // A file usually has one adjustment row per item, so a set collapses them into one file id
        // each; the result order is unspecified.
        Set<Long> fileIdSet = dynamicObjects.stream().map(obj -> obj.getLong("sinsurfile.id"))
                .collect(Collectors.toSet());
        return new ArrayList<>(fileIdSet);
    }

    /**
     * 方法描述：获取计算人员的fileid
     *
     * @param personIdList 计算人员的personid
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getCalPersonFileIdList(List<Long> personIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Has no task or status condition; duplicates are kept if several persons share a file,
        // and the result order is not guaranteed.
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("sinsurfilev.boid",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(obj -> obj.getLong("sinsurfilev.boid")).collect(Collectors.toList());
    }

    /**
     * 方法描述：设置人员列表数据
     *
     * @param rowsIdMap 行号与人员id的映射
     * @param pageRows 每页大小
     * @param entryEntities 每页数据
     * @param pageIndex 当前页
     * @param itemIdSet 获取到的计算项目id集合
     * @param matchPersonDataMap 匹配到得人员信息
     * @param personIdList 计算人员id集合
     * @param itemDataMap 当前页项目数据
     * @return void
     */
    private static void addAdjustEntryData(Map<String, String> rowsIdMap, int pageRows,
                                           DynamicObjectCollection entryEntities, int pageIndex, Set<Long> itemIdSet,
                                           Map<String, Map<String, String>> matchPersonDataMap, List<Long> personIdList,
                                           Map<Long, Map<Long, Object>> itemDataMap) {
        // Starts one before the page's first absolute row index and is increased only when a row
        // is added; for example, 20 rows per page on page 2 starts at 19, so the first row gets
        // 20.
        int rowIndex = (pageRows * (pageIndex - 1)) - 1;
        for (Long personId : personIdList) {
            // Ids come from this map's own keys, so personMap is always found.
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            String fileId = personMap.get("sinsurfile");
            // Item data is keyed by file boid, the same value stored under "sinsurfile".
            Map<Long, Object> itemMap = itemDataMap.get(Long.parseLong(fileId));
            // Persons with no item data, or with only null or empty values, get no row, so a page
            // can show fewer rows than pageRows.
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if (isEmpty) {
                continue;
            }
            rowIndex++;
            DynamicObject singleEntry = entryEntities.addNew();
            String fielNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            String sinsurstd = personMap.get("sinsurstd");
            String memo = personMap.get("memo");
            String status = personMap.get("calstatusname");
            // idstr holds the file boid, not the person id, which goes into personid.
            singleEntry.set("idstr", fileId);
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fielNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);
            singleEntry.set("sinsurstd", sinsurstd);
            singleEntry.set("memo", memo);
            singleEntry.set("status", status);
            // Writes the item values into the dynamic "key_" columns of this new row.
            addItemFieldData(singleEntry, itemIdSet, itemMap);
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    /**
     * 方法描述：将计算项目数据加到明细列表中
     *
     * @param singleEntry 单条明细
     * @param itemIdSet 计算项目id集合
     * @param itemDataMap 计算项目数据map
     * @return void
     */
    private static void addItemFieldData(DynamicObject singleEntry, Set<Long> itemIdSet, Map<Long, Object> itemDataMap) {
        // One try covers the whole loop, so a value that fails conversion stops the remaining
        // items of this row and is logged.
        try {
            for (Long itemId : itemIdSet) {
                // Each item column is named after its id; for example, item 1001 uses field
                // "key_1001", so the grid must define those fields.
                String key = "key_" + itemId;
                Object value = itemDataMap.get(itemId);
                if(value != null){
                    // Converting through BigDecimal and toPlainString avoids exponent notation;
                    // for example, 1E+3 is shown as "1000". Null values leave the field unset.
                    singleEntry.set(key, new BigDecimal(value.toString()).toPlainString());
                }
            }
        } catch (Exception exception){
            logger.error("date parse error", exception);
        }
    }

    /* 方法描述：检查将要显示的数据是否为空
     *
     * @param itemData 待检查的数据
     * @return boolean
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        // ObjectUtils.isEmpty treats null and empty strings, collections, maps and arrays as
        // empty; a BigDecimal zero is not empty, so a zero adjustment still counts as data.
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!ObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    public static Map<Long, Map<String, Object>> getCacheItemMap(Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        // A missing cache region gives an empty, modifiable map.
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        String itemMapStr = appCache.get(cacheKey, String.class);
        // The value is a Base64 string written by cacheItemMap; the cast is unchecked, so a value
        // of a different shape fails only when it is used.
        return (Map<Long, Map<String, Object>>)SerializationUtils.deSerializeFromBase64(itemMapStr);
    }

    public static void cacheSelectedFileIdList(Long taskId, String personPageId, List<Long> personIdList) {
        // Person ids are turned into file boids before the cache check, so this query runs even
        // when the region is missing.
        List<Long> fileIdList = AdjustDataHelper.getCalPersonFileIdList(personIdList);
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdatafileid_%d_%s", taskId, personPageId);
        // Stored as a Base64-serialized list under its own per-page key, separate from the item
        // map.
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(fileIdList));
    }

    public static void assembleAndCacheItemMap(Long taskId, String pageId) {
        // Map from item id to its scale and round settings for the items valid in this task.
        Map<Long, Map<String, Object>> itemRoundMap = SocialInsuranceCalHelper.getValidAdjItemIdMap(taskId);
        List<Long> itemIdList = new ArrayList<>(itemRoundMap.keySet());
        List<Long> adjItemIdList = AdjustDataHelper.getAdjustItemIdByTask(taskId);
        // Keeps only valid items that also have adjustment rows in the task, in the valid map's
        // key order; for example, valid {1,2,3} and adjusted {2,3,4} leave [2,3].
        itemIdList.retainAll(adjItemIdList);
        List<DynamicObject> itemInfoList = SocialInsuranceCalHelper.getInsureItemDyObjList(itemIdList);
        // Indexes item objects by id; toMap has no merge function and relies on unique ids.
        Map<Long, DynamicObject> itemObjMap = itemInfoList.stream()
                .collect(Collectors.toMap(key -> key.getLong("id"), Function.identity()));
        Map<Long, Map<String, Object>> itemMap = new LinkedHashMap<>(16);
        for (Long itemId : itemIdList) {
            DynamicObject item = itemObjMap.get(itemId);
            // A LinkedHashMap keeps the item order, which becomes the order of the item ids that
            // the grid iterates.
            Map<String, Object> dataMap = itemMap.computeIfAbsent(itemId, map -> new HashMap<>(16));
            Map<String, Object> roundScaleMap = itemRoundMap.get(itemId);
            dataMap.put("itemId", itemId);
            dataMap.put("itemName", item.getString("name"));
            dataMap.put("dataType", item.getLong("datatype.id"));
            // Scale and round type come from the valid-item map, while name and data type come
            // from the item object.
            dataMap.put("scale", roundScaleMap.get("scale"));
            dataMap.put("roundType", roundScaleMap.get("round"));
        }
        // Stored per task and page so that getCacheItemMap can read it during paging.
        cacheItemMap(itemMap, taskId, pageId);
    }

    public static void cacheItemMap(Map<Long, Map<String, Object>> itemMap, Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        // Overwrites any item map stored earlier for the same task and page.
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(itemMap));
    }

    private static void cacheAdjustDataCount(Long taskId, String personPageId, int count) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s",taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        // Stores the total row count that loadGridData later reads back through
        // getCacheAdjustDataCount.
        appCache.put(cacheKey, count);
    }


    public static void deleteAdjustData(Long taskId, List<String> selectedFileIdList, String personPageId) {
        // 获取有效的待删除人员名单
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // Only persons with calstatus "0" are processed; adjustments of persons in other statuses
        // are left in place.
        DynamicObjectCollection validPersonList = getValidDeletePersonObjList(fileIdList, taskId);
        List<Long> validPersonIdList = new ArrayList<>(validPersonList.size());
        List<Long> validFileIdList = new ArrayList<>(validPersonList.size());
        for (DynamicObject personObj : validPersonList) {
            validPersonIdList.add(personObj.getLong("id"));
            validFileIdList.add(personObj.getLong("sinsurfilev.boid"));
        }

        //  先删除调整数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        // The delete filter covers only the valid files found above and only this task.
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", validFileIdList);
        Map<Long, List<Long>> fileItemMap = new HashMap<>(validFileIdList.size());
        Map<Long, Map<Long, Object>> oldAdjDataMap = new HashMap<>(16);
        // Old values are read before the delete so they can be written into the adjustment record
        // details afterwards.
        DynamicObjectCollection fileAdjDataObjs = helper.queryOriginalCollection(
                "sinsurfile.id,insuranceitem.id,adjvalue",
                new QFilter[]{filter});
        for (DynamicObject adjDataObj : fileAdjDataObjs) {
            long fileId = adjDataObj.getLong("sinsurfile.id");
            long itemId = adjDataObj.getLong("insuranceitem.id");
            Object adjValue = adjDataObj.get("adjvalue");
            // fileItemMap lists the adjusted item ids per file, and oldAdjDataMap keeps each
            // item's previous value.
            List<Long> itemIdList = fileItemMap.computeIfAbsent(fileId, single -> new ArrayList<>(0));
            Map<Long, Object> oldDataMap = oldAdjDataMap.computeIfAbsent(fileId, single -> new HashMap<>(0));
            oldDataMap.put(itemId, adjValue);
            itemIdList.add(itemId);
        }
        // The adjustment rows are removed before the result amounts are cleared and the details
        // are written.
        helper.deleteByFilter(new QFilter[]{filter});

        //  然后清空计算结果中对应险种的金额，并记录调整明细
        QFilter recFilter = new QFilter("sinsurfile.id", "in", validFileIdList)
                .and("sinsurtask.id", "=", taskId);
        List<DynamicObject> adjDataRecordDyList = AdjustDataHelper.querySocInsuranceAdjustDataRecordInfo(recFilter);
        // Each file is expected to have one record for the task; toMap has no merge function, so a
        // duplicate file throws IllegalStateException.
        Map<Long, DynamicObject> adjDataRecordDyMap = adjDataRecordDyList.stream()
                .collect(Collectors.toMap(v1 -> v1.getLong("sinsurfile.id"),
                        Function.identity()));

        String selectCalPersonInfo = "id,sinsurfilev.boid,sinsurstdv.id,employee.id,namedb,empnumberdb,"
                + "sinsurperiod.id,welfarepayer.id,insuranceitem.id,amountvalue,isnull,datasrc";
        // An empty valid person list drops the id condition and loads every status-0 person of the
        // task; fileItemMap is then empty, so the loop skips them all.
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo,
                AdjustDataHelper.getValidCalPersonFilter(validPersonIdList, taskId, false));
        // One timestamp is shared by the modify time and every detail row written in this call.
        Date nowDate = new Date();
        for (DynamicObject calPeronInfo : calPeronInfoList) {
            long fileId = calPeronInfo.getLong("sinsurfilev.boid");
            List<Long> itemIdList = fileItemMap.get(fileId);
            // Persons whose file had no adjustment rows are left unchanged.
            if (SITListUtil.isEmpty(itemIdList)) {
                continue;
            }

            DynamicObjectCollection resultEntryEntity = calPeronInfo.getDynamicObjectCollection("entryentity");
            DynamicObject recordDyObj = adjDataRecordDyMap.get(fileId);
            DynamicObjectCollection recordDetails = recordDyObj.getDynamicObjectCollection("entryentity");
            // Marks the record as modified by the current user, because detail rows are appended
            // below.
            recordDyObj.set("modifier", RequestContext.get().getCurrUserId());
            recordDyObj.set("modifytime", nowDate);
            for (DynamicObject resultEntry : resultEntryEntity) {
                Long insuranceItemId = resultEntry.getLong("insuranceitem.id");
                // Only result entries for items that were adjusted are cleared; other items keep
                // their amounts.
                if (itemIdList.contains(insuranceItemId)) {
                    DynamicObject adjRecordObj = recordDetails.addNew();
                    // The amount is cleared and flagged as null rather than set to zero.
                    resultEntry.set("amountvalue", null);
                    resultEntry.set("isnull", Boolean.TRUE);

                    Map<Long, Object> adjDataMap = oldAdjDataMap.get(fileId);
                    adjRecordObj.set("insuranceitem", insuranceItemId);
                    // The old value comes from the captured map and the new value is null,
                    // recording that the adjustment was removed.
                    adjRecordObj.set("oldvalue", adjDataMap.get(insuranceItemId));
                    adjRecordObj.set("oldvalueisnull", Boolean.FALSE);
                    adjRecordObj.set("newvalue", null);
                    adjRecordObj.set("operator", RequestContext.get().getCurrUserId());
                    adjRecordObj.set("operatetime", nowDate);
                }
            }
            // Sets the edited entry collection back on the person before the batch update.
            calPeronInfo.set("entryentity", resultEntryEntity);
        }
        helper = new HRBaseServiceHelper("hcsi_calperson");
        // Person results are updated first, and then all collected records are saved with their
        // new details.
        helper.update(calPeronInfoList.toArray(new DynamicObject[0]));
        Collection<DynamicObject> recordObjs = adjDataRecordDyMap.values();
        helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        helper.save(recordObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 方法描述：获取有效的待删除人员名单，排除已锁定的人员
     *
     * @param fileIdList 社保档案boid集合
     * @param taskId 计算任务id
     */
    public static DynamicObjectCollection getValidDeletePersonObjList(List<Long> fileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfilev.boid", "in", fileIdList);
        filter.and("calstatus", "=", "0");
        // Only persons with calstatus "0" are returned, as id and file boid pairs for the delete
        // step.
        return helper.queryOriginalCollection(
                "id,sinsurfilev.boid",
                new QFilter[]{filter});
    }

    /**
     * 方法描述：根据社保档案Id获取personId
     *
     * @param selectedFileIdList 选中的社保档案id集合
     * @param taskId 计算任务id
     * @return 计算人员id集合
     */
    public static List<Object> getPersonIdByFileId(List<String> selectedFileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("calstatus", "=", "0");
        // Parsed after the task and status conditions are set; a non-numeric id throws before the
        // query runs.
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        filter.and("sinsurfilev.boid", "in", fileIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // The list holds Long values typed as Object, which matches the Object-based filter
        // helpers.
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 方法描述：获取选中人员的调整数据
     *
     * @param calPersonIdLinkedSet 计算人员id集合
     * @param taskId 计算任务id
     * @param personPageId 页面标识
     * @return java.util.Map<java.lang.Long, java.util.Map < java.lang.Long, java.math.BigDecimal>>
     */
    public static Map<Long, Map<Long, BigDecimal>> queryItemAdjustData(LinkedHashSet<Object> calPersonIdLinkedSet, Long taskId, String personPageId) {
        Map<Long, Map<Long, BigDecimal>> adjustDataMap = new HashMap<>(16);
        // The cached item map limits which items are read; its keys form the item condition below.
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("id", "in", calPersonIdLinkedSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(
                "id,sinsurfilev.boid",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return adjustDataMap;
        }
        // Maps each file boid back to its person id; toMap has no merge function, so two selected
        // persons on one file throw IllegalStateException.
        Map<Long, Long> filePersonIdMap = personObjs.stream()
                .collect(Collectors.toMap(v1 -> v1.getLong("sinsurfilev.boid")
                        , v2 -> v2.getLong("id")));
        helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter adjDataFilter = new QFilter("sinsurtask.id", "=", taskId);
        adjDataFilter.and("sinsurfile.id", "in", filePersonIdMap.keySet());
        adjDataFilter.and("insuranceitem.id", "in",
                itemMap.keySet());
        DynamicObjectCollection adjDataDys = helper.queryOriginalCollection(
                "sinsurfile.id,insuranceitem.id,adjvalue",
                new QFilter[]{adjDataFilter});
        if(SITListUtil.isEmpty(adjDataDys)){
            return adjustDataMap;
        }
        for (DynamicObject adjDataDy : adjDataDys) {
            // The result is keyed by person id, not file id, with item id to adjusted value
            // inside.
            Map<Long, BigDecimal> adjDataMap = adjustDataMap.computeIfAbsent(
                    filePersonIdMap.get(adjDataDy.getLong("sinsurfile.id")),
                    value -> new HashMap<>(16));
            adjDataMap.put(adjDataDy.getLong("insuranceitem.id"),
                    adjDataDy.getBigDecimal("adjvalue"));
        }
        return adjustDataMap;
    }

    /**
     * 方法描述：查询当前选中计算人员对应的调整数据信息条数
     *
     * @param taskId             计算任务
     * @param fileIdList         选中社保档案 fileId 集合
     * @return 调整数据条数
     */
    public static int querySelectAdjustData(Long taskId, List<Long> fileIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter adjDataFilter = new QFilter("sinsurtask.id", "=", taskId);
        adjDataFilter.and("sinsurfile.id", "in", fileIdList);
        // Counts adjustment rows, one for each stored file and item pair, not distinct files.
        return helper.count("hcsi_sinsuradjdata", new QFilter[]{adjDataFilter});
    }

    /**
     * 方法描述：获取有效的计算人员名单
     *
     * @param personIdList 计算人员id集合
     * @return 计算状态为0的计算人员id集合
     */
    public static List<Object> getCaledPersonIdList(List<Object> personIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Has no task condition, so the ids alone select the persons, filtered to calstatus "0".
        QFilter filter = new QFilter("id", "in", personIdList);
        filter.and("calstatus", "=", "0");
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id",
                new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 方法描述：获取各个社保档案险种的round类型，取参保标准 stdentryentity.subentryentity 中非空的舍位类型
     *
     * @param fileVIdList 社保档案id集合
     * @return java.util.Map<java.lang.Long, java.util.Map < java.lang.Long, java.lang.Object>>
     */
    public static Map<Long, Map<Long, Object>> getPersonItemRoundMap(List<Long> fileVIdList) {
        // Resolves file to standard, then standard to rounded items, giving file id to item id to
        // round code.
        Map<Long, Map<Long, Object>> personItemRoundMap = new HashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter filter = new QFilter("sinsurfile.id", "in", fileVIdList);
        DynamicObjectCollection fileStdObjs = helper.queryOriginalCollection("sinsurfile.id,sinsurstd.id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(fileStdObjs)) {
            return personItemRoundMap;
        }
        // When a file has several standard rows, the merge keeps the later one.
        Map<Long, Long> fileStdIdMap = fileStdObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("sinsurfile.id"),
                v2 -> v2.getLong("sinsurstd.id"), (o1, o2) -> o2));
        // Reuses the same helper for the standard entity instead of creating a new one.
        helper.setEntityName("sitbs_sinsurstd");
        QFilter stdFilter = new QFilter("id", "in", fileStdIdMap.values());
        // Querying sub-entry fields returns one flat row per sub-entry, each carrying its parent
        // standard id.
        DynamicObjectCollection stdItemObjs = helper.queryOriginalCollection(
                "id,stdentryentity.subentryentity.insuritem.id,stdentryentity.subentryentity.roundtype",
                new QFilter[]{stdFilter});
        if (SITListUtil.isEmpty(stdItemObjs)) {
            return personItemRoundMap;
        }
        // Rows with an empty round type are dropped before grouping by standard id.
        Map<Long, List<DynamicObject>> stdItemObjMap = stdItemObjs.stream()
                .filter(single -> SITStringUtils.isNotEmpty(
                        single.getString("stdentryentity.subentryentity.roundtype")))
                .collect(Collectors.groupingBy(single -> single.getLong("id")));
        for (Map.Entry<Long, Long> entry : fileStdIdMap.entrySet()) {
            Long fileId = entry.getKey();
            Long stdId = entry.getValue();
            List<DynamicObject> itemList = stdItemObjMap.get(stdId);
            // A file whose standard has no rounded items gets no entry in the result.
            if (SITListUtil.isEmpty(itemList)) {
                continue;
            }
            Map<Long, Object> itemRoundMap = personItemRoundMap.computeIfAbsent(fileId, single -> new HashMap<>(16));
            for (DynamicObject itemObj : itemList) {
                String roundType = itemObj.getString("stdentryentity.subentryentity.roundtype");
                TruncationEnum roundEnum =
                        TruncationEnum.getByCode(roundType);
                // The round type is normalized through TruncationEnum; if a standard lists the
                // same item twice, the later code stays.
                itemRoundMap.put(itemObj.getLong("stdentryentity.subentryentity.insuritem.id"), roundEnum.getCode());
            }

        }
        return personItemRoundMap;
    }

}
