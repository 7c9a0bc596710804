/*
 * Defines which extra columns a declared-person list shows and fills them with values.
 * getExtendFieldInfoList builds the column DTOs and caches them as JSON in the page cache. It puts
 * insurance-type property columns first, chosen by modify type, then pay-base insured items loaded
 * from the calculation standards. inputDetailResultToDetailCol takes those DTOs and queries the
 * hcsi_dclperson rows for the given details on several threads. It then writes the joined
 * insurance type names and the insured item values into the properties of each detail object that
 * have matching keys. getFieldKeysOfScm separately maps display scheme ids to their field keys and
 * display names. getInstance returns a shared instance, while createInstance returns a new one.
 */
package kd.sit.hcsi.business.declare.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.export.ExportDetailHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.service.AbsDetailResultService;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclPersonFieldDTO;
import kd.sit.hcsi.business.declare.enums.DclModifyTypeEnum;
import kd.sit.hcsi.business.declare.enums.InsurTypePropEnum;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.hcsi.business.scheme.service.AbsDisplayScmService;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * description: 人员申报信息service
 */
public class DclPersonService extends AbsDetailResultService {
    private static final Log log = LogFactory.getLog(DclPersonService.class);
    /**
     * These are the fields read for each detail row: the type entries feed getInsureTypeData, and
     * the item entries give the insured item id and value that buildDetailResult writes.
     */
    public static final String SELECT_PROPERTIES = "id,dclstatus,entryentitytype.insurtypeprop," +
            "entryentitytype.insurtype,entryentityitem.insuranceitem,entryentityitem.numvalue";

