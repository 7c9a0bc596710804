/*
 * Turns a display scheme's visible columns into list settings. These are a detail map per column,
 * an ORDER BY string, the sorted field codes, frozen column keys, the referenced insurance base
 * and sum item definitions, and an optional highlight colour. getDisplaySchemaDataById queries the
 * scheme and stores each of its seven results in the page cache under a name plus the scheme id.
 * getDisplaySchemaInfoListFromCacheOrDB reads those keys back, and falls back to the query only
 * when the cached detail list is empty. getDisplaySchemaIdByTaskId picks the scheme for a social
 * insurance task, and clearPageCache removes cached entries for one scheme id.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @Description 报表方案service
 */
public class DisplaySchemeService {

    private static final Log log = LogFactory.getLog(DisplaySchemeService.class);

    /**
     * 字段类型:个人信息
     */
    public final static String FIELDTYPE_PERSON = "1";
    /**
     * 字段类型:档案信息
     */
    public final static String FIELDTYPE_FILE = "2";
    /**
     * 字段类型:保险基数
     */
    public final static String FIELDTYPE_INSURANCEITEM = "3";
    /**
     * 字段类型:保险求和项
     */
    public final static String FIELDTYPE_SUMITEM = "4";
    /**
     * 排序无序
     */
    public final static String NO_ORDER = "0";
    /**
     * 排序降序
     */
    public final static String DESC_ORDER = "2";

    /**
     * @param taskId:
     * @return java.lang.Long
     * @description 通过任务id获取报表方案id
     */
    public static Long getDisplaySchemaIdByTaskId(Long taskId){
        // An unknown task yields null, as does a welfare payer with no matching scheme.
        DynamicObject taskObj = getSinsurTask(taskId);
        if(taskObj == null){
            return null;
        }
        // A scheme matches when the task's welfare payer appears in its multi-value payer field,
        // with status "C" and enable "1".
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id","=",taskObj.getLong("welfarepayer.id"));
        filter.and("status","=","C");
        filter.and("enable","=","1");

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        // Rows flagged isdefaulttpl sort first, then by highest number, so result.get(0) is the
        // chosen scheme.
        DynamicObjectCollection result = helper.queryOriginalCollection("id,number,isdefaulttpl", new QFilter[]{filter}, "isdefaulttpl desc,number desc");
        if(result.size() == 0){
            return null;
        }
        return result.get(0).getLong("id");
    }


    /**
     * Reads only the id and the welfare payer id. getDisplaySchemaIdByTaskId treats a null result
     * as "no scheme".
     */
    public static DynamicObject getSinsurTask(Long taskId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        return helper.queryOriginalOne("id,welfarepayer.id" ,taskId);
    }

    /**
     * @param filter:
     * @return int
     * @description 通过过滤条件统计报表方案数据条数
     */
    public static int count(QFilter filter){
        // Counts hcsi_displayscheme rows that match the single given filter.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        return helper.count("hcsi_displayscheme", new QFilter[]{filter});
    }

