/*
 * Keeps a page's social-insurance adjustment state in an application cache, builds that state from
 * calculation results, saves a user's edits and exports adjustment data to an Excel workbook.
 * getAdjustDataDTOByCalPerson fills an AdjustDataDTO whose table is keyed by calculation-person id
 * and a column key (fixed person columns, item id strings, "<itemId>roundtype_1" or "_2",
 * "validItemIdList"), and getCalPersonInfo fills a table of the values stored before editing.
 * saveAdjustData compares the edited table with that stored table, changes result entries and
 * adjustment records in memory, then hands everything to updateData, which writes it in one new
 * transaction. exportAdjustData gathers person and item data through AdjustDataHelper, writes a
 * header row and one row per person, then stores the file and starts a download.
 */
package kd.sit.hcsi.business.caladjust.service;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.InsurTypeAttrEntity;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SITShowType;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * @Description 调整数据运算后流程数据存取、导出服务类
 */
public class AdjustDataService {

    private final static Log logger = LogFactory.getLog(AdjustDataService.class);

    /**
     * Passed as the resource project to every ResManager.loadKDString call in this class, so each
     * localized text is looked up under the same project.
     */
    private final static String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * Only forwards to the cache read; the parent page id becomes the suffix of the cache region
     * name.
     */
    public static AdjustDataDTO getAdjustDataDTO(String parentPageId){
        return getAdjustDataDTOFromCache(parentPageId);
    }
     public static AdjustDataDTO getAdjustDataDTOFromCache(String pageId){
        // The region is named by the fixed prefix plus the page id, so each page has its own slot,
        // and the same fixed key is used inside the region by updateAdjustDataDTOToCache.
        IHRAppCache appCache = HRAppCache.get("adjust_data_cache_key" + pageId);
        AdjustDataDTO adjustDataDTO = null;
        String adjustDataDTOStr = appCache.get("adjust_data_cache_key", String.class);
        if (adjustDataDTOStr != null) {
            // The DTO is kept as a Base64 string of its serialized form, so every read yields a
            // new object and changes to it stay local until updateAdjustDataDTOToCache writes it
            // back.
            adjustDataDTO = (AdjustDataDTO) SerializationUtils.deSerializeFromBase64(adjustDataDTOStr);
        }
        // When the region holds no entry, null is passed to AdjustDataDTO.updateInstance and its
        // result is returned.
        return AdjustDataDTO.updateInstance(adjustDataDTO);
    }

    /**
     * Overwrites the whole cached DTO for the page; it must be called after changing a DTO read
     * from the cache, because the cache holds a serialized copy and not the object itself.
     */
    public static void updateAdjustDataDTOToCache(AdjustDataDTO adjustDataDTO,String parentPageId) {
        IHRAppCache appCache = HRAppCache.get("adjust_data_cache_key" + parentPageId);
        appCache.put("adjust_data_cache_key", SerializationUtils.serializeToBase64(adjustDataDTO));
    }

    /**
     * Clears every key of the page's region through SITAppCache, using the same region name that
     * the HRAppCache reads and writes build.
     */
    public static void clearCache(String pageId) {
        ISITAppCache appCache = SITAppCache.get("adjust_data_cache_key" + pageId);
        appCache.clear();
    }


