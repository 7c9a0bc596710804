/*
 * Turns imported rows, each a JSON object, into dynamic objects of the main entity, and resolves
 * basedata references for all rows together. assembleImportData runs three passes in a fixed
 * order. First, each row gets a new object: plain fields are converted by type, and basedata
 * fields hold the raw imported string while those strings are collected by basedata entity and
 * import property. Next, one query per entity and property fetches the matching records, narrowed
 * by any permission filter, and groups them by value. Last, each row's basedata fields are
 * replaced by the single matching record, or cleared, with errors logged against the row through
 * ImportLogger.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * <p>导入-数据转换动态对象辅助类</p>
 *
 */

public class ImportDataConvert2DyObjHelper {

    private static final Log LOGGER = LogFactory.getLog(ImportDataConvert2DyObjHelper.class);
    /**
     * Parse pattern for DateProp values; DateTimeProp values use the pattern with seconds below.
     */
    private final static String YYYY_MM_DD = "yyyy-MM-dd";
    private final static String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Field keys that, in fillBasedataToEntity, take a single match without the status check
     * applied to other basedata fields.
     */
    private static final String SALARYFILE = "salaryfile";
    private static final String EMPLOYEE = "employee";
    /**
     * Default columns read by each basedata query in getBasedataRel; status and enable are what
     * isUseStatusQualified inspects.
     */
    private static final String BASE_DATA_SELECT_PROPS = "id,name,number,status,enable";
    /**
     * Columns for sitbs_welfarepayer, adding the place of welfare id to the defaults.
     */
    private static final String BASE_DATA_SELECT_PROPS_WELFARE = "id,name,number,status,enable, placeofwelfare.id";
    /**
     * Columns read by queryEmployee for hrpi_employee records, including start and end dates and
     * the person name.
     */
    private static final String BASE_DATA_SELECT_PROPS_EMPLOYEE = "id,name,number,status,enable, startdate,enddate,person.name";
    /**
     * Columns for hrpi_person, adding personindexid to the defaults.
     */
    private static final String BASE_DATA_SELECT_PROPS_PERSON = "id,name,number,status,enable,personindexid";
    /**
     * Wider column list for hcsi_sinsurfile records, including org, manage region, employee and
     * welfare payer references.
     */
    private static final String HSAS_SINSURFILE_BASE_DATA_SELECT_PROPS = "id,number,bsed,bsled,enable,status,org, org.id, org.name,manageregion,manageregion.id,manageregion.name,empgroup.id,employee.id,welfarepayer,welfarepayer.id,welfarepayer.name";