    /**
     * These are the employee and company pay-base attribute ids; filterInsuredItemDataCol keeps
     * only rows whose insurance type attribute is one of these two.
     */
    private static final Set<Long> payBasePropIdSet = new HashSet<>(Arrays.asList(
            InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

    private DclPersonService() {

    }

    /**
     * In the holder idiom, the shared instance is built when the holder class is first
     * initialised, on the first getInstance call, and JVM class initialisation runs that only
     * once.
     */
    private static class DclPersonServiceHolder {
        private final static DclPersonService SERVICE = new DclPersonService();
    }

    public static DclPersonService getInstance() {
        return DclPersonService.DclPersonServiceHolder.SERVICE;
    }

    /**
     * Unlike getInstance, each call builds a separate object.
     */
    public DclPersonService createInstance() {
        return new DclPersonService();
    }

    /**
     * @param dclDisplayScmIds 申报展示方案id集
     * @return 申报展示方案对应的字段key->fieldName
     */
    public static Map<Long, Map<String, String>> getFieldKeysOfScm(Collection<Long> dclDisplayScmIds) {
        // Loads only the display name and field value of each entry, for the schemes in the given
        // id set.
        List<DynamicObject> dclDisplayScmDys = DclScmHelper.querySchemeByFilter(new QFilter(
                "id", "in", dclDisplayScmIds),
                "entryentity.displayname,entryentity.fieldvalue"
        );
        //申报名单的方案字段
        Map<String, String> fieldValAndNameMap = AbsDisplayScmService.getFieldValAndNameMap("sitbs_schemecol", "1010_S");
        // The map keeps query order. A scheme whose entry list is empty never gets a key, so
        // callers must allow for ids that are absent.
        Map<Long, Map<String, String>> dclScmAndRefFieldKeys = new LinkedHashMap<>(dclDisplayScmDys.size());
        for (DynamicObject dclDisplayScmDy : dclDisplayScmDys) {
            DynamicObjectCollection entryEntity = dclDisplayScmDy.getDynamicObjectCollection("entryentity");
            // A scheme with no entries has no fields; the other schemes keep theirs.
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            long dclScmId = dclDisplayScmDy.getLong("id");
            // If the query returns the same scheme id twice, its fields merge into one inner map.
            // The capacity of 2 is only a sizing hint.
            Map<String, String> fieldKeyAndFieldNameMap = dclScmAndRefFieldKeys.computeIfAbsent(dclScmId, key -> new LinkedHashMap<>(2));
            for (DynamicObject entity : entryEntity) {
                String fieldKey = entity.getString("fieldvalue");
                // Entries with a null or blank field value are skipped. Keys are trimmed, so " a "
                // and "a" share one key and the later entry overwrites the earlier.
                if (fieldKey != null && fieldKey.trim().length() > 0) {
                    fieldKey = fieldKey.trim();
                    String displayname = entity.getString("displayname");
                    //老数据兼容的本地化字段名称
                    if (displayname == null || displayname.trim().length() == 0) {
                        // When the fallback map has no such key, null is stored as the display
                        // name.
                        displayname = fieldValAndNameMap.get(fieldKey);
                    }
                    fieldKeyAndFieldNameMap.put(fieldKey, displayname);
                }
            }
        }
        return dclScmAndRefFieldKeys;
    }

    /**
     * Get the extended information field.
     * Including the information of the enterprise pay base or the employee pay base,
     * and the corresponding basic information of the insurance item
     */
    public List<DclPersonFieldDTO> getExtendFieldInfoList(IFormView view, DclPersonCacheDTO dclPersonCacheDTO) {
        // The cache is scoped to this form view's page.
        SITPageCache pageCache = new SITPageCache(view);
        // Sorting makes the key independent of id order: version ids [5, 3] and [3, 5] both give
        // "3,5".
        String sortedStdVids = dclPersonCacheDTO.getInsuredStandardVIds().stream().sorted()
                .map(String::valueOf).collect(Collectors.joining(","));
        // The parts are concatenated with no separator. For example, page "p1", record 12 and ids
        // "3,5" give the key "p1123,5".
        String cacheKey = view.getPageId() + dclPersonCacheDTO.getDclRecordId() + sortedStdVids;
        String itemString = pageCache.get(cacheKey, String.class);
        // On a cache hit the stored JSON is parsed and returned without any database read. The
        // list stays the same for this page until the key changes.
        if (itemString != null) {
            return JSON.parseArray(itemString, DclPersonFieldDTO.class);
        }

        // The insurance-type property columns are added before the insured item columns, so they
        // come first in the returned list.
        List<DclPersonFieldDTO> extendFieldInfoList = new ArrayList<>(10);
        //Add insurance character field information of the person.
        createInsureType(extendFieldInfoList, dclPersonCacheDTO.getModifyType());
        //Add information about applicable insured items to persons.
        Map<Long, List<Long>> recordIdAntItsStdVIdsMap = new HashMap<>(2);
        recordIdAntItsStdVIdsMap.put(dclPersonCacheDTO.getDclRecordId(), dclPersonCacheDTO.getInsuredStandardVIds());
        // The lookup is for a single record; getOrDefault gives an empty list when that record has
        // no pay-base items.
        List<DclPersonFieldDTO> dclPersonFieldDTOS = this.getDclPersonFieldsByRecordIdFormDB(recordIdAntItsStdVIdsMap)
                .getOrDefault(dclPersonCacheDTO.getDclRecordId(), Collections.emptyList());
        extendFieldInfoList.addAll(dclPersonFieldDTOS);
        // The list is cached even when it holds only the insurance-type columns.
        pageCache.put(cacheKey, JSON.toJSONString(extendFieldInfoList));
        log.info(SerializationUtils.toJsonString(extendFieldInfoList));
        return extendFieldInfoList;
    }

    /**
     * Fill in the data collection of the declaration details
     *
     * @param detailDataCol
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection detailDataCol, List<DclPersonFieldDTO> extendFieldInfoList) {
        // A null or empty collection is a no-op, and no query runs.
        if (detailDataCol == null || detailDataCol.size() == 0) {
            return;
        }
        //All details for fetch results
        Map<Long, DynamicObject> detailIdDetailMap = detailDataCol.stream()
                .collect(Collectors.toMap(detail -> detail.getLong("id"), detail -> detail));
        Set<Long> insuredItemIdSet = new HashSet<>(extendFieldInfoList.size());
        Set<String> insurTypePropSet = new HashSet<>(2);
        //Obtain information about the insurance item and the insurance property to be obtained
        extendFieldInfoList.forEach(extendFieldInfo -> {
            // Only DTOs flagged as specific insurance items add their item id. That id set decides
            // which item values buildDetailResult writes.
            if (extendFieldInfo.getSpecifyInsurItem()) {
                insuredItemIdSet.add(extendFieldInfo.getInsuredItemId());
            } else {
                insurTypePropSet.add(extendFieldInfo.getFieldKey());
            }
        });
        // A single call fetches all detail ids. If it is interrupted, the array is empty and no
        // detail gets filled.
        DynamicObject[] resultCol = getDetailResultFormMultiThread(new ArrayList<>(detailIdDetailMap.keySet()));
        for (DynamicObject result : resultCol) {
            buildDetailResult(detailIdDetailMap, insuredItemIdSet, insurTypePropSet, result);
        }
    }

    /**
     * Build out calculation result
     *
     * @param detailIdDetailMap  明细id->明细DY的映射
     * @param insuredItemIdSet   要获取的申报项目id集合
     * @param insurTypePropSet   要获取的参保人属性集合
     * @param result             单个明细处理结果
     */
    private void buildDetailResult(Map<Long, DynamicObject> detailIdDetailMap, Set<Long> insuredItemIdSet,
                                   Set<String> insurTypePropSet, DynamicObject result) {
        Long detailId = result.getLong("id");
        DynamicObject detailDy = detailIdDetailMap.get(detailId);
        // Result rows with no matching detail are ignored.
        if (detailDy == null) {
            return;
        }
        // Values are written only to keys that exist as properties of the detail's type, so
        // columns that the type lacks are dropped without error.
        DataEntityPropertyCollection properties = detailDy.getDynamicObjectType().getProperties();
        //Fill insurance personnel information
        Map<String, StringJoiner> insurTypePropMap = getInsureTypeData(result);
        insurTypePropMap.forEach((key, val) -> {
            // If property exists, populate data
            if (properties.containsKey(key)) {
                detailDy.set(key, val.toString());
            }
        });
        DynamicObjectCollection insurItemEntryEntity = result.getDynamicObjectCollection("entryentityitem");
        for (DynamicObject insurItemEntry : insurItemEntryEntity) {
            Long insuranceItemId = insurItemEntry.getLong("insuranceitem.id");
            String itemIdStr = String.valueOf(insuranceItemId);
            // Insurance items have the value of insurance items and detail entities
            if (insuredItemIdSet.contains(insuranceItemId) && properties.containsKey(itemIdStr)) {
                String value = insurItemEntry.getString("numvalue");
                // A non-empty value gets the main currency format's "cs" entry as a prefix. If
                // that entry is X and the value is 800.00, then X800.00 is stored.
                if (!HRStringUtils.isEmpty(value) && FmtInfoUtils.getMainCurrencyFmt().get("cs") != null) {
                    value = FmtInfoUtils.getMainCurrencyFmt().get("cs") + value;
                }
                detailDy.set(itemIdStr, value);
            }
        }
    }

    /**
     * Groups insurance type names by property. Each key is "insurtypeprop" plus the entry's
     * lower-cased insurtypeprop value, and names are joined with the COMMON_CHINA_COMMA text in
     * entry order. For example, entries (A, N1) and (A, N2) give "insurtypepropa" with N1 and N2
     * joined. A null property maps to the plain key "insurtypeprop".
     */
    public static Map<String, StringJoiner> getInsureTypeData(DynamicObject result) {
        Map<String, StringJoiner> insurTypePropMap = new LinkedHashMap<>(16);
        DynamicObjectCollection insurTypeEntryEntity = result.getDynamicObjectCollection(
                "entryentitytype");
        for (DynamicObject insurTypeEntry : insurTypeEntryEntity) {
            String insurTypePropVal = insurTypeEntry.getString("insurtypeprop");
            insurTypePropVal = insurTypePropVal == null ? "" : insurTypePropVal.toLowerCase();
            String insurTypeProp = "insurtypeprop" + insurTypePropVal;
            StringJoiner dispalayValSj = insurTypePropMap.computeIfAbsent(insurTypeProp,
                    key -> new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo()));
            dispalayValSj.add(insurTypeEntry.getString("insurtype.name"));
        }
        return insurTypePropMap;
    }

    /**
     * Fill in the insurance type information
     *
     * @param itemList
     */
    public static void createInsureType(List<DclPersonFieldDTO> itemList, String modifyType) {
        // Add and subtract each yield one insured-type column; adjust-base yields one.
        // Modify-insure-type yields two, the new and the stopped type. Any other code, null
        // included, adds nothing.
        if (DclModifyTypeEnum.DCL_ADD_NUMBER.getCode().equals(modifyType)
                || DclModifyTypeEnum.DCL_SUBTRACT_NUMBER.getCode().equals(modifyType)) {
            itemList.add(getDclPersonExtendFieldDTO(InsurTypePropEnum.DCL_INSURED_TYPE));
        } else if (DclModifyTypeEnum.DCL_ADJUST_BASE.getCode().equals(modifyType)) {
            itemList.add(getDclPersonExtendFieldDTO(InsurTypePropEnum.DCL_ADJUST_BASE_INSURE_TYPE));
        } else if (DclModifyTypeEnum.DCL_MODIFY_INSURE_TYPE.getCode().equals(modifyType)) {
            itemList.add(getDclPersonExtendFieldDTO(InsurTypePropEnum.DCL_NEW_INSURE_TYPE));
            itemList.add(getDclPersonExtendFieldDTO(InsurTypePropEnum.DCL_STOPPED_INSURE_TYPE));
        }
    }

    private static DclPersonFieldDTO getDclPersonExtendFieldDTO(InsurTypePropEnum insurTypePropEnum) {
        DclPersonFieldDTO fieldDTO = new DclPersonFieldDTO();
        // The key is built with the same prefix and lower-casing as getInsureTypeData, so these
        // columns line up with the map keys written into the details.
        String fieldKey = "insurtypeprop" + insurTypePropEnum.getCode().toLowerCase();
        fieldDTO.setFieldKey(fieldKey);
        fieldDTO.setInsuredItemName(insurTypePropEnum.getDescEnum().getErrInfo());
        fieldDTO.setDataLength(50);
        fieldDTO.setScale(2);
        fieldDTO.setDataTypeId(SitDataTypeEnum.TEXT.getId());
        // Marking the column as not a specific item makes inputDetailResultToDetailCol put it in
        // the property set, not the item id set.
        fieldDTO.setSpecifyInsurItem(Boolean.FALSE);
        return fieldDTO;
    }

    /**
     * @param recordIdAntItsStdVIdsMap 记录id集-计算标准Vid集的映射
     * @return Map<记录id, List < 申报人员字段> >
     */
    public Map<Long, List<DclPersonFieldDTO>> getDclPersonFieldsByRecordIdFormDB(Map<Long, List<Long>> recordIdAntItsStdVIdsMap) {
        Map<Long, List<InsuredStandard>> insuredItemGroupByTaskFormDB = getInsuredItemGroupByTaskFormDB(recordIdAntItsStdVIdsMap);
        Map<Long, List<DclPersonFieldDTO>> insuredItemGroupByRecordFormDB = new LinkedHashMap<>(insuredItemGroupByTaskFormDB.size());
        for (Map.Entry<Long, List<InsuredStandard>> entry : insuredItemGroupByTaskFormDB.entrySet()) {
            List<InsuredStandard> insuredStandards = entry.getValue();
            List<DclPersonFieldDTO> dclPersonFieldDTOS;
            // A null standards list for a record becomes an empty list, so every record key from
            // the grouped map is kept in order.
            if (insuredStandards != null) {
                dclPersonFieldDTOS = insuredStandards.stream()
                        .map(DclPersonService::convertToDclPersonFieldDTO)
                        .collect(Collectors.toList());
            } else {
                dclPersonFieldDTOS = Collections.emptyList();
            }
            insuredItemGroupByRecordFormDB.put(entry.getKey(), dclPersonFieldDTOS);
        }
        return insuredItemGroupByRecordFormDB;
    }

    @Override
    protected void filterInsuredItemDataCol(DynamicObjectCollection insuredItemDataCol) {
        // Removes every row whose insurance type attribute id is neither the employee nor the
        // company pay base.
        insuredItemDataCol.removeIf(insuredItemData -> !payBasePropIdSet.contains(insuredItemData.getLong(
                "stdentryentity.subentryentity.insuritem.insurancetypeattr.id")));
    }

    public static DclPersonFieldDTO convertToDclPersonFieldDTO(InsuredStandard formDto) {
        // The id, name and data type are passed to the constructor; length and scale are copied
        // afterwards.
        DclPersonFieldDTO dclPersonFieldDTO = new DclPersonFieldDTO(formDto.getInsuredItemId(),
                formDto.getInsuredItemName(), formDto.getDataTypeId());
        dclPersonFieldDTO.setDataLength(formDto.getDataLength());
        dclPersonFieldDTO.setScale(formDto.getScale());
        return dclPersonFieldDTO;
    }

    public static ColumnEntity convertDynamicItemToColumnEntity(DclPersonFieldDTO dclPersonFieldDTO) {
        // Starts from the shared export helper's column, then sets its list field key to the DTO's
        // field key.
        ColumnEntity columnEntity = ExportDetailHelper.convertDynamicItemToColumnEntity(dclPersonFieldDTO);
        columnEntity.setListFieldKey(dclPersonFieldDTO.getFieldKey());
        return columnEntity;
    }

    /**
     * 多线程查人员数据
     * @param detailIdList 明细id集合
     */
    private DynamicObject[] getDetailResultFormMultiThread(List<Long> detailIdList) {
        try {
            // Queries hcsi_dclperson with SELECT_PROPERTIES for the given id list.
            return SITMultithreadedQueryHelper.getInstance().getData("hcsi_dclperson",
                    SELECT_PROPERTIES, detailIdList, "");
        } catch (InterruptedException e) {
            log.error(e);
            return new DynamicObject[0];
        }
    }
}