    /**
     * 获取运算后的人员实时数据
     *
     * @param calPersons 算薪清单id
     * @return 运算后流程数据最终结果
     */
    public static AdjustDataDTO getAdjustDataDTOByCalPerson(List<Object> calPersons, Long taskId, boolean isView) {
        // 社保算薪结果表
        final String selectCalPersonInfo =
                "id,sinsurfilev.boid,sinsurfilev.id,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id," +
                        "insuranceitem.id,amountvalue,isnull,datasrc";
        // 查询算薪结果信息
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo, AdjustDataHelper.getCalPersonFilter(calPersons, taskId,isView));
        // Returns null instead of an empty DTO when no calculation result matches the given ids
        // and task, so callers must check for null.
        if (calPeronInfoList.isEmpty()) {
            return null;
        }
        // 返回的结果dto类
        AdjustDataDTO adjustDataDTO = AdjustDataDTO.updateInstance(null);
        // 有序的calPersonId集合
        Set<Object> calPersonIdLinkedSet = new LinkedHashSet<>(calPeronInfoList.size());
        // Maps each adjustable item id of the task to a map holding "round" and "scale"; its keys
        // decide which items can become columns, and its values are the fallback precision when a
        // person's file has none.
        Map<Long, Map<String, Object>> itemIdRoundMap = SocialInsuranceCalHelper.getValidAdjItemIdMap(taskId);
        logger.info("itemIdRoundMap:{}",itemIdRoundMap);
        // 返回的项目id集合
        List<Long> validAdjItemIdList = new ArrayList<>(10);
        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemIdRoundMap.entrySet()) {
            validAdjItemIdList.add(itemEntry.getKey());
        }
        // 项目信息
        List<DynamicObject> itemInfoList = SocialInsuranceCalHelper.getInsureItemDyObjList(validAdjItemIdList);
        // Collectors.toMap throws IllegalStateException if two item objects share an id, so the
        // item query must return each id once.
        Map<Long,DynamicObject> itemInfoMap = itemInfoList.stream().collect(Collectors.toMap(key -> key.getLong("id"), Function.identity()));
        // 档案id集合
        List<Long> fileIdList = calPeronInfoList.stream().map(single -> single.getLong("sinsurfilev.boid")).collect(Collectors.toList());
        // 按人员档案id区分的精度信息
        Map<Long, Map<Long, Object>> personItemRoundMap = AdjustDataHelper.getPersonItemRoundMap(fileIdList);
        logger.info("personItemRoundMap:{}",personItemRoundMap);
        // 按人员档案id区分的调整数据项目信息
        Map<Long, Map<Long, Object>> itemDataMapTemp = AdjustDataHelper.assembleAdjustDataMap(taskId, fileIdList, validAdjItemIdList);
        // Collects every item that appears in any person's filtered result entries; it later
        // narrows the column list to items that were actually calculated for someone.
        Set<Long> caledItemIdSet = new HashSet<>(16);
        List<String> datasrcList = Arrays.asList("C", "R");
        for (DynamicObject calPeronInfo : calPeronInfoList) {
            HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
            Long calPersonId = calPeronInfo.getLong("id");
            calPersonIdLinkedSet.add(calPersonId);
            // 初始化固定列
            initFixedColumns(calPersonIdAndDetailInfoBasedTable, calPeronInfo, calPersonId);
            long fileId = calPeronInfo.getLong("sinsurfilev.boid");
            // 社保档案存储的精度信息
            Map<Long,Object> itemRoundMap = personItemRoundMap.get(fileId);
            // 该社保档案上调整的数据项目信息
            Map<Long,Object> personAdjDataMap = itemDataMapTemp.get(fileId);
            DynamicObjectCollection resultEntryEntity = calPeronInfo.getDynamicObjectCollection("entryentity");
            // Drops, in memory only, the entry rows whose datasrc is neither "C" nor "R", so only
            // those rows supply item ids below.
            resultEntryEntity.removeIf(entity -> !datasrcList.contains(entity.getString("datasrc")));
            List<Long> resultItemList = resultEntryEntity.stream().map(single -> single.getLong("insuranceitem.id")).collect(Collectors.toList());
            //保存所有算薪结果项目
            caledItemIdSet.addAll(resultItemList);
            List<String> validItemIdList = new ArrayList<>(10);
            // For each item the precision cell key is built from the id. Item 1001 with a
            // file-level precision gives key "1001roundtype_1"; with only an item-level "round" it
            // gives "1001roundtype_2"; with neither, roundType stays null and the item is skipped,
            // so no precision or value cell is written, though its id stays in validItemIdList.
            for (Long itemId : resultItemList) {
                //用于计算结果列
                validItemIdList.add(itemId + "");
                // 该人员该项目的精度信息
                String roundTypeStr = itemId + "roundtype";
                Object roundType = null;
                // The precision stored on the person's insurance file takes priority over the
                // item's own precision.
                if (itemRoundMap != null && itemRoundMap.get(itemId) != null) {
                    Object round = itemRoundMap.get(itemId);
                    roundType = round;
                    roundTypeStr = roundTypeStr + "_1";
                } else {
                    //档案精度为空，取项目的精度
                    Map<String,Object> roundScaleMap = itemIdRoundMap.get(itemId);
                    if (roundScaleMap != null) {
                        Object round = roundScaleMap.get("round");
                        if (round != null) {
                            roundType = round;
                        }
                        // The "_2" suffix is added even when the item map has no "round" value,
                        // but then roundType stays null and the item is skipped below, so the key
                        // is never stored.
                        roundTypeStr = roundTypeStr + "_2";
                    }
                }
                if (roundType != null) {
                    // 该人员该项目的调整数据
                    if (personAdjDataMap!=null && personAdjDataMap.get(itemId) != null) {
                        // The adjustment value is written only when a precision is known and the
                        // file holds a non-null adjustment for this item; the Guava table rejects
                        // null values, so absent values get no cell at all.
                        calPersonIdAndDetailInfoBasedTable.put(calPersonId, String.valueOf(itemId), personAdjDataMap.get(itemId));
                    }
                } else {
                    logger.info("itemId:{}, roundType is null",itemId);
                    continue;
                }
                // 该人员该项目的精度信息
                calPersonIdAndDetailInfoBasedTable.put(calPersonId, roundTypeStr, roundType);
            }
            // 该人员当前存在的项目信息
            calPersonIdAndDetailInfoBasedTable.put(calPersonId, "validItemIdList", validItemIdList);
        }
        // 任务id
        adjustDataDTO.setCalTaskId(taskId);
        // 算薪清单id集合
        adjustDataDTO.getCalPersonIdLinkedSet().addAll(new LinkedHashSet<>(calPersons));
        // The requested ids are added in the caller's order and then narrowed to ids that produced
        // results. With calPersons [5, 3, 9] and results for 3 and 5, the set becomes [5, 3].
        // retainAll uses equals, so only entries that are Long values equal to result ids are
        // kept.
        adjustDataDTO.getCalPersonIdLinkedSet().retainAll(calPersonIdLinkedSet);
        // 该人员存在的社保项目
        List<Long> newValidItemList = validAdjItemIdList.stream().filter(item -> caledItemIdSet.contains(item)).collect(Collectors.toList());
        LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        for (Long itemId : newValidItemList) {
            DynamicObject itemObj = itemInfoMap.get(itemId);
            if (itemObj == null) {
                continue;
            }
            Map<String, Object> roundScaleMap = itemIdRoundMap.get(itemId);
            // Column attributes are keyed by the item id as a string; computeIfAbsent reuses an
            // existing map, so the name, scale and round are simply overwritten for an item seen
            // again.
            Map<String, Object> itemAttMap = dynamicFieldIdAndAttrMap.computeIfAbsent(itemObj.getString("id"), key ->  new HashMap<>(4));
            itemAttMap.put("name",itemObj.getString("name"));
            if (roundScaleMap != null) {
                itemAttMap.put("scale",roundScaleMap.get("scale"));
                itemAttMap.put("round",roundScaleMap.get("round"));
            } else {
                // When the item's precision map is null, the column falls back to scale 2 and
                // round 4.
                itemAttMap.put("scale",2);
                itemAttMap.put("round",4);
            }
        }
        return adjustDataDTO;
    }

    /**
     * 查询库中已有的调整数据信息
     *
     * @param taskId                                  业务任务id
     * @param sInsurFileNumbers                       社保档案编号
     * @param calPersonIdAndDetailInfoInDbBasedTable  用于返回存储在数据库的原先人员信息
     * @param sInsurFileNumberAndCalPersonIdMap       用于返回存储在数据库的原先社保档案编码与算薪结果id的关系
     * @param stdIdAndInsurItemIdAndRoundTypeInStdTable 参保标准id、保险项目id与精度方案的关系
     */
    public static void getCalPersonInfo(Long taskId, Set<String> sInsurFileNumbers,
                                        Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable,
                                        Map<String, Long> sInsurFileNumberAndCalPersonIdMap,
                                        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable) {
        //计算结果表
        //可调整的计算结果
        // 社保算薪结果表
        final String selectCalPersonInfo =
                "id,sinsurfilev.boid,sinsurfilev.number,sinsurfilev.number,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id," +
                        "insuranceitem.id,amountvalue,isnull,datasrc,storagetype,numvalue";
        // 查询算薪结果信息
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo, AdjustDataHelper.getCalPersonFilterByFileNumberAndTaskId(sInsurFileNumbers, taskId));
        // Fills the three tables and maps passed in by the caller; nothing is returned, and
        // entries already present for the same keys are overwritten.
        for (DynamicObject calPeronInfoDy : calPeronInfoList) {
            Long calPersonId = calPeronInfoDy.getLong("id");
            // The file number is mapped to its result id before the empty-entry check, so a file
            // with no adjustable entries still gets a mapping but no row in the detail table.
            sInsurFileNumberAndCalPersonIdMap.put(calPeronInfoDy.getString("sinsurfilev.number"), calPersonId);
            DynamicObjectCollection resultEntryEntity = calPeronInfoDy.getDynamicObjectCollection("entryentity");
            // Only entry rows whose datasrc is listed in AdjustDataConstants.ADJUST_DATA_SRC are
            // kept; a person left with none is skipped entirely.
            resultEntryEntity.removeIf(entity -> !AdjustDataConstants.ADJUST_DATA_SRC.contains(entity.getString("datasrc")));
            if (resultEntryEntity.isEmpty()){
                continue;
            }
            // 给初始化信息的表赋值固定列：人员档案编号，任职经历编号等
            initFixedColumns(calPersonIdAndDetailInfoInDbBasedTable, calPeronInfoDy, calPersonId);
            long standardVId = calPeronInfoDy.getLong("sinsurstdv.id");
            for (DynamicObject resultEntity : resultEntryEntity) {
                Long insuranceItemId = resultEntity.getLong("insuranceitem.id");
                boolean isNull = resultEntity.getBoolean("isnull");
                // 调整数据项目为空的，标识状态
                if (isNull) {
                    String isNullVal = insuranceItemId + "isnull";
                    calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, isNullVal, Boolean.TRUE);
                }
                boolean isNumber = "number".equals(resultEntity.getString("storagetype"));
                // A null entry yields BigDecimal.ZERO; otherwise storagetype "number" reads
                // numvalue and any other type reads amountvalue. For example, an entry with
                // storagetype "number", isnull false and numvalue 12.5 stores 12.5 under the item
                // id string.
                Object itemAmountValue = isNull ? BigDecimal.ZERO : isNumber ? resultEntity.getBigDecimal("numvalue") : resultEntity.getBigDecimal("amountvalue");
                // 项目id + roundtype 保存计算结果项目的精度方案
                String roundType = insuranceItemId + "roundtype";
                // 社保标准的返回精度信息
                String roundTypeVal = stdIdAndInsurItemIdAndRoundTypeInStdTable.get(standardVId, insuranceItemId);
                // The precision comes from the standard table keyed by the standard version id and
                // item id; without a match no precision cell is written for the item.
                if (roundTypeVal != null) {
                    calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,roundType,roundTypeVal);
                }
                calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, String.valueOf(insuranceItemId), itemAmountValue);
            }
        }
    }

    /**
     * Writes the five fixed columns shared by the live and stored tables. A null name or employee
     * number becomes a single space because HashBasedTable rejects null values; the ids come from
     * getLong and are never null.
     */
    private static void initFixedColumns(Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable, DynamicObject calPeronInfoDy, Long calPersonId) {
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,"hcsi_sinsurfile",calPeronInfoDy.getLong("sinsurfilev.boid"));
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,"hrpi_employee", calPeronInfoDy.getLong("employee.id"));
        String personName = calPeronInfoDy.getString("namedb");
        personName = personName == null ? " " : personName;
        String personNum = calPeronInfoDy.getString("empnumberdb");
        personNum = personNum == null ? " " : personNum;
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,"name", personName);
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,"empnumber", personNum);
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId,"sitbs_sinsurstd", calPeronInfoDy.getLong("sinsurstdv.id"));
    }


    /**
     * 保存调整数据
     *
     * @param taskId                                 调整任务id
     * @param currPersonIdAndDetailInfoBasedTable    人员调整数据 - 当前
     * @param preCalPersonIdAndDetailInfoBasedTable  人员调整数据 - 库存
     */
    public static void saveAdjustData(Long taskId, Table<Object, String, Object> currPersonIdAndDetailInfoBasedTable,
                                      Table<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable) {
        // Nothing is saved when either the edited table or the stored table is empty; both are
        // needed, because file ids and old values come from the stored one.
        if (currPersonIdAndDetailInfoBasedTable.cellSet().isEmpty()) {
            return;
        }
        if (preCalPersonIdAndDetailInfoBasedTable.cellSet().isEmpty()) {
            return;
        }
        // File ids are taken from the stored table; row() gives an empty map for an id missing
        // there, so that person contributes null to the list.
        List<Object> socInsuranceFileIdColl = currPersonIdAndDetailInfoBasedTable.rowKeySet().stream().map(calPersonId ->
                preCalPersonIdAndDetailInfoBasedTable.row(calPersonId).get("hcsi_sinsurfile")).collect(Collectors.toList());
        // 社保人员档案对应的已经保存的数据
        List<DynamicObject> socInsuranceAdjustDataRecordDys = AdjustDataHelper.querySocInsuranceAdjustDataRecordInfo(
                AdjustDataHelper.sInsureAdjustDataRecordQFilter(socInsuranceFileIdColl, taskId));
        // 社保档案id - 调整记录
        Map<Long, DynamicObject> sInsurFileIdAndAdjustDataRecordInfoMap = new HashMap<>(socInsuranceAdjustDataRecordDys.size());
        // Indexes the existing adjustment records by insurance file id; if two records share a
        // file, the later one replaces the earlier in the map.
        socInsuranceAdjustDataRecordDys.forEach(adjustDataRecordDy ->
            sInsurFileIdAndAdjustDataRecordInfoMap.put(adjustDataRecordDy.getLong("sinsurfile.id"), adjustDataRecordDy)
        );
        // 获取算薪清单信息
        List<DynamicObject> calPersonInfoDys = AdjustDataHelper.loadCalPersonInfo(
            AdjustDataHelper.getCalPersonFilterForAdjust(currPersonIdAndDetailInfoBasedTable.rowKeySet()));
        // Maps result id and item id string to the loaded entry object, so edits below change
        // these entries in place and updateData saves them through calPersonInfoDys.
        HashBasedTable<Object, String, DynamicObject> calPersonIdAndItemIdAndDyBasedTable = HashBasedTable.create(16, 16);
        // Keys are Long ids, so lookups with the edited table's row keys only succeed when those
        // keys are Long values too.
        Map<Object, DynamicObject> calPersonObjMap = calPersonInfoDys.stream().collect(Collectors.toMap(key -> key.getLong("id"),Function.identity()));
        for (DynamicObject calPersonInfoDy : calPersonInfoDys) {
            Object calPersonIdObj = calPersonInfoDy.getPkValue();
            DynamicObjectCollection insuranceItemEntryEntity = calPersonInfoDy.getDynamicObjectCollection("entryentity");
            // 遍历保险项目实体
            for (DynamicObject insuranceItemEntity : insuranceItemEntryEntity) {
                calPersonIdAndItemIdAndDyBasedTable.put(calPersonIdObj, insuranceItemEntity.getString("insuranceitem.id"), insuranceItemEntity);
            }
        }
        HRBaseServiceHelper insuranceAdjustDataRecordHelper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        HRBaseServiceHelper adjustDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        Date nowDate = new Date();
        // 申请一批number类型id用于新增记录
        long[] pkIdArr = null;
        // Estimates how many new records are needed as edited rows minus existing records. With 5
        // edited rows and 2 existing records, 3 ids are reserved; ids not used by skipped rows
        // stay unused, and rows beyond the reserve reach the guard below and are skipped.
        int size = currPersonIdAndDetailInfoBasedTable.rowMap().size() - socInsuranceAdjustDataRecordDys.size();
        // 存放需要后续保存的新的社保人员档案调整记录
        List<DynamicObject> newInsuranceAdjustDataRecords = new ArrayList<>(10);
        if (size > 0) {
            pkIdArr = DB.genLongIds("hcsi_sinsuradjrec", size);
        }
        int index = 0;
        List<DynamicObject> personAdjustDataList = new ArrayList<>(10);
        // 存放本次调整的 社保档案id-项目id
        Map<Long, List<Long>> personAdjustItemMap = new HashMap<>(16);

        // 先循环最外层人员id键以判断是否为新赋值行，若是新增行，则需要生成新的调整数据id
        Set<Object> changedPersonIds = preCalPersonIdAndDetailInfoBasedTable.rowKeySet();
        // Only rows that also appear in the stored table are treated as changed; other edited rows
        // are ignored.
        for (Map.Entry<Object, Map<String, Object>> currPersonIdAndDetailInfoMapLinkedEntry :
            currPersonIdAndDetailInfoBasedTable.rowMap().entrySet()) {
            Object calPersonIdObj = currPersonIdAndDetailInfoMapLinkedEntry.getKey();
            // 不存在变更的行直接跳过
            if (!changedPersonIds.contains(calPersonIdObj)) {
                continue;
            }
            Long insuranceFileId = calPersonObjMap.get(calPersonIdObj).getLong("sinsurfilev.boid");
            Long employeeId = calPersonObjMap.get(calPersonIdObj).getLong("employee.id");
            // 当前社保档案的调整总表
            DynamicObject adjustDataRecordDy = sInsurFileIdAndAdjustDataRecordInfoMap.get(insuranceFileId);
            // 当前社保档案下变更的调整数据信息
            Map<String, Object> personDetailInfoMap = new LinkedHashMap<>(currPersonIdAndDetailInfoMapLinkedEntry.getValue());
            // The row is copied into a new map so removing "memo" leaves the caller's table
            // intact; the copy is shallow, so the waitDeleteItemIdList object is still shared with
            // the caller.
            Object memo = personDetailInfoMap.get("memo");
            //新建标识
            boolean isNew = false;
            // A new record is created only when the file has none and ids were reserved; new
            // records are saved, while existing ones are updated in updateData.
            if (adjustDataRecordDy == null && pkIdArr != null && size > 0) {
                adjustDataRecordDy = insuranceAdjustDataRecordHelper.generateEmptyDynamicObject();
                // 新增调整数据
                newInsuranceAdjustDataRecords.add(adjustDataRecordDy);
                isNew=true;
            }
            // The memo is set before deciding whether item data changed, so a memo-only edit of an
            // existing record still reaches the database through the update of existing records.
            if (!Objects.isNull(memo) && SITStringUtils.isNotEmpty(memo+"")) {
                //备注赋值
                adjustDataRecordDy.set("memo", memo);
            }
            personDetailInfoMap.remove("memo");
            boolean hasSaveItem = getHasSaveItem(personDetailInfoMap);
            // 仅变更备注信息，不保存修改数据
            if (!hasSaveItem && !isNew){
                continue;
            }

            // Logs and skips a row that has no record, or a new row for which every reserved id is
            // already used.
            if (adjustDataRecordDy == null || (isNew && pkIdArr != null && index >= pkIdArr.length)) {
                logger.error("AdjustDataService.saveAdjustData: calPersonId is {}, insuranceFileId is {}, and {}", calPersonIdObj, insuranceFileId, adjustDataRecordDy == null ? "adjustDataRecordDy is null" : "index out of range.");
                continue;
            }
            // 新建调整总表
            if (isNew && pkIdArr!=null && index < pkIdArr.length) {
                long pkId = pkIdArr[index];
                adjustDataRecordDy.set("id",pkId);
                adjustDataRecordDy.set("sinsurfile", insuranceFileId);
                adjustDataRecordDy.set("sinsurtask", taskId);
                adjustDataRecordDy.set("employee", employeeId);
                adjustDataRecordDy.set("sinsurperiod",calPersonObjMap.get(calPersonIdObj).getLong("sinsurperiod.id"));
                adjustDataRecordDy.set("welfarepayer",calPersonObjMap.get(calPersonIdObj).getLong("welfarepayer.id"));
                adjustDataRecordDy.set("creator",  RequestContext.get().getCurrUserId());
                adjustDataRecordDy.set("createtime",  nowDate);
                index++;
            } else {
                // 更新修改人和修改时间
                adjustDataRecordDy.set("modifier", RequestContext.get().getCurrUserId());
                adjustDataRecordDy.set("modifytime", nowDate);
            }
            // 社保费调整表体
            DynamicObjectCollection adjustDataRecordEntryEntity = adjustDataRecordDy.getDynamicObjectCollection("entryentity");
            // The list is changed below, and since it is shared with the caller's table, the
            // caller's row changes too.
            List<String> waitDeleteItemIdList =
                (List<String>) personDetailInfoMap.get("waitDeleteItemIdList");
            // Each remaining key is tried as an item id; the two list keys are skipped, and any
            // other key without a matching result entry for this person is dropped at the null
            // check below.
            for (Map.Entry<String, Object> entry : personDetailInfoMap.entrySet()) {
                if(SITStringUtils.equals("validItemIdList", entry.getKey()) || SITStringUtils.equals(
                    "waitDeleteItemIdList", entry.getKey())){
                    continue;
                }
                String insuranceItemIdStr = entry.getKey();
                Object newValue = entry.getValue();
                // An item edited in this round is removed from the delete list, so deleteItemLater
                // does not clear the value that was just set.
                if (!SITListUtil.isEmpty(waitDeleteItemIdList) && waitDeleteItemIdList.contains(insuranceItemIdStr)) {
                    waitDeleteItemIdList.remove(insuranceItemIdStr);
                }
                DynamicObject calPersonItemEntity = calPersonIdAndItemIdAndDyBasedTable.get(calPersonIdObj, insuranceItemIdStr);
                // 若不存在，则不需要保存
                if (calPersonItemEntity == null) {
                    continue;
                }
                String storageType = (String) calPersonItemEntity.get("storagetype");
                if (SITStringUtils.equals("number", storageType)) {
                    calPersonItemEntity.set("numvalue", newValue);
                } else {
                    calPersonItemEntity.set("amountvalue", newValue);
                }
                // The entry is flagged null only when the new value equals Integer 0;
                // Objects.equals gives false for a BigDecimal zero against Integer 0.
                calPersonItemEntity.set("isnull",Objects.equals(newValue, 0));
                // 更新算薪结果的数据源为手动
                calPersonItemEntity.set("datasrc", "R");
                // 新增社保费调整表体
                DynamicObject adjustDataDetailRecordDy = adjustDataRecordEntryEntity.addNew();
                adjustDataDetailRecordDy.set("insuranceitem", Long.valueOf(insuranceItemIdStr));
                Object preInsuranceItemVal = preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, insuranceItemIdStr);
                // Old value: if the stored table marked the item null or holds no value, it is
                // recorded as 0 with oldvalueisnull true; a BigDecimal is copied as is; any other
                // type leaves oldvalue and its flag unset.
                boolean isNull = Boolean.TRUE.equals(preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, insuranceItemIdStr + "isnull"));
                if (isNull || preInsuranceItemVal == null) {
                    // 为空则默认为0
                    adjustDataDetailRecordDy.set("oldvalue", new BigDecimal(0));
                    adjustDataDetailRecordDy.set("oldvalueisnull",Boolean.TRUE);
                } else {
                    if (preInsuranceItemVal instanceof BigDecimal) {
                        adjustDataDetailRecordDy.set("oldvalue", preInsuranceItemVal);
                        adjustDataDetailRecordDy.set("oldvalueisnull",Boolean.FALSE);
                    }
                }
                // Each edit appends a detail row to the record's entry collection, so a record
                // gathers one row per item change over repeated saves.
                adjustDataDetailRecordDy.set("newvalue", newValue);
                adjustDataDetailRecordDy.set("operator", RequestContext.get().getCurrUserId());
                adjustDataDetailRecordDy.set("operatetime", nowDate);
                // 组装社保费调整数据
                assemblePersonAdjustDataObjs(taskId, adjustDataHelper, insuranceFileId, newValue, Long.valueOf(insuranceItemIdStr),
                    personAdjustDataList,personAdjustItemMap);
            }
            // Runs after the edit loop, so only items still in the delete list, those not edited
            // in this round, are cleared.
            deleteItemLater(preCalPersonIdAndDetailInfoBasedTable, calPersonIdAndItemIdAndDyBasedTable, nowDate,
                personAdjustItemMap, calPersonIdObj, insuranceFileId, adjustDataRecordEntryEntity, waitDeleteItemIdList);
        }
        // 仅save新增的调整记录，update已有的调整记录
        updateData(taskId, socInsuranceAdjustDataRecordDys, calPersonInfoDys,
            newInsuranceAdjustDataRecords, personAdjustDataList,
            personAdjustItemMap);
    }

    /**
     * 待删除的调整项目：清空算薪结果并记录调整明细
     */
    private static void deleteItemLater(Table<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable,
        Table<Object, String, DynamicObject> calPersonIdAndItemIdAndDyBasedTable, Date nowDate,
        Map<Long, List<Long>> personAdjustItemMap, Object calPersonIdObj, Long insuranceFileId,
        DynamicObjectCollection adjustDataRecordEntryEntity,
        List<String> waitDeleteItemIdList) {
        // A null or empty list means nothing to clear and leaves personAdjustItemMap unchanged.
        if (!SITListUtil.isEmpty(waitDeleteItemIdList)) {
            for (String itemId : waitDeleteItemIdList) {
                DynamicObject adjustDataDetailRecordDy =
                    adjustDataRecordEntryEntity.addNew();
                adjustDataDetailRecordDy.set("insuranceitem", Long.valueOf(itemId));

                // The result entry for each pending item is cleared in place: its value is set to
                // null, isnull to true and datasrc to "R", the same source the edit loop uses for
                // manual changes.
                DynamicObject calPersonItemEntity = calPersonIdAndItemIdAndDyBasedTable.get(calPersonIdObj, itemId);
                String storageType = (String) calPersonItemEntity.get("storagetype");
                if (SITStringUtils.equals("number", storageType)) {
                    calPersonItemEntity.set("numvalue", null);
                } else {
                    calPersonItemEntity.set("amountvalue", null);
                }
                calPersonItemEntity.set("isnull",Boolean.TRUE);
                // 更新算薪结果的数据源为手动
                calPersonItemEntity.set("datasrc", "R");

                Object preInsuranceItemVal = preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, itemId);
                // Only a missing stored value is recorded as 0 with oldvalueisnull true; a
                // BigDecimal is copied, and any other type leaves oldvalue unset.
                if (preInsuranceItemVal == null) {
                    // 为空则默认为0
                    adjustDataDetailRecordDy.set("oldvalue", new BigDecimal(0));
                    adjustDataDetailRecordDy.set("oldvalueisnull",Boolean.TRUE);
                } else {
                    if (preInsuranceItemVal instanceof BigDecimal) {
                        adjustDataDetailRecordDy.set("oldvalue", preInsuranceItemVal);
                        adjustDataDetailRecordDy.set("oldvalueisnull",Boolean.FALSE);
                    }
                }
                adjustDataDetailRecordDy.set("newvalue", null);
                adjustDataDetailRecordDy.set("operator", RequestContext.get().getCurrUserId());
                adjustDataDetailRecordDy.set("operatetime", nowDate);
            }
            // Cleared items are added to the file's item list so deleteExistAdjustData removes
            // their stored adjustment rows, while no new adjustment row is built for them.
            List<Long> itemIdList = personAdjustItemMap.computeIfAbsent(insuranceFileId, list -> new ArrayList<>(10));
            itemIdList.addAll(waitDeleteItemIdList.stream().map(Long::valueOf).collect(Collectors.toList()));
        }
    }

    /**
     * 判断此行是否需要保存调整数据
     * @param personDetailInfoMap 人员调整信息
     * @return 存在调整项目或待删除项目时为true
     */
    private static boolean getHasSaveItem(Map<String, Object> personDetailInfoMap) {
        // Counts keys outside the fixed list. A row {"1001": 5, "validItemIdList": [...]} counts 1
        // and returns true; a row holding only "validItemIdList" and an empty delete list returns
        // false. The memo is removed before this is called.
        int count = 0;
        List<String> fixKeyList = Arrays.asList("roundtype","waitDeleteItemIdList","validItemIdList","memo");
        for (String key : personDetailInfoMap.keySet()){
            if (fixKeyList.contains(key)){
                continue;
            }
            count++;
        }
        List<String> waitDeleteItemIdList = (List<String>) personDetailInfoMap.get("waitDeleteItemIdList");
        return (count >0 || !SITListUtil.isEmpty(waitDeleteItemIdList)) ? true : false;
    }

    /**
     * 组装社保费调整数据动态对象
     *
     * @param taskId                 算薪任务id
     * @param adjustDataHelper       调整数据服务帮助类
     * @param insuranceFileId        社保档案id
     * @param newValue               变更的值
     * @param itemId                 保险项目id
     * @param personAdjustDataList   保存用人员调整数据列表
     * @param personAdjustItemMap    保存用的本次调整的项目id
     */
    private static void assemblePersonAdjustDataObjs(Long taskId, HRBaseServiceHelper adjustDataHelper,
                                                    Long insuranceFileId, Object newValue, Long itemId,
                                                    List<DynamicObject> personAdjustDataList,
                                                    Map<Long, List<Long>> personAdjustItemMap) {
        // A new adjustment row is built only for a non-null value other than Integer 0, but the
        // item id is always recorded. So setting an item to 0 deletes its earlier adjustment row
        // without adding a new one.
        if (newValue != null && !Objects.equals(newValue, 0)) {
            DynamicObject adjustDataObj = adjustDataHelper.generateEmptyDynamicObject();
            adjustDataObj.set("sinsurfile", insuranceFileId);
            adjustDataObj.set("sinsurtask", taskId);
            adjustDataObj.set("insuranceitem", itemId);
            adjustDataObj.set("adjvalue", newValue);
            // 加入待保存的调整数据列表
            personAdjustDataList.add(adjustDataObj);
        }
        List<Long> itemIdList = personAdjustItemMap.computeIfAbsent(insuranceFileId, list -> new ArrayList<>(10));
        itemIdList.add(itemId);
    }


    private static void updateData(Long taskId, List<DynamicObject> socInsuranceAdjustDataRecordDys,
                                   List<DynamicObject> calPersonInfoDys, List<DynamicObject> newInsuranceAdjustDataRecords,
                                   List<DynamicObject> personAdjustDataList, Map<Long, List<Long>> personAdjustItemMap) {
        // TX.requiresNew starts its own transaction, so the result entries, the new and existing
        // records, the deletion and the new adjustment rows all commit or roll back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper socInsuranceAdjRecordHelper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
            HRBaseServiceHelper adjustDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
            // 保存算薪结果的变更
            if (!CollectionUtils.isEmpty(calPersonInfoDys)) {
                socInsuranceAdjRecordHelper.save(calPersonInfoDys.toArray(new DynamicObject[0]));
            }
            if (newInsuranceAdjustDataRecords != null && !newInsuranceAdjustDataRecords.isEmpty()) {
                socInsuranceAdjRecordHelper.save(newInsuranceAdjustDataRecords.toArray(new DynamicObject[0]));
            }
            // 已有的调整记录可能只修改了备注信息，需要更新
            socInsuranceAdjRecordHelper.update(socInsuranceAdjustDataRecordDys.toArray(new DynamicObject[0]));

            // Earlier adjustment rows for the edited file and item pairs are deleted before the
            // new rows are saved, so one pair never has both an old and a new row; existing
            // records, including memo-only changes, are updated just before this.
            deleteExistAdjustData(taskId, adjustDataHelper, personAdjustItemMap);

            // 保存本次调整数据
            adjustDataHelper.save(personAdjustDataList.toArray(new DynamicObject[0]));
            logger.info("AdjustDataService.saveAdjustData: save successfully.");
            // The success log entry is written only after commit; if a later step throws, the
            // catch block still writes a failure entry and marks rollback.
            txHandle.commit();

            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo(),
                    HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo()));
        } catch (Exception e) {
            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo(),
                    HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo()));
            // On any failure the transaction is marked for rollback, the error is logged and
            // rethrown as KDBizException wrapping the cause; the finally block closes the handle
            // in every case.
            txHandle.markRollback();
            logger.error("AdjustDataService.saveAdjustData save error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 优先删除数据表中已有的社保调整数据
     *
     * @param sinsurtask         任务id
     * @param adjustDataHelper   社保调整数据表实体帮助类
     * @param personAdjustItemMap 本次调整中的 人员档案id-项目id
     */

    private static void deleteExistAdjustData(Long sinsurtask, HRBaseServiceHelper adjustDataHelper, Map<Long, List<Long>> personAdjustItemMap) {
        // 先删除上次计算后的调整数据
        Set<Long> salaryFileIdList = personAdjustItemMap.keySet();
        // The query filters on the union of items across all files, so it can return pairs that
        // were not edited, such as file A with item 2 when only file B changed item 2; the loop
        // below keeps only pairs listed for their own file.
        Set<Long> itemIdSet = new HashSet<>(16);
        for (List<Long> items : personAdjustItemMap.values()) {
            itemIdSet.addAll(items);
        }
        QFilter filter = new QFilter("sinsurtask.id", "=", sinsurtask);
        filter.and("sinsurfile.id", "in", salaryFileIdList);
        filter.and("insuranceitem.id", "in", itemIdSet);
        DynamicObjectCollection adjustDataObjs = adjustDataHelper.queryOriginalCollection("id," +
                "sinsurfile.id,insuranceitem.id", new QFilter[]{filter});
        // No matching stored rows means nothing to delete.
        if (SITListUtil.isEmpty(adjustDataObjs)) {
            return;
        }
        List<Long> existAdjustDataIdList = new ArrayList<>(10);
        for (DynamicObject adjustDataObj : adjustDataObjs) {
            long salaryFileId = adjustDataObj.getLong("sinsurfile.id");
            long itemId = adjustDataObj.getLong("insuranceitem.id");
            long id = adjustDataObj.getLong("id");
            List<Long> itemIdList = personAdjustItemMap.get(salaryFileId);
            if (!SITListUtil.isEmpty(itemIdList) && itemIdList.contains(itemId)) {
                existAdjustDataIdList.add(id);
            }
        }
        // The id array may be empty when every queried row belonged to an unedited pair.
        adjustDataHelper.delete(existAdjustDataIdList.toArray());
    }

    /**
     * 获取社保参保属性上社保费调整面板的属性字段（默认）和构建实体（包含属性id、属性字段key和属性名称）
     *
     * @return 社保费调整面板的属性字段（默认）和实体的映射关系
     */
    public static Map<String, InsurTypeAttrEntity> getInsurTypeAttrFieldKeyAndEntityMap() {
        // The result is keyed by the field key; an insurance property whose id has no field key in
        // the map is left out.
        Map<Long, String> insurTypeAttrIdAndFieldKeyMap = getInsurTypeIdAndAttFieldKeyInTmpMap();
        List<DynamicObject> insurancePropDys = AdjustDataHelper.queryInsurPropBy(insurTypeAttrIdAndFieldKeyMap.keySet());

        Map<String, InsurTypeAttrEntity> insurTypeAttrFieldKeyAndEntityMap = new HashMap<>(8);
        for (DynamicObject insurancePropDy : insurancePropDys) {
            InsurTypeAttrEntity insurTypeAttrEntity = new InsurTypeAttrEntity(insurancePropDy.getLong("id"), insurancePropDy.getString("number"), insurancePropDy.getString("name"));
            String fieldKey = insurTypeAttrIdAndFieldKeyMap.get(insurTypeAttrEntity.getId());
            if (fieldKey != null) {
                insurTypeAttrEntity.setFieldKey(fieldKey);
                insurTypeAttrFieldKeyAndEntityMap.put(fieldKey, insurTypeAttrEntity);
            }
        }
        return insurTypeAttrFieldKeyAndEntityMap;
    }

    /**
     * 获取通用字段上的参保属性信息
     *
     * @return 参保属性id和调整数据列表的字段名的映射关系（Bi字典存储）
     */
    private static Map<Long, String> getInsurTypeIdAndAttFieldKeyInTmpMap() {
        // BiMap keeps both ids and field keys unique; put throws IllegalArgumentException for a
        // value already present, which the containsValue check avoids.
        BiMap<Long, String> insurTypeAttrIdAndFieldKeyMap = HashBiMap.create(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insurfieldcfg");
        // Loads the single configuration record with id 1010; if it is missing, the defaults below
        // are used.
        QFilter filter = new QFilter("id", "=", 1010L);
        DynamicObject cfgDy = helper.loadDynamicObject(filter.toArray());
        if (cfgDy != null) {
            DynamicObjectCollection dynamicObjectCollection = cfgDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                String cfgField = entry.getString("cfgfield");
                long insurTypeAttrId = entry.getLong("insurancetypeattr.id");
                // An entry is skipped if its field is empty, its property id is zero, or either
                // the id or the trimmed field key is already mapped, so the first entry wins.
                boolean isNeedAdd = HRStringUtils.isNotEmpty(cfgField) &&
                        insurTypeAttrId != 0L &&
                        !insurTypeAttrIdAndFieldKeyMap.containsKey(insurTypeAttrId) &&
                        !insurTypeAttrIdAndFieldKeyMap.containsValue(cfgField.trim());
                if (isNeedAdd) {
                    insurTypeAttrIdAndFieldKeyMap.put(insurTypeAttrId, cfgField.trim());
                }
            }
        }
        // The four default property-to-field mappings apply only when the configuration gave no
        // usable entries.
        if (insurTypeAttrIdAndFieldKeyMap.isEmpty()) {
            insurTypeAttrIdAndFieldKeyMap = getDefaultInsurTypeAttrIdAndFieldKeyMap();
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("hcsi_sinsuradjrecmd").getProperties();
        // Removing through values() drops every mapping whose field key is not a property of the
        // hcsi_sinsuradjrecmd entity; this also applies to the defaults.
        insurTypeAttrIdAndFieldKeyMap.values().removeIf(fieldKey -> !properties.containsKey(fieldKey));
        return insurTypeAttrIdAndFieldKeyMap;
    }

    /**
     * 获取默认的参保属性id和调整数据列表的字段名的映射关系
     *
     * @return 参保属性id和调整数据列表的字段名的映射关系
     */
    private static BiMap<Long, String> getDefaultInsurTypeAttrIdAndFieldKeyMap() {
        BiMap<Long, String> insurTypeAttrIdAndFieldKeyMap = HashBiMap.create(16);
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE.getId(), "paybyemployee");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.PAY_AMOUNT_OF_COMPANY.getId(), "paybycompany");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId(), "compbyemployee");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.COMP_AMOUNT_OF_COMPANY.getId(), "compbycompany");
        return insurTypeAttrIdAndFieldKeyMap;
    }



    /**
     * 导出调整数据
     */
    public void exportAdjustData(Long taskId, String pageId, IFormView view, List<String> idStrList) {
        // The workbook is closed by try-with-resources on every path; any exception below is
        // turned into an error notification on the view and is not rethrown.
        try(SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            String searchText = AdjustDataHelper.getCacheSearchText(taskId, pageId);
            // Long.valueOf throws NumberFormatException for a non-numeric id, which the catch
            // block shows to the user as an export failure.
            List<Long> fileIdList = idStrList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            // key:itemId , value: map{round:"",scale:""},
            Map<Long,Map<String, Object>> itemMap=AdjustDataHelper.getCacheItemMap(taskId, pageId);
            // 存在调整数据的档案id
            List<Long> adjustDataFileIdList = AdjustDataHelper.getAdjustDataFileIdList(taskId, fileIdList);
            //无调整数据则不导出
            if(SITListUtil.isEmpty(adjustDataFileIdList)){
                return;
            }
            int count= AdjustDataHelper.getCalPersonDyObjCount(fileIdList, searchText,taskId);
            //属性列号：key:sinsurfile; value:<bizField,value>
            Map<String, Map<String,String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(count);
            // 调整项目数据：key:档案id; value:<项目id,value>
            Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
            logger.info("getPersonDataMap begin");
            long start = System.currentTimeMillis();
            // Fills itemDataMap and matchPersonDataMap in place; count sizes the person map, and
            // an empty result ends the export without a file.
            AdjustDataHelper.assemblePersonAdjustDataMap(fileIdList, itemDataMap, matchPersonDataMap, taskId, pageId, count, 1,searchText);
            logger.info("assemblePersonAdjustDataMap end cost:{} ms", System.currentTimeMillis() - start);
            if(matchPersonDataMap.size()==0){
                return;
            }
            String monthDay = SITDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            // The yyyyMMdd text minus its first four characters leaves MMdd, the month and day,
            // which is placed into the localized file name pattern.
            String exportFileName = MessageFormat.format(ResManager.loadKDString("社保调整数据_{0}.xlsx", "AdjustDataService_0", SYSTEM_TYPE), monthDay);
            //生成EXCEL
            createAdjustDataSheet(wb, itemMap, itemDataMap, matchPersonDataMap);
            //将EXCEL导出
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception e) {
            // The message shown is the localized failure title followed by the exception's own
            // message.
            logger.error("CalResultCoverImportService  error ", e);
            String errorTitle = ResManager.loadKDString("引出失败", "AdjustDataService_1", SYSTEM_TYPE);
            view.showErrorNotification(errorTitle + e.getMessage());
        }
    }

    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view)throws IOException {
        // The download starts only when storing the workbook returns a non-empty URL.
        String url = ExcelHelper.storeFile(wb,fileName);
        if(SITStringUtils.isNotEmpty(url)){
            view.download(url);
        }
    }

    /**
     * 创建addAdjustDataSheet
     * @param wb sxssfWorkbook
     */
    private void createAdjustDataSheet(SXSSFWorkbook wb, Map<Long, Map<String, Object>> itemMap, Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> matchPersonDataMap) {
        String sheetName = ResManager.loadKDString("调整数据", "AdjustDataService_2", SYSTEM_TYPE);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // A window size of -1 keeps every row in memory instead of flushing old rows to disk, so
        // rows stay reachable after they are written.
        sheet.setRandomAccessWindowSize(-1);
        //设置列宽
        setSheetColumnWidth(sheet,itemMap);
        //写导出调整数据标题
        writeExportHeadRow(sheet,itemMap);
        //写调整数据
        if(matchPersonDataMap.size()>0){
            writeAdjustData(sheet,matchPersonDataMap,itemDataMap,itemMap);
        }
    }

    /**
     * 调整数据写入excel
     * @param sheet 导出的sheet
     * @param matchPersonDataMap 人员信息（属性）map
     * @param itemDataMap 人员项目数据map
     * @param itemMap 项目信息map
     */
    public void writeAdjustData(SXSSFSheet sheet, Map<String, Map<String, String>> matchPersonDataMap, Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<String, Object>> itemMap) {
        //循环写入人员属性信息
        int dataIndex = 1;
        // Data rows start at index 1 below the header and follow the iteration order of the person
        // map.
        for(Map.Entry<String, Map<String, String>> entry : matchPersonDataMap.entrySet()){
            Map<String, String> personMap = entry.getValue();
            // Long.parseLong throws NumberFormatException when "sinsurfile" is missing or not
            // numeric, which aborts the export through the caller's catch block.
            Long fileId = Long.parseLong(personMap.get("sinsurfile"));
            Map<Long, Object> valueMap = itemDataMap.get(fileId);
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            String sinsurstd = personMap.get("sinsurstd");
            String calstatusname = personMap.get("calstatusname");
            String memo = personMap.get("memo");
            // Writes the six fixed values into columns 0 to 5, in the same order as the header
            // titles.
            createCell(row,0,fileNumber,name,empNumber,sinsurstd,calstatusname,memo);
            addItemRowData(row,itemMap,valueMap);
        }
    }

    private void addItemRowData(SXSSFRow row, Map<Long, Map<String, Object>> itemMap, Map<Long, Object> value) {
        // Item columns start at 6 and follow itemMap's iteration order, as the header does; a cell
        // is created even without a value, so positions stay aligned.
        int index = 6;
        //循环写入人员变更项目信息（数据）
        for(Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()){
            SXSSFCell itemCell = row.createCell(index++);
            // 变更项目数值
            Long itemId = itemEntry.getKey();
            Map<String, Object> itemInfo = itemEntry.getValue();
            // 变更项目精度信息
            int scale = (Integer)itemInfo.get("scale");
            if(value!=null && value.get(itemId)!=null){
                // RoundingMode.DOWN truncates toward zero: 12.3456 with scale 2 becomes "12.34"
                // and -12.345 becomes "-12.34"; the value is written as text, not as a number.
                BigDecimal showValue = new BigDecimal(value.get(itemId).toString()).setScale(scale,RoundingMode.DOWN);
                itemCell.setCellValue(showValue.toPlainString());
            }
        }
    }

    /**
     * 写导出调整数据标题
     * @param sheet 写入的sheet页
     * @param itemMap 项目id - 项目信息
     */
    public void writeExportHeadRow(SXSSFSheet sheet, Map<Long, Map<String, Object>> itemMap) {
        // A single drawing holds the comments of every header cell.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        SXSSFRow headRow = sheet.createRow(0);
        //设置标题头样式
        CellStyle headColumnStyle = getColumnStyle(2, SITShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        createCell(0, headRow, ResManager.loadKDString("档案编号", "AdjustDataService_3", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(1, headRow, ResManager.loadKDString("姓名", "AdjustDataService_4", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(2, headRow, ResManager.loadKDString("工号", "AdjustDataService_5", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(3, headRow, ResManager.loadKDString("参保标准", "AdjustDataService_6", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(4, headRow, ResManager.loadKDString("状态", "AdjustDataService_7", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(5, headRow, ResManager.loadKDString("备注", "AdjustDataService_8", SYSTEM_TYPE), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        // Item headers use each item's "itemName" and "dataType"; string concatenation turns a
        // missing value into the text "null", which also makes the comment fall back to the text
        // hint.
        int index = 6;
        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            createCell(index++, headRow, itemEntry.getValue().get("itemName") + "", drawingPatriarch,
                    headColumnStyle, itemEntry.getValue().get("dataType") + "");
        }
    }


    private SXSSFCell createCell(int index, SXSSFRow headRow, String name, SXSSFDrawing drawingPatriarch,
                                 CellStyle columnStyle,String dataType) {
        // Every header cell gets the shared style and a comment whose hint depends on the column's
        // data type.
        SXSSFCell cell = headRow.createCell(index);
        cell.setCellValue(name);
        cell.setCellComment(getComment(drawingPatriarch, cell, dataType));
        cell.setCellStyle(columnStyle);
        return cell;
    }

    private void createCell(SXSSFRow row,int startIndex, String... values) {
        // Writes the values into consecutive cells starting at startIndex.
        for (String value : values) {
            SXSSFCell cell = row.createCell(startIndex++);
            cell.setCellValue(value);
        }
    }


    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // The comment box is anchored from the cell to one column to the right and two rows down.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(),
                cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(),
                cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    private String assembleCommentText(String dataType) {
        String text;
        // AMOUNT or NUM types get the number hint, DATE the date hint, and every other type the
        // text hint.
        if (SITShowType.AMOUNT.getCode().equals(dataType) || SITShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", SYSTEM_TYPE);
        } else if (SITShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写YYYY-MM-DD格式的日期。", "CalResultCoverImportService_60", SYSTEM_TYPE);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", SYSTEM_TYPE);
        }
        return text;
    }


    public static CellStyle getColumnStyle(int precision, String columnType, HorizontalAlignment alignment,
                                           SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        // Only the AMOUNT type gets a numeric format built from the precision; every other type
        // uses the text format, which the header style uses with precision 2.
        short format = SITStringUtils.equals(SITShowType.AMOUNT.getCode(), columnType) ?
                dataFormat.getFormat(getAmountFormat(precision)) : dataFormat.getFormat("text");
        headColumnStyle.setDataFormat(format);
        //边框处理
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }

        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    private static String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        // Builds an Excel number pattern: precision 2 gives "0.00", and zero or a negative
        // precision gives "0".
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    private void setSheetColumnWidth(SXSSFSheet sheet,Map<Long,Map<String, Object>> itemMap) {
        // The six fixed columns get twice their current width; item columns are sized from their
        // titles below.
        for (int i = 0; i <6; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
        int itemIndex = 6;
        for (Map.Entry<Long, Map<String, Object>> item : itemMap.entrySet()) {
            String itemName = item.getValue().get("itemName") + "";
            // Width is 256 times the UTF-8 byte length of the title, 256 being one character unit,
            // so a four-character title of three-byte characters gives 3072. POI rejects widths
            // above 255 characters, so a title longer than 255 bytes throws.
            sheet.setColumnWidth(itemIndex++, calcColumnWidth(itemName));
        }
    }

    /**
     * 根据标题长度 计算列宽
     *
     * @param caption 标题名
     * @return int   列宽
     */
    private static int calcColumnWidth(String caption) {
        //计算标题长度
        return 256 * caption.getBytes(StandardCharsets.UTF_8).length;
    }
}