    /**
     * Every row is assembled before any query runs, so each basedata value is known up front and
     * looked up once for all rows, not once per row. The fill pass then relies on the lookups that
     * getBasedataRel returns. permissionFilterMap must not be null, because it is logged with
     * toString and read by entity id. Each row's finished object is stored on the row under the
     * main entity name.
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger, Map<String, QFilter> permissionFilterMap) {
        LOGGER.info("ImportDataConvert2DyObjHelper assembleImportData begin 1-1");
        // 基础资料实体id-导入字段-导入值
        Map<String, Map<String, List<String>>> baseDataValMap = new HashMap<>(16);
        // Maps a basedata entity id to a main-entity field key that references it; only top-level
        // fields add to it (entry rows pass null), and a later field of the same entity replaces
        // the earlier key.
        Map<String, String> basedataAndPropRls = new HashMap<>(16);
        for (ImportRowEntity rowInfo : rowInfos) {
            assemblyDynamicObject(mainEntityType, rowInfo, baseDataValMap, logger, basedataAndPropRls);
        }
        LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2");
        // 基础资料与导入字段的关联关系
        LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2,basedataAndPropRls={}", basedataAndPropRls.toString());
        LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2,permissionFilterMap={}", permissionFilterMap.toString());
        // 基础资料实体-导入字段-值
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(baseDataValMap, permissionFilterMap, basedataAndPropRls);
        LOGGER.info("ImportDataConvert2DyObjHelper fillBasedata2DynamicObject begin 1-3");
        fillBasedata2DynamicObject(mainEntityType, rowInfos, logger, basedataValRels);
        LOGGER.info("ImportDataConvert2DyObjHelper fillBasedata2DynamicObject end 1-4");
    }

    /**
     * 根据导入值，填充动态对象和分录动态对象的基础资料属性
     * @param mainEntityType
     * @param rowInfos
     * @param logger
     * @param basedataValRels
     */
    private static void fillBasedata2DynamicObject(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            int rowIndex = rowInfo.getRowIndex();
            JSONObject importJsonData = rowInfo.getData();
            // Fetches the object that assemblyDynamicObject stored; putting it back keeps the
            // row's mapping after the basedata fill.
            DynamicObject entityDyObj = rowInfo.getEntityDyobj(entityId);
            prepareFillBasedata(importJsonData, entityDyObj, rowIndex, logger, basedataValRels);
            rowInfo.putEntityDyobj(entityId, entityDyObj);
        }
    }

    /**
     * 基础资料准备填充动态对象
     * @param entityJson
     * @param entityDyObj
     * @param rowIndex
     * @param logger
     * @param basedataValRels
     */
    private static void prepareFillBasedata(JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger
            , Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        DynamicObjectType dyObjType = entityDyObj.getDynamicObjectType();
        Set<String> propertSet = new HashSet<>(16);
        // Only keys present in the row's JSON are visited, so fields the row left out keep the
        // values set in the first pass.
        propertSet.addAll(entityJson.keySet());
        // 人员和任职不在此处填充
        propertSet.remove("person");
        propertSet.remove("employee");
        for (String fieldKey : propertSet) {
            // A key with no property on the type yields null and matches none of the branches
            // below.
            DynamicProperty basedataDP = dyObjType.getProperty(fieldKey);
            if (basedataDP instanceof BasedataProp) {
                fillBasedataToEntity(fieldKey, entityJson, entityDyObj, rowIndex, logger, basedataValRels, (BasedataProp) basedataDP, 0);
            } else if (basedataDP instanceof MulBasedataProp) {
                fillMulBasedataToEntity(fieldKey, entityJson, entityDyObj, rowIndex, logger, basedataValRels, (MulBasedataProp) basedataDP, 0);
            } else if (basedataDP instanceof EntryProp) {
                // An EntryProp key is present only with a value, and the first pass parsed that
                // value as a JSON array; the element index i becomes the log offset for entry
                // rows.
                JSONArray entryJsonArr = entityJson.getJSONArray(fieldKey);
                DynamicObjectCollection entryEntityColl = entityDyObj.getDynamicObjectCollection(fieldKey);
                int size = entryJsonArr.size();
                for (int i = 0; i < size; i++) {
                    JSONObject entryEntityJson = entryJsonArr.getJSONObject(i);
                    for (String entryFieldKey : entryEntityJson.keySet()) {
                        fillBasedataToEntryEntity(entryFieldKey, entryEntityColl, entryEntityJson, basedataValRels, rowIndex, logger, i);
                    }
                }
            } else if (basedataDP instanceof TextProp) {
                String valStr = entityJson.getString(fieldKey);
                // Empty values skip the check. With a maximum of 50, for example, a 51-character
                // value logs the over-length message; the value set in the first pass stays on the
                // object.
                if (!StringUtils.isEmpty(valStr) && (valStr.length() < ((TextProp) basedataDP).getMinLenth() || valStr.length() > ((TextProp) basedataDP).getMaxLenth())) {
                    log(rowIndex, getOverLengthErrorMsg((TextProp) basedataDP), logger);
                    continue;
                }
            }
        }
    }

    /**
     * 基础资料填充
     * @param fieldKey
     * @param entityJson
     * @param entityDyObj
     * @param rowIndex
     * @param logger
     * @param basedataValRels
     * @param basedataDP
     * @param index
     */
    private static void fillBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger
            , Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, BasedataProp basedataDP, int index) {
        // A field absent from the row's JSON is left untouched.
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson == null) {
            return;
        }
        // Errors for employee and person are not logged here, although the field is still cleared
        // on a failed match.
        Set<String> notLogFiledSet = new HashSet<>(1);
        notLogFiledSet.add(EMPLOYEE);
        notLogFiledSet.add("person");
        // importprop names the JSON key that carries the value, e.g.
        // {"importprop":"number","number":"A01"}.
        String importPropKey = basedataJson.getString("importprop");
        BasedataProp basedataProp = basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();
        // 导入字段-基础资料对象
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if (null != importPropVals) {
            // 基础资料置value
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
            // If the entity has lookups but none for this import property, nothing is changed or
            // logged.
            if (null != basedataValsMap) {
                // Looks up by the imported value; in the example above, the list stored under
                // "A01" in the number lookup.
                List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJson.get(importPropKey));
                // No record carries the value: log the no-match message and clear the field.
                if (null == basedataDyobjs) {
                    if (!notLogFiledSet.contains(fieldKey)) {
                        log(rowIndex + index, getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                    }
                    entityDyObj.set(fieldKey, null);
                } else if (basedataDyobjs.size() != 1) {
                    if (!notLogFiledSet.contains(fieldKey)) {
                        log(rowIndex + index, getDuplicateDataErrorMsg(rowIndex + index, basedataDP, importPropKey, basedataDyobjs), logger);
                    }
                    entityDyObj.set(fieldKey, null);
                } else {
                    DynamicObject basedata = basedataDyobjs.get(0);
                    // These three fields take the single match even when its status or enable flag
                    // would fail isUseStatusQualified.
                    if (SITStringUtils.equals(fieldKey, SALARYFILE) || SITStringUtils.equals(fieldKey, EMPLOYEE)
                            || SITStringUtils.equals(fieldKey, "person")) {
                        entityDyObj.set(fieldKey, basedata);
                    }  else {
                        if (isUseStatusQualified(basedata)) {
                            entityDyObj.set(fieldKey, basedata);
                        } else {
                            // Status or enable not qualified: log the status message; the field is
                            // not set to the record.
                            if (!notLogFiledSet.contains(fieldKey)) {
                                log(rowIndex + index, getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                            }
                        }
                    }
                }
            }
        } else {
            // 未匹配到基础资料，必录时记录错误并清空
            if (basedataProp.isMustInput()) {
                if (!notLogFiledSet.contains(fieldKey)) {
                    log(rowIndex + index, getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                }
                entityDyObj.set(fieldKey, null);
            }
        }
    }

    /**
     * 多基础资料填充
     * @param fieldKey
     * @param entityJson
     * @param entityDyObj
     * @param rowIndex
     * @param logger
     * @param basedataValRels
     * @param basedataDP
     * @param index
     */
    private static void fillMulBasedataToEntity(String fieldKey, JSONObject entityJson, DynamicObject entityDyObj, int rowIndex, ImportLogger logger
            , Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, MulBasedataProp basedataDP, int index) {
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson == null) {
            return;
        }
        // Reads the import property the same way as the single-value fill; the value is a
        // comma-separated list.
        String importPropKey = basedataJson.getString("importprop");
        MulBasedataProp basedataProp = basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();
        // 导入字段-基础资料对象
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if (null != importPropVals) {
            // 基础资料置value
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
            if (null != basedataValsMap) {
                String basedataVal = basedataJson.getString(importPropKey);
                // split(",") does not trim, so "A, B" looks up "A" and " B".
                List<String> list = Arrays.asList(basedataVal.split(","));

                DynamicObjectCollection basedataDyobjs = new DynamicObjectCollection();
                // Collects every record whose lookup key appears among the imported values.
                basedataValsMap.forEach((k, val) -> {
                    if (list.contains(k)) {
                        basedataDyobjs.addAll(val);
                    }
                });

                // The record count must equal the value count. For "A,B" where A matches two
                // records, 3 is not equal to 2, so the field counts as unmatched; a repeated "A,A"
                // gives 1 record against 2 values and fails the same way.
                if (list.size() != basedataDyobjs.size()) {
                    log(rowIndex + index, getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                    entityDyObj.set(fieldKey, null);
                } else {
                    // A single record with a failing status or enable flag rejects the whole
                    // field.
                    boolean isMatch = basedataDyobjs.stream().anyMatch(basedata -> !isUseStatusQualified(basedata));
                    if (isMatch) {
                        log(rowIndex + index, getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                        entityDyObj.set(fieldKey, null);
                    } else {
                        // Replaces the list of raw strings from fillMulBasedataProp with the
                        // matched records.
                        entityDyObj.set(fieldKey, basedataDyobjs);
                    }
                }
            }
        } else {
            // 未匹配到基础资料，必录时记录错误并清空
            if (basedataProp.isMustInput()) {
                // Unlike the single-value fill, errors are logged here for every field key,
                // including employee and person.
                log(rowIndex + index, getBasedNoMatchMsg(rowIndex + index, basedataDP, importPropKey, entityDyObj, fieldKey), logger);
                entityDyObj.set(fieldKey, null);
            }
        }
    }

    /**
     * 基础资料填充到动态对象分录对象
     * @param entryFieldKey
     * @param entryEntityColl
     * @param entryEntityJson
     * @param basedataValRels
     * @param rowIndex
     * @param logger
     * @param index
     */
    private static void fillBasedataToEntryEntity(String entryFieldKey, DynamicObjectCollection entryEntityColl, JSONObject entryEntityJson
            , Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, int rowIndex, ImportLogger logger, int index) {
        // Scans the entry rows built in the first pass and fills the first one whose current value
        // for this field equals the imported value, then stops.
        for (DynamicObject entryDyObj : entryEntityColl) {
            DynamicObjectType dyObjType = entryDyObj.getDynamicObjectType();
            DynamicProperty basedataDP = dyObjType.getProperty(entryFieldKey);
            if (basedataDP instanceof BasedataProp) {
                JSONObject basedataJson = entryEntityJson.getJSONObject(entryFieldKey);
                // After the first pass this holds the raw imported string that fillBasedataProp
                // set, which is what the comparison below matches.
                String entryBasedataVal = entryDyObj.getString(entryFieldKey);
                if (basedataJson == null) {
                    continue;
                }
                String importPropVal = basedataJson.getString("importprop");
                // Requires the value key named by importprop to be present, since basedataVal is
                // dereferenced without a null check.
                String basedataVal = basedataJson.getString(importPropVal);
                if (basedataVal.equals(entryBasedataVal)) {
                    // index offsets the log row: with rowIndex 5 and entry element 2, errors are
                    // logged against row 7.
                    fillBasedataToEntity(entryFieldKey, entryEntityJson, entryDyObj, rowIndex, logger, basedataValRels, (BasedataProp) basedataDP, index);
                    break;
                }
            } else if (basedataDP instanceof TextProp) {
                // Same length rule as for main fields, but logged at rowIndex without the entry
                // offset.
                String valStr = entryEntityJson.getString(entryFieldKey);
                if (!StringUtils.isEmpty(valStr) && (valStr.length() < ((TextProp) basedataDP).getMinLenth() || valStr.length() > ((TextProp) basedataDP).getMaxLenth())) {
                    log(rowIndex, getOverLengthErrorMsg((TextProp) basedataDP), logger);
                    continue;
                }
            }
        }
    }

    /**
     * 数据转为动态对象信息
     * @param mainEntityType
     * @param rowInfo
     * @param baseDataValMap
     * @param logger
     * @param basedataAndPropRls
     */
    private static void assemblyDynamicObject(MainEntityType mainEntityType, ImportRowEntity rowInfo, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger,
                                              Map<String, String> basedataAndPropRls) {
        // A fresh instance per row, so no values carry over between rows.
        DynamicObject dynamicObj = (DynamicObject) mainEntityType.createInstance();
        JSONObject importJsonData = rowInfo.getData();
        int rowIndex = rowInfo.getRowIndex();
        // Every property of the main type is visited, including those missing from the JSON, so
        // empty-value defaults such as creator and create date apply.
        DataEntityPropertyCollection allProps = mainEntityType.getProperties();
        for (IDataEntityProperty dp : allProps) {
            fillVal2DynamicObj(importJsonData, rowIndex, dynamicObj, dp, baseDataValMap, logger, basedataAndPropRls);
        }
        // 生成主键id
        Long pkId = ORM.create().genLongId(mainEntityType);
        dynamicObj.set("id", pkId);
        rowInfo.putEntityDyobj(mainEntityType.getName(), dynamicObj);
    }

    /**
     * 获取基础资料与导入字段的关联关系
     * @param baseDataValMap
     * @param permissionFilterMap
     * @param basedataAndPropRls
     * @return
     */
    private static Map<String, Map<String, Map<String, List<DynamicObject>>>> getBasedataRel(Map<String, Map<String, List<String>>> baseDataValMap, Map<String, QFilter> permissionFilterMap, Map<String, String> basedataAndPropRls) {
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> basedataEntityMap : baseDataValMap.entrySet()) {
            String basedataEntityId = basedataEntityMap.getKey();
            Map<String, List<String>> importPropValMap = basedataEntityMap.getValue();
            if (null != importPropValMap) {
                for (Map.Entry<String, List<String>> importPropKeyMap : importPropValMap.entrySet()) {
                    String importPropKey = importPropKeyMap.getKey();
                    List<String> basedataValList = importPropKeyMap.getValue();
                    // One service helper per entity and import property pair.
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(basedataEntityId);
                    // Matches every value collected across all rows in one "in" filter; repeated
                    // values are passed through as collected.
                    QFilter qFilter = new QFilter(importPropKey, "in", basedataValList);
                    String selectProperties = BASE_DATA_SELECT_PROPS;
                    // Social insurance files are limited to current history records and read with
                    // the wider column list.
                    if ("hcsi_sinsurfile".equals(basedataEntityId)) {
                        BaseDataHisHelper.addHisCurrFilter(qFilter);
                        selectProperties = HSAS_SINSURFILE_BASE_DATA_SELECT_PROPS;
                    }
                    // 任职和人员不在此处查询
                    if ("hrpi_employee".equals(basedataEntityId)) {
                        BaseDataHisHelper.addHisCurrFilter(qFilter);
                        selectProperties = BASE_DATA_SELECT_PROPS_EMPLOYEE;
                        // continue skips the query, so this loop stores no lookup for
                        // hrpi_employee or hrpi_person.
                        continue;
                    }
                    if ("hrpi_person".equals(basedataEntityId)) {
                        BaseDataHisHelper.addHisCurrFilter(qFilter);
                        selectProperties = BASE_DATA_SELECT_PROPS_PERSON;
                        continue;
                    }
                    // Welfare payers are read with the place of welfare column; they get no
                    // history filter.
                    if ("sitbs_welfarepayer".equals(basedataEntityId)) {
                        selectProperties = BASE_DATA_SELECT_PROPS_WELFARE;
                    }
                    // 根据实体id，追加权限过滤条件
                    QFilter perm = permissionFilterMap.get(basedataEntityId);
                    if (perm != null) {
                        LOGGER.info("ImportDataConvert2DyObjHelper getBasedataRel begin 1-2,perm={}", perm.toString());
                        qFilter.and(perm);
                    }
                    Map<String, List<DynamicObject>> basedataRelMap = new HashMap<>(16);
                    // One query per entity and import property, with the permission filter, when
                    // present, joined by and.
                    DynamicObject[] basedataDyObjs = serviceHelper.query(selectProperties, new QFilter[] {qFilter});
                    for (DynamicObject dyObj : basedataDyObjs) {
                        // Groups the records by the string value of the import property, keeping
                        // duplicates for fillBasedataToEntity to detect.
                        fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
                    }
                    // 导入字段-基础资料数据
                    Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.computeIfAbsent(basedataEntityId, k -> new HashMap<>(16));
                    // Each import property of an entity, say number and name, keeps its own lookup.
                    importPropVals.put(importPropKey, basedataRelMap);

                    // 如果是人员，那么额外查询获取基础资料任职表关系
                    if ("hrpi_person".equals(basedataEntityId)) {
                        queryEmployee(basedataValRels, basedataDyObjs);
                    }
                }
            }
        }
        return basedataValRels;
    }

    /**
     * 如果是人员，那么额外查询获取基础资料任职表关系
     * @param basedataValRels
     * @param basedataDyObjs
     */
    private static void queryEmployee(Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, DynamicObject[] basedataDyObjs) {
        // Uses the ids of the person records just queried; duplicates collapse in the set.
        Set<Long> personIds = Arrays.stream(basedataDyObjs).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter employeeFilter = new QFilter("person.id", "in", personIds);
        // Limits employee records to current history entries.
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] employeeDyObjs = employeeHelper.query(BASE_DATA_SELECT_PROPS_EMPLOYEE, new QFilter[]{employeeFilter});
        Map<String, List<DynamicObject>> employeeRelMap = new HashMap<>(16);
        // Employee records are keyed by their empnumber column, so an employee field only finds
        // them when its importprop is empnumber.
        String empImportPropKey = "empnumber";
        for (DynamicObject dyObj : employeeDyObjs) {
            fillBaseDataRel(employeeRelMap, dyObj, empImportPropKey);
        }
        // 导入字段-基础资料数据
        Map<String, Map<String, List<DynamicObject>>> empImportPropVals = new HashMap<>(16);
        empImportPropVals.put(empImportPropKey, employeeRelMap);
        // put replaces any existing hrpi_employee entry as a whole.
        basedataValRels.put("hrpi_employee", empImportPropVals);
    }

    /**
     * 填充基础资料相关关系
     * @param basedataRelMap
     * @param dyObj
     * @param importPropKey
     */
    private static void fillBaseDataRel(Map<String, List<DynamicObject>> basedataRelMap, DynamicObject dyObj, String importPropKey) {
        // The key is the record's import-property value as a string. Two records with number
        // "A01", for example, end up in one list of two, which the fill pass reports as a
        // duplicate.
        List<DynamicObject> exsitDyObjList = basedataRelMap.get(dyObj.getString(importPropKey));
        if (null == exsitDyObjList) {
            exsitDyObjList = new ArrayList<>();
            exsitDyObjList.add(dyObj);
        } else {
            exsitDyObjList.add(dyObj);
        }
        // Put back each time; for an existing list the same list is stored again.
        basedataRelMap.put(dyObj.getString(importPropKey), exsitDyObjList);
    }

    /**
     * 填充动态对象的值
     * @param importJsonData
     * @param rowIndex
     * @param dynamicObj
     * @param dp
     * @param baseDataValMap
     * @param logger
     * @param basedataAndPropRls
     */
    private static void fillVal2DynamicObj(JSONObject importJsonData, int rowIndex, DynamicObject dynamicObj, IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger, Map<String, String> basedataAndPropRls) {
        String fieldKey = dp.getName();
        // getString returns nested objects and arrays as JSON text, which is how entry values
        // reach fillEntryProp.
        String fieldVal = importJsonData.getString(fieldKey);
        // 判断字段值是否为空
        if (SITStringUtils.isNotEmpty(fieldVal)) {
            // 文本型
            if (dp instanceof LargeTextProp || dp instanceof VarcharProp || dp instanceof MuliLangTextProp || dp instanceof TextProp || dp instanceof ComboProp) {
                if (dp instanceof MuliLangTextProp) {
                    // Multilingual text must arrive as a nested JSON object mapping language keys
                    // to strings; it is converted to a LocaleString.
                    Map<String, String> muliLangTextMap = JSONObject.parseObject(importJsonData.getJSONObject(fieldKey).toJSONString(), new TypeReference<Map<String, String>>(){}, new Feature[0]);
                    dynamicObj.set(fieldKey, LocaleString.fromMap(muliLangTextMap));
                } else {
                    dynamicObj.set(fieldKey, fieldVal);
                }
                // 数字型
            } else if (dp instanceof DecimalProp) {
                fillDecimalProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, dp);
                // 日期型
            } else if (dp instanceof DateProp) {
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD, dp);
                // 日期型时分秒
            } else if (dp instanceof DateTimeProp) {
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD_HH_MM_SS, dp);
                // 布尔型
            } else if (dp instanceof BooleanProp) {
                // Only the exact string "true" gives TRUE; "TRUE", "1" or "yes" all give FALSE.
                if (SITStringUtils.equals(fieldVal, "true")) {
                    dynamicObj.set(fieldKey, Boolean.TRUE);
                } else {
                    dynamicObj.set(fieldKey, Boolean.FALSE);
                }
                // 基础资料
            } else if (dp instanceof BasedataProp) {
                fillBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
                if (basedataAndPropRls != null) {
                    // Entry rows pass null here, so only top-level basedata fields are recorded.
                    basedataAndPropRls.put(((BasedataProp) dp).getBaseEntityId(), fieldKey);
                }
                // 多基础资料
            } else if (dp instanceof MulBasedataProp) {
                fillMulBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
                // 分录
            } else if (dp instanceof EntryProp) {
                // The entry value must be JSON array text; each element becomes one entry row.
                fillEntryProp(fieldVal, rowIndex, dynamicObj, fieldKey, baseDataValMap, logger);
            } else if (dp instanceof LongProp) {
                // A non-numeric value is logged like decimals and the field left unset.
                try {
                    dynamicObj.set(fieldKey, Long.valueOf(fieldVal));
                } catch (NumberFormatException e) {
                    String msg = ResManager.loadKDString("数据格式错误：{0}", "ImportDataConvert2DyObjHelper_6", "sit-hcsi-formplugin");
                    log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
                }
            }
            // 字段值为空
        } else {
            // The checks run in order and the first match wins: dates get the current time,
            // creator and modifier get the current user id, and other field properties get their
            // default value.
            if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                dynamicObj.set(fieldKey, new Date());
            } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                dynamicObj.set(fieldKey, RequestContext.get().getCurrUserId());
            } else if (dp instanceof FieldProp) {
                dynamicObj.set(fieldKey, ((FieldProp) dp).getDefValue());
            }
        }
    }

    /**
     * 填充基础资料属性
     *
     * @param fieldKey
     * @param importJsonData
     * @param dynamicObj
     * @param dp
     * @param baseDataValMap
     */
    private static void fillBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj, IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
        // Requires the field's JSON to be an object with importprop naming another key.
        // {"importprop":"number","number":"A01"} adds "A01" to the list for this entity under
        // number and sets the field to "A01".
        JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);
        String basedataEntityId = ((BasedataProp) dp).getBaseEntityId();
        Map<String, List<String>> importPropValMap = baseDataValMap.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
        List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
        basedataValList.add(basedataVal);
        // The raw string is only a placeholder; the fill pass uses it to match entry rows and then
        // replaces or clears it.
        dynamicObj.set(fieldKey, basedataVal);
    }

    /**
     * 填充多基础资料属性
     *
     * @param fieldKey
     * @param importJsonData
     * @param dynamicObj
     * @param dp
     * @param baseDataValMap
     */
    private static void fillMulBasedataProp(String fieldKey, JSONObject importJsonData, DynamicObject dynamicObj, IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap) {
        JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);
        String basedataEntityId = ((MulBasedataProp) dp).getBaseEntityId();
        Map<String, List<String>> importPropValMap = baseDataValMap.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
        List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
        // "A,B" adds both "A" and "B" to the collected values and sets the field to the list
        // ["A","B"] until the fill pass.
        List<String> list = Arrays.asList(basedataVal.split(","));
        basedataValList.addAll(list);
        dynamicObj.set(fieldKey, list);
    }

    /**
     * 填充分录属性
     *  @param fieldVal
     * @param rowIndex
     * @param dynamicObj
     * @param fieldKey
     * @param baseDataValMap
     * @param logger
     */
    private static void fillEntryProp(String fieldVal, int rowIndex, DynamicObject dynamicObj, String fieldKey, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        // Parses the value as a JSON array; text that is not an array makes the parse fail.
        JSONArray entryJsonArr = JSONArray.parseArray(fieldVal);
        DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(fieldKey);
        DynamicObjectType entryType = null;
        DynamicObject entryDyObj = null;
        int size = entryJsonArr.size();
        for (int i = 0; i < size; i++) {
            JSONObject entryJson = entryJsonArr.getJSONObject(i);
            // 分录类型
            entryType = entryEntityColl.getDynamicObjectType();
            // Each element produces a new entry object of the collection's row type.
            entryDyObj = new DynamicObject(entryType);
            for (IDataEntityProperty idp : entryType.getProperties()) {
                if ("id".equals(idp.getName())) {
                    // The entry id is not taken from the import data.
                    continue;
                }
                // Passes null for the relation map, so entry basedata fields feed baseDataValMap
                // but are not recorded in basedataAndPropRls.
                fillVal2DynamicObj(entryJson, rowIndex, entryDyObj, idp, baseDataValMap, logger, null);
            }
            // 补充分录行号
            entryDyObj.set("seq", i + 1);
            entryEntityColl.add(entryDyObj);
        }
    }

    /**
     * 填充金额属性
     *
     * @param fieldKey
     * @param fieldVal
     * @param dynamicObj
     * @param rowIndex
     * @param logger
     * @param dp
     */
    private static void fillDecimalProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex, ImportLogger logger, IDataEntityProperty dp) {
        try {
            // BigDecimal accepts forms such as "12.50" or "1.5E3"; text such as "1,000" throws, is
            // logged, and leaves the field unset.
            dynamicObj.set(fieldKey, new BigDecimal(fieldVal));
        } catch (NumberFormatException e) {
            String msg = ResManager.loadKDString("数据格式错误：{0}", "ImportDataConvert2DyObjHelper_6", "sit-hcsi-formplugin");
            log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 填充日期属性
     *
     * @param fieldKey
     * @param fieldVal
     * @param dynamicObj
     * @param rowIndex
     * @param logger
     * @param fmt
     * @param dp
     */
    private static void fillDateProp(String fieldKey, String fieldVal, DynamicObject dynamicObj, int rowIndex, ImportLogger logger, String fmt, IDataEntityProperty dp) {
        try {
            // The value must match fmt exactly enough for the parser; a ParseException is logged
            // with the field's display name and the field is left unset.
            dynamicObj.set(fieldKey, SITDateTimeUtils.parseDate(fieldVal, fmt));
        } catch (ParseException e) {
            String msg = ResManager.loadKDString("日期转换错误：{0}", "ImportDataConvert2DyObjHelper_0", "sit-hcsi-formplugin");
            log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 获取基础资料未匹配到错误消息
     *
     * @param rowIndex
     * @param dp
     * @param importProp
     * @param dyobj
     * @param fieldId
     * @return
     */
    public static String getBasedNoMatchMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj, String fieldId) {
        // The message shows the field's display name, the label of the import property, and the
        // field's current string value on the object.
        return MessageFormat.format(ResManager.loadKDString("基础资料({0})数据不存在或者不在用户权限范围内：{1}\"{2}\""
                , "ImportDataConvert2DyObjHelper_1", "sit-hcsi-formplugin"), dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 获取基础资料状态未合格错误消息
     *
     * @param rowIndex
     * @param dp
     * @param importProp
     * @param dyobj
     * @param fieldId
     * @return
     */
    public static String getBasedataStatusUnqualifiedMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj, String fieldId) {
        // Uses the same three placeholders as the no-match message, with the status requirement
        // text.
        return MessageFormat.format(ResManager.loadKDString("基础资料({0}对应{1}是:{2})数据状态≠已审核 或者 使用状态≠可用"
                , "ImportDataConvert2DyObjHelper_2", "sit-hcsi-formplugin"), dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 获取基础资料匹配到多个
     *
     * @param rowIndex
     * @param dp
     * @param importProp
     * @param basedataDyObjs
     * @return
     */
    public static String getDuplicateDataErrorMsg(int rowIndex, DynamicProperty dp, String importProp, List<DynamicObject> basedataDyObjs) {
        // Shows the import-property value of the first matched record, which all the matches
        // share.
        return MessageFormat.format(ResManager.loadKDString("{0}的值在系统中不唯一：{1}"
                , "ImportDataConvert2DyObjHelper_3", "sit-hcsi-formplugin"), dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp));
    }

    /**
     * 获取字符串属性长度超过限制的错误消息
     *
     * @param dp
     * @return
     */
    public static String getOverLengthErrorMsg(TextProp dp) {
        // Fills the field name and the minimum and maximum lengths into the template.
        return MessageFormat.format(ResManager.loadKDString("{0}的值超过长度限制[{1}-{2}]", "ImportDataConvert2DyObjHelper_9", "sit-hcsi-formplugin")
                , dp.getDisplayName(), dp.getMinLenth(), dp.getMaxLenth());
    }

    /**
     * 固定字段不支持修改
     *
     * @param propName
     * @param value
     * @return
     */
    public static String getFixedFieldModifiedErrorMsg(String propName, String value) {
        // A null value is shown as an empty string, not as "null".
        return MessageFormat.format(ResManager.loadKDString("{0}的值不支持修改：{1}", "ImportDataConvert2DyObjHelper_7", "sit-hcsi-formplugin"), propName, value == null ? "" : value);
    }

    /**
     * 数据不能修改的错误消息
     *
     * @param statusName
     * @return
     */
    public static String getFieldCanNotModifiedErrorMsg(String statusName) {
        // The status name is inserted as given.
        return MessageFormat.format(ResManager.loadKDString("{0}的数据不能修改", "ImportDataConvert2DyObjHelper_10", "sit-hcsi-formplugin"), statusName);
    }

    /**
     * 必填字段不能为空
     *
     * @param propName
     * @return
     */
    public static String getMustFieldEmptyErrorMsg(String propName) {
        // The property name is inserted as given.
        return MessageFormat.format(ResManager.loadKDString("数据行或者分录行存在未录入：{0}", "ImportDataConvert2DyObjHelper_8", "sit-hcsi-formplugin"), propName);
    }

    /**
     * 获取导入字段的名称
     *
     * @param importProp
     * @return
     */
    public static String getImportPropDisName(String importProp) {
        // Returns a localized label for number and name; any other property yields an empty string
        // in messages.
        if (SITStringUtils.equals(importProp, "number")) {
            return ResManager.loadKDString("编码", "ImportDataConvert2DyObjHelper_4", "sit-hcsi-formplugin");
        } else if (SITStringUtils.equals(importProp, "name")) {
            return ResManager.loadKDString("名称", "ImportDataConvert2DyObjHelper_5", "sit-hcsi-formplugin");
        }
        return "";
    }

    /**
     * （基础资料）判断状态是否可用
     *
     * @param basedata
     * @return
     */
    public static boolean isUseStatusQualified(DynamicObject basedata) {
        boolean isQualified = true;
        // Qualified only when status is "C" and enable is "1". For example, status "C" with enable
        // "0" gives false.
        if (!SITStringUtils.equals(basedata.getString("status"), "C")
                || !SITStringUtils.equals(basedata.getString("enable"), "1")) {
            isQualified = false;
        }
        return isQualified;
    }

    /**
     * 数据校验日志
     *
     * @param rowIndex
     * @param errorMsg
     * @param logger
     */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // A null logger turns every log call into a no-op.
        if (logger == null) {
            return;
        }
        // The cache maps each row index to the list of its log entries.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // 该行已有日志时追加，保留所有日志
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            // First message for the row: logs it through the logger and calls fail() on the
            // result.
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}