    /**
     * @param displaySchId:
     * @param view:
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @description 从缓存或者数据库中获取报表方案需要的信息
     */
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long displaySchId, IFormView view) {
        log.info("getDisplaySchemaInfoListFromCacheOrDB start,displaySchId = {}",displaySchId);
        SITPageCache pageCache = new SITPageCache(view);
        Map<String, Object> resultMap = new HashMap<>(5);
        //1.查询缓存
        String schJsonStr = pageCache.get("schInfoDataList_" + displaySchId,String.class);
        // The cached detail list acts as the hit marker. On a hit, the other keys are read back
        // one by one. Missing freeze sets, item lists and sort field sets become empty
        // collections, while orderBy and highlightColor are passed through as read. On a miss,
        // getDisplaySchemaDataById queries and refills the cache.
        if(SITStringUtils.isNotEmpty(schJsonStr)) {
            //缓存有数据
            List<Map<String, String>> schInfoDataList = SerializationUtils.fromJsonStringToList(schJsonStr, Map.class);
            String orderBy = pageCache.get("orderBy_" + displaySchId,String.class);
            String freezeJsonStr = pageCache.get("freezeColSet_" + displaySchId,String.class);
            Set<String> freezeColSet = new HashSet<>(16);
            if(SITStringUtils.isNotEmpty(freezeJsonStr)){
                // Unchecked cast: the JSON holds whatever Set was written, here strings.
                freezeColSet = (Set<String>) SerializationUtils.fromJsonString(freezeJsonStr, Set.class);
            }

            String insuranceItemJsonStr = pageCache.get("insuranceItemList_" + displaySchId, String.class);
            List<InsuredStandard> insuranceItemList = null;
            if(SITStringUtils.isNotEmpty(insuranceItemJsonStr)){
                // Deserialized by class, so the JSON must have the shape toJsonString produced for
                // InsuredStandard.
                insuranceItemList = SerializationUtils.fromJsonStringToList(insuranceItemJsonStr, InsuredStandard.class);
            }else{
                insuranceItemList = new ArrayList<>(0);
            }


            String sumItemJsonStr = pageCache.get("sumItemList_" + displaySchId,String.class);
            List<InsuredStandard> sumItemList = null;
            if(SITStringUtils.isNotEmpty(sumItemJsonStr)){
                sumItemList = SerializationUtils.fromJsonStringToList(sumItemJsonStr, InsuredStandard.class);
            }else{
                sumItemList = new ArrayList<>(0);
            }

            String orderByFieldSetStr = pageCache.get("orderByFieldSet_" + displaySchId,String.class);
            Set<String> orderByFieldSet = new HashSet<>(16);
            if(SITStringUtils.isNotEmpty(orderByFieldSetStr)){
                orderByFieldSet = (Set<String>) SerializationUtils.fromJsonString(orderByFieldSetStr, Set.class);
            }

            resultMap.put("orderBy",orderBy);
            resultMap.put("freezeColSet",freezeColSet);
            resultMap.put("insuranceItemList",insuranceItemList);
            resultMap.put("sumItemList",sumItemList);
            resultMap.put("schInfoDataList",schInfoDataList);
            resultMap.put("orderByFieldSet",orderByFieldSet);

            String highlightColor = pageCache.get("highlightColor_" + displaySchId,String.class);
            resultMap.put("highlightColor",highlightColor);
        }else {
            //缓存没有数据，查询数据库并添加缓存
            resultMap = getDisplaySchemaDataById(displaySchId, pageCache);
        }
        log.info("getDisplaySchemaInfoListFromCacheOrDB end,displaySchId = {}",displaySchId);
        return resultMap;
    }

    /**
     * @param displaySchId:
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * key值及含义：
     *   freezeColSet：需要冻结的字段(个人信息冻结的字段，如果有基数项和求和项，一并放入{@link Set} <{@link String}></>)
     *   orderBy：排序
     *   insuranceItemList：保险基数列表
     *   sumItemList：保险求和项列表
     *   schInfoDataList：方案详情
     *   orderByFieldSet:排序字段集合
     *   highlightColor : 高亮颜色
     * @description 通过id获取报表方案的全部数据并放到缓存
     */
    public static Map<String, Object> getDisplaySchemaDataById(Long displaySchId,SITPageCache pageCache) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        QFilter filter = new QFilter("id","=",displaySchId);
        // Hidden entry rows are excluded, so each result row is one visible column joined with the
        // header fields. ishighlight and highlightcolor therefore repeat on every row.
        filter.and("entryentity.ishide","=",Boolean.FALSE);
        String fields = "id,ishighlight,highlightcolor,entryentity.fieldname,entryentity.showname,entryentity.field,entryentity.isfreeze,entryentity.order,entryentity.priority,entryentity.fieldtype";
        // Entry seq order fixes the order of schInfoDataList. Because Collections.sort is stable,
        // it also breaks ties between equal priorities in getOrderBy.
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter}, "entryentity.seq asc");

        List<Map<String,String>> schInfoDataList = new ArrayList<>(result.size());
        //个人信息
        Map<String,String> itemMap = null;
        //基数项冻结的字段
        Set<String> itemFreezeColSet = new HashSet<>(16);
        //求和项冻结的字段
        Set<String> sumItemFreezeColSet = new HashSet<>(16);
        //需要排序的项目
        List<Map<String,String>> sortList = new ArrayList<>(5);
        //保险基数项code
        Set<String> insuranceItemSet = new HashSet<>(16);
        //求和项code
        Set<String> sumItemSet = new HashSet<>(16);
        //冻结的字段（个人信息、基数项和求和项）
        Set<String> freezeColSet = new HashSet<>(16);

        for(DynamicObject entry : result){
            itemMap = new HashMap<>(6);
            itemMap.put("fieldtype",entry.getString("entryentity.fieldtype"));
            itemMap.put("field",entry.getString("entryentity.field"));
            itemMap.put("fieldname",entry.getString("entryentity.fieldname"));
            itemMap.put("showname",entry.getString("entryentity.showname"));
            itemMap.put("order",entry.getString("entryentity.order"));
            itemMap.put("priority",entry.getString("entryentity.priority"));
            schInfoDataList.add(itemMap);

            // Type "3" columns add their code to insuranceItemSet and type "4" columns to
            // sumItemSet. Their frozen columns are remembered by display fieldname and resolved to
            // item ids later. Frozen columns of any other type go straight into freezeColSet by
            // field code.
            if(FIELDTYPE_INSURANCEITEM.equals(entry.getString("entryentity.fieldtype"))){
                insuranceItemSet.add(entry.getString("entryentity.field"));
                if(entry.getBoolean("entryentity.isfreeze")){
                    itemFreezeColSet.add(entry.getString("entryentity.fieldname"));
                }
            }else if(FIELDTYPE_SUMITEM.equals(entry.getString("entryentity.fieldtype"))){
                sumItemSet.add(entry.getString("entryentity.field"));
                if(entry.getBoolean("entryentity.isfreeze")){
                    sumItemFreezeColSet.add(entry.getString("entryentity.fieldname"));
                }
            }else if(entry.getBoolean("entryentity.isfreeze")){
                //排除基数项和求和项，冻结的字段只有个人信息
                freezeColSet.add(entry.getString("entryentity.field"));
            }

            //保存并处理排序字段
            if(!NO_ORDER.equals(entry.getString("entryentity.order"))){
                // The same itemMap instance is shared with schInfoDataList. Any order other than
                // "0", including null, marks the column for sorting.
                sortList.add(itemMap);
            }
        }

        //序号字段必须冻结，所以默认加上
        freezeColSet.add("fseq");

        // getOrderBy fills orderByFieldSet as a side effect while it builds the string.
        Set<String> orderByFieldSet = new HashSet<>(16);
        String orderBy = getOrderBy(sortList, orderByFieldSet);

        //查询保障基数数据
        QFilter itemFilter = new QFilter("number","in",insuranceItemSet);
        // Base item definitions are loaded by number for every code collected above.
        List<InsuredStandard> insuranceItemList = SocialInsuranceCalHelper.getInsureItemData(itemFilter);

        //查询求和项
        QFilter sumItemFilter = new QFilter("number","in",sumItemSet);
        // Sum items, unlike base items, are restricted to the current version.
        sumItemFilter.and("iscurrentversion","=","1");
        List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList(sumItemFilter);

        //高亮颜色
        String highlightColor = null;
        // Every row carries the same header, so the first row is enough. A scheme with no visible
        // entries gets a null highlightColor.
        if(result.size() > 0){
            DynamicObject obj = result.get(0);
            if(obj.getBoolean("ishighlight")){
                highlightColor = obj.getString("highlightcolor");
            }
        }

        // Frozen base and sum columns are matched by item name and added as item id strings. As a
        // result, freezeColSet mixes field codes, "fseq" and item ids.
        addItemFreezeCol(itemFreezeColSet,insuranceItemList,freezeColSet);
        addItemFreezeCol(sumItemFreezeColSet,sumItemList,freezeColSet);

        // The cache below stores these same seven values. A null pageCache only skips caching.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("orderBy",orderBy);
        resultMap.put("freezeColSet",freezeColSet);
        resultMap.put("insuranceItemList",insuranceItemList);
        resultMap.put("sumItemList",sumItemList);
        resultMap.put("schInfoDataList",schInfoDataList);
        resultMap.put("highlightColor",highlightColor);
        resultMap.put("orderByFieldSet",orderByFieldSet);

        //放到缓存
        if(pageCache != null) {
            // Collections are stored as JSON strings, which getDisplaySchemaInfoListFromCacheOrDB
            // parses back by key.
            pageCache.put("orderBy_" + displaySchId, orderBy);
            pageCache.put("orderByFieldSet_" + displaySchId, SerializationUtils.toJsonString(orderByFieldSet));

            pageCache.put("freezeColSet_" + displaySchId, SerializationUtils.toJsonString(freezeColSet));
            pageCache.put("insuranceItemList_" + displaySchId, SerializationUtils.toJsonString(insuranceItemList));

            pageCache.put("sumItemList_" + displaySchId, SerializationUtils.toJsonString(sumItemList));
            pageCache.put("schInfoDataList_" + displaySchId, SerializationUtils.toJsonString(schInfoDataList));

            pageCache.put("highlightColor_" + displaySchId, highlightColor);
        }
        return resultMap;
    }

    /**
     * @param itemFreezeColSet:项目冻结字段缓存
     * @param itemList:项目列表
     * @param freezeColSet:冻结字段缓存
     * @return void
     * @description 将项目需要冻结的字段添加到冻结字段缓存集合中
     */
    private static void addItemFreezeCol(Set<String> itemFreezeColSet,List<InsuredStandard> itemList,Set<String> freezeColSet){
        // Nothing to add when either side is empty. itemList itself must not be null.
        if(itemFreezeColSet.size() == 0 || itemList.size() == 0){
            return;
        }
        // Definitions are keyed by item name, and the first one wins on duplicate names. Example:
        // frozen name "X" matching a definition with id 1001 adds "1001". Frozen names with no
        // definition are skipped.
        Map<String,InsuredStandard> itemMap = itemList.stream().collect(Collectors.toMap(InsuredStandard::getInsuredItemName, obj -> obj, (key1, key2) -> key1));
        InsuredStandard temp = null;
        for(String name : itemFreezeColSet){
            temp = itemMap.get(name);
            if(temp != null){
                freezeColSet.add(String.valueOf(temp.getInsuredItemId()));
            }
        }
    }


    /**
     * @param sortList:
     * @param orderByFieldSet:
     * @return java.lang.String
     * @description 通过排序列表数据拼接排序字段，并且将排序字段code存入集合
     */
    private static String getOrderBy(List<Map<String,String>> sortList,Set<String> orderByFieldSet){
        // No sortable columns gives a null orderBy.
        if(sortList == null || sortList.size() == 0){
            return null;
        }
        Collections.sort(sortList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> map1, Map<String, String> map2) {
                // Ascending by integer priority: priorities "2" and "1" put the "1" column first.
                // A non-numeric or missing priority throws NumberFormatException.
                return Integer.parseInt(map1.get("priority")) - Integer.parseInt(map2.get("priority"));
            }
        });
        StringBuilder orderSb = new StringBuilder();
        for(Map<String,String> tempMap : sortList){
            //排序字段code放入集合
            orderByFieldSet.add(tempMap.get("field"));
            //排序字段拼接(code+降序desc、升序asc)
            orderSb.append(tempMap.get("field"));
            // Only order "2" means descending. Any other value that reached sortList sorts
            // ascending.
            if(DESC_ORDER.equals(tempMap.get("order"))){
                orderSb.append(' ').append("desc");
            }else{
                orderSb.append(' ').append("asc");
            }
            orderSb.append(',');
        }
        // Drops the trailing comma. Example: a (priority 1, order "2") and b (priority 2, order
        // "1") give "a desc,b asc".
        return orderSb.substring(0,orderSb.length()-1);
    }


    /**
     * @param pageCache:
     * @param displaySchId:
     * @return void
     * @description 清除缓存
     */
    public static void clearPageCache(SITPageCache pageCache, Long displaySchId){
        // A null cache has nothing to clear.
        if(pageCache == null){
            return;
        }
        pageCache.remove("orderBy_" + displaySchId);
        pageCache.remove("freezeColSet_" + displaySchId);
        pageCache.remove("insuranceItemList_" + displaySchId);
        pageCache.remove("sumItemList_" + displaySchId);
        pageCache.remove("schInfoDataList_" + displaySchId);
        pageCache.remove("highlightColor_" + displaySchId);
    }
}
