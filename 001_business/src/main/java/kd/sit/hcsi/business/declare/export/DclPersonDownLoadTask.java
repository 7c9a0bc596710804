/*
 * Exports the person lists of one or more declaration records to Excel as an asynchronous
 * multi-threaded task that shows a progress dialog. beforePrepareDataBatch loads the records and
 * builds a column set for each one from its scheme's field keys plus the record's own dynamic
 * insurance fields. It then generates one workbook template per record and groups records that
 * share a scheme. queryData reloads persons per scheme group and packageData flattens each person
 * into a row map; handleData numbers the rows and writes them into the workbook of their record.
 * afterHandleDataBatch stores one xlsx or a zip of several, updates the export log, releases the
 * record locks and closes the dialog, with all phases sharing the instance maps filled up front.
 */
package kd.sit.hcsi.business.declare.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonFieldDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclPersonService;
import kd.sit.hcsi.common.util.ConvertUtils;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.helper.listpage.ListPageHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * @description 人员明细异步导出文件
 */
public class DclPersonDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> implements SITEntityConstants {

    /**
     * Record id string to workbook template; filled in beforePrepareDataBatch and read by
     * handleData, where a missing or null template means the batch is not written.
     */
    private Map<String, WorkbookInfo> workBookInfoMap = new LinkedHashMap<>(16);

    /**
     * Record id string to the workbook returned by ExcelHelper.writeData; its size decides between
     * one xlsx and a zip in afterHandleDataBatch.
     */
    private Map<String, Workbook> workBookMap = new LinkedHashMap<>(16);

    /**
     * Matches every character except digits and parentheses, so a timestamp formatted as MM/dd
     * HH:mm:ss loses its slash, space and colons and keeps its ten digits for the file name.
     */
    private static final Pattern PATTERN = Pattern.compile("[^(0-9)]");
    //导出列属性集合<dataKey,List<boProp>>
    private Map<String, List<String>> propMap = new HashMap<>(16);
    //脱敏信息
    private Map<String, IDataEntityProperty> desensitizeMap;
    //组合字段名称与其枚举类的映射<boProp<value,colName>>
    private Map<String, Map<String, String>> combMapMap;
    //日志结果集
    private ExportResult exportResult;

    //申报单ID与社保方案id的集合
    private Map<Long, Long> recordIdAndScmIdMap;
    //导出日志id
    private Object exportLogId;
    //页面View
    private IFormView view;
    //申报单集合
    private Map<String, DynamicObject> recordMap;
    //申报单与申报人员的字段集合
    private Map<String, List<DclPersonFieldDTO>> dclRecordItemMap;
    //相同方案的申报单的id集合和相关申报单的动态字段
    private Map<Set<Long>, String> recordIdsAndPropsMap = new LinkedHashMap<>(16);
    //相同方案的申报单
    private Map<Long, Set<Long>> recordIdAndGroupMap = new LinkedHashMap<>(16);

    /**
     * @param recordIdAndScmIdMap <recordId,scmId>
     */

    public DclPersonDownLoadTask(Map<Long, Long> recordIdAndScmIdMap,IFormView view) {
        // The keys of this map decide which records are loaded and which record locks are released
        // at the end; the values are scheme ids used to group records.
        this.recordIdAndScmIdMap = recordIdAndScmIdMap;
        this.view = view;
        this.setHandleCase(MultiThreadCase.BY_ACTION);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // The progress dialog is opened on the given view; cond carries the callback name, an
        // empty field map and the title label for the front end.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap(2);
        Map<String, Object> fieldVal = new HashMap(2);
        //下载完成后前端的回调事件
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在引出社保申报名单，完成后将自动下载",
                "DclPersonDownLoadTask_1", "sit-hcsi-business", new Object[0]));
        // The handler kept in processHandler is closed again in afterHandleDataBatch, which also
        // passes the download url.
        this.processHandler.open(this.view, HCSIErrInfoEnum.COMMON_EXPORT_PROGRESS_TITLE.getErrInfo(), cond);
        return this.processHandler;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // 初始化导出结果对象
        exportResult = new ExportResult(0);
        //获取申报单和与之相关联的字段
        getTaskAndInsuanceItemGroupByRecord();
        //根据申报单内的方案id获取对应的动态字段
        Map<Long, Map<String, String>> dclScmAndRefFieldKeysMap = DclPersonService.getFieldKeysOfScm(recordIdAndScmIdMap.values());
        //获取标准的列字段
        List<ColumnEntity> columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_dclperson");
        // Standard list columns keyed by list field key; when two columns share a key the first
        // one is kept.
        Map<String, ColumnEntity> fieldKeyAndColumnEntityMap = columnEntities.stream()
                .collect(Collectors.toMap(ColumnEntity::getListFieldKey, columnEntity -> columnEntity, (oldVal, newVal) -> oldVal));
        Map<Long, List<ColumnEntity>> recordIdAndColumnEntitiesMap = new HashMap<>(recordIdAndScmIdMap.size());

        // 把动态字段和标准字段关联起来
        for (Map.Entry<Long, Long> recordEntry : recordIdAndScmIdMap.entrySet()) {
            Long dclRecordId = recordEntry.getKey();
            // A scheme without configured field keys yields an empty map, so its records get no
            // scheme columns and only their dynamic fields.
            Map<String, String> fieldKeys = dclScmAndRefFieldKeysMap.getOrDefault(recordEntry.getValue(), Collections.emptyMap());
            for (Map.Entry<String, String> fieldEntry : fieldKeys.entrySet()) {
                ColumnEntity oldColumnEntity = fieldKeyAndColumnEntityMap.get(fieldEntry.getKey());
                ColumnEntity newColumnEntity;
                // Each record gets its own clone so renaming it does not change the shared
                // standard column; keys with no standard column, or a null clone, are skipped.
                if (oldColumnEntity != null && (newColumnEntity = oldColumnEntity.clone()) != null) {
                    // A null display name keeps the standard column's own name.
                    if (fieldEntry.getValue() != null) {
                        newColumnEntity.setListFieldName(fieldEntry.getValue());
                    }
                    recordIdAndColumnEntitiesMap.computeIfAbsent(dclRecordId, key -> new ArrayList<>(fieldKeys.size())).add(newColumnEntity);
                }
            }
            // 获取申报单的动态字段并转换为标准字段(ColumnEntity)
            List<DclPersonFieldDTO> dclPersonFieldDTOS = dclRecordItemMap.get(String.valueOf(dclRecordId));
            // Dynamic fields are appended after the scheme columns, so scheme fields come first in
            // the column order of each record.
            List<ColumnEntity> itemColumnEntities = dclPersonFieldDTOS.stream().map(DclPersonService::convertDynamicItemToColumnEntity).collect(Collectors.toList());
            recordIdAndColumnEntitiesMap.computeIfAbsent(dclRecordId, key -> new ArrayList<>(fieldKeys.size()))
                    .addAll(itemColumnEntities);
        }
        //生成多个方案的导出文件配置模版
        this.workBookInfoMap.clear();
        this.propMap.clear();
        //把所有字段封装到模版中
        for (Map.Entry<String, DynamicObject> dclRecordEntry : recordMap.entrySet()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("recordDy", dclRecordEntry.getValue());
            params.put("columnEntities",
                    recordIdAndColumnEntitiesMap.getOrDefault(dclRecordEntry.getValue().getLong("id"), Collections.emptyList()));
            // One template per record, built from the record object and its column list; a record
            // without columns gets an empty list.
            WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("dclPersonExport", params);
            if (workbookInfo != null && workbookInfo.getSheetInfoList() != null) {
                for (SheetInfo sheetInfo : workbookInfo.getSheetInfoList()) {
                    if (sheetInfo.getHeadCellBar() != null && sheetInfo.getHeadCellBar().getContentHeadCellInfoList() != null) {
                        List<String> props = sheetInfo.getHeadCellBar().getContentHeadCellInfoList().stream()
                                .map(HeadCellInfo::getValueProp).collect(Collectors.toList());
                        // Property order follows the header cells; packageData and handleData look
                        // rows up with this sheet data key as the record id string.
                        this.propMap.put(sheetInfo.getDataKey(), props);
                    }
                }
            }
            // A null template is stored as well; handleData then skips batches of that record.
            this.workBookInfoMap.put(dclRecordEntry.getKey(), workbookInfo);
        }
        // 按方案合并申报单的属性和id
        Map<Long, Set<Long>> scmIdAndRecordsMap = new LinkedHashMap<>(16);
        // Records with a null scheme id are left out of every group, so queryData finds no group
        // for their persons and drops them.
        for (Map.Entry<Long, Long> entry : recordIdAndScmIdMap.entrySet()) {
            if (entry.getValue() != null) {
                scmIdAndRecordsMap.computeIfAbsent(entry.getValue(), key -> new LinkedHashSet<>(16))
                        .add(entry.getKey());
            }
        }
        // For example scheme 7 with records 1 and 2 and field keys a and b gives the set {1,2}
        // mapped to "a,b", and records 1 and 2 both map to that same set instance.
        for (Map.Entry<Long, Set<Long>> entry : scmIdAndRecordsMap.entrySet()) {
            Set<String> fieldKeys = dclScmAndRefFieldKeysMap.getOrDefault(entry.getKey(), Collections.emptyMap()).keySet();
            String propSj = String.join(",", fieldKeys);
            // Sets are used as map keys, so queryData must look them up with the very sets stored
            // in recordIdAndGroupMap, which it does.
            this.recordIdsAndPropsMap.put(entry.getValue(), propSj);
            entry.getValue().forEach(recordId ->
                    this.recordIdAndGroupMap.put(recordId, entry.getValue())
            );
        }
        // The set is passed empty, so only what generateDesensitizeMap itself derives from
        // hcsi_dclperson decides which fields are masked.
        Set<String> allPropSet = new HashSet<>(16);
        //生成脱敏字段与属性的映射
        this.desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(EntityMetadataCache
                .getDataEntityType("hcsi_dclperson"), allPropSet);
        //对属性中枚举值的字段进行数据转换（布尔类型转换为cn）
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn)
                .map(ColumnEntity::getListFieldKey).collect(Collectors.toList());

        // Property to map of stored value string to display label; packageData replaces raw values
        // through it.
        this.combMapMap =
                SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_dclperson", props,
                        true);
        // 创建导出日志记录
        this.exportLogId = ExportLogHelper
                .create("", "hcsi_dclperson", this.getTotalSize(), "1");
        return BaseResult.success(null);
    }

    /**
     * Two queries: a light one that reads each person's record id to find its scheme group, then
     * one query per group that also selects that scheme's field keys.
     */
    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        QFilter filter = new QFilter("id", "in", ids);
        // Persons come back ordered by insurance file number, and that order is kept within each
        // group.
        List<DynamicObject> personDys = DclRecordHelper.queryDclPersonsByQFilter("id,dclrecord.id", filter, "sinsurfilev.number asc");

        Map<Set<Long>, List<Long>> recordIdsAndPersonIdsMap = new LinkedHashMap<>(recordIdsAndPropsMap.size());
        for (DynamicObject personDy : personDys) {
            Set<Long> recordIds = recordIdAndGroupMap.get(personDy.getLong("dclrecord.id"));
            if (!CollectionUtils.isEmpty(recordIds)) {
                // Persons whose record has no group are skipped and produce no row.
                recordIdsAndPersonIdsMap.computeIfAbsent(recordIds, personIds -> new ArrayList<>(10))
                        .add(personDy.getLong("id"));
            }
        }
        for (Map.Entry<Set<Long>, List<Long>> entry : recordIdsAndPersonIdsMap.entrySet()) {
            filter = new QFilter("id", "in", entry.getValue());
            String dclScmProperties = recordIdsAndPropsMap.get(entry.getKey());
            // For example scheme props "a,b" give "a,b,id,dclstatus,..." while an empty string
            // gives only the base property list.
            String selectProps = (HRStringUtils.isNotEmpty(dclScmProperties) ? dclScmProperties + "," : "") +
                    "id,dclstatus,entryentitytype.insurtypeprop,entryentitytype.insurtype,entryentityitem.insuranceitem,entryentityitem.numvalue";
            List<DynamicObject> dclDys = DclRecordHelper.queryDclPersonsByQFilter(selectProps, filter, "sinsurfilev.number asc");
            for (DynamicObject detail : dclDys) {
                // Every row is packaged with the batch key, so all persons of a batch use the
                // columns of one record.
                dataList.add(this.packageData(key, detail));
            }
        }
        return dataList;
    }

    /**
     * Numbers rows, writes them into the workbook of their record and reports the whole batch as
     * failed on any exception.
     */
    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                // fseq is a running 1-based row number across batches: with startIndex 200 the
                // first row gets 201.
                dataList.get(i).put("fseq", startIndex + i + 1);
            }

            DynamicObject recordDy = recordMap.get(dataBatch.getDataKey());
            WorkbookInfo workbookInfo;
            // Batches whose key matches no record or no template are neither written nor reported
            // as failed.
            if (recordDy != null && (workbookInfo = workBookInfoMap.get(recordDy.getString("id"))) != null) {
                Workbook sheets = ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
                workBookMap.put(recordDy.getString("id"), sheets);
            }
        } catch (Exception e) {
            // The exception text is collected in exportResult so it ends up in the export log.
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        // On success no rows are handed back, on failure all rows of the batch are returned.
        return new BatchResult<>(true, Collections.emptyList());
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        if (!workBookMap.isEmpty() && status == 0) {
            String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
            date = PATTERN.matcher(date).replaceAll("").trim();
            // The leading underscore separates the record or export name from the ten-digit
            // timestamp.
            date = "_" + date;
            String url = null;
            // Several workbooks become one zip of per-record xlsx files named record name plus
            // timestamp; workbooks of records missing from recordMap are left out.
            if (workBookMap.size() > 1) {
                Map<String, Workbook> currWorkBookMap = new LinkedHashMap<>(workBookMap.size());
                for (Map.Entry<String, Workbook> entry : workBookMap.entrySet()) {
                    DynamicObject recordDy = recordMap.get(entry.getKey());
                    if (recordDy != null) {
                        String fileName = recordDy.getString("name") + date + ".xlsx";
                        currWorkBookMap.put(fileName, entry.getValue());
                    }
                }
                // If no workbook had a known record, no zip is written and url stays null.
                if (!currWorkBookMap.isEmpty()) {
                    String fileName = HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(date) + ".zip";
                    url = ExcelHelper.writeZipFile(currWorkBookMap, fileName);
                    cond.put("url", url);
                }
            } else {
                // Exactly one workbook: it is stored as a single xlsx named after its record.
                Map.Entry<String, Workbook> entry = workBookMap.entrySet().iterator().next();
                DynamicObject recordDy = recordMap.get(entry.getKey());
                if (recordDy != null) {
                    String fileName = recordDy.getString("name") + date + ".xlsx";
                    url = ExcelHelper.storeFile(entry.getValue(), fileName);
                    cond.put("url", url);
                }
            }
            // The log gets the task total, the url (null when no file was stored) and the
            // collected messages.
            this.exportLog(this.getTotalSize(), url, this.exportResult.generateMessage(255));
        } else {
            // No file was produced, so the log is written with an empty url.
            this.exportLog(0, "", this.exportResult.generateMessage(255));
        }
        //释放锁
        releaseDclRecordMutexLock();
        // cond holds the url only when a file was stored; otherwise the dialog closes with an
        // empty map.
        this.processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * 加载申报单及每个申报单对应的申报人员字段
     */
    private void getTaskAndInsuanceItemGroupByRecord() {
        //申报单动态对象集合
        List<DynamicObject> records = getRecords();
        //申报单动态对象Map<申报单id,申报单动态对象>
        Map<Long, DynamicObject> currRecordMap =
                records.stream().collect(Collectors.toMap(record -> record.getLong("id"), record -> record, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        //每个申报单对应的社保标准id
        Map<Long, List<Long>> standardGroupByTask = getStandardGroupByTask(records);
        //查询所有的申报人员字段
        Map<Long, List<DclPersonFieldDTO>> dclPersonFieldsByRecordIdFormDB =
                DclPersonService.getInstance().getDclPersonFieldsByRecordIdFormDB(standardGroupByTask);
        //把申报单以Map<申报单id,申报单动态对象>的方式保存
        this.recordMap = new LinkedHashMap<>(records.size());
        this.dclRecordItemMap = new LinkedHashMap<>(records.size());
        // Entries follow the query order, number descending; each record's list starts with the
        // insure-type fields built from its modify type, followed by its fields from the database.
        currRecordMap.forEach((dclRecordId, dclRecordDy) -> {
            List<DclPersonFieldDTO> dclPersonFieldDTOS = new ArrayList<>(10);
            if (!HRObjectUtils.isEmpty(dclRecordDy)) {
                DclPersonService.createInsureType(dclPersonFieldDTOS, dclRecordDy.getString("modifytype"));
            }
            // A record with no stored fields gets an empty list here, so later lookups do not find
            // null.
            dclPersonFieldDTOS.addAll(dclPersonFieldsByRecordIdFormDB.computeIfAbsent(dclRecordId, key -> new ArrayList<>(10)));
            // Keys are stored as strings because templates, batches and packageData all use record
            // id strings.
            this.recordMap.put(String.valueOf(dclRecordId), dclRecordDy);
            this.dclRecordItemMap.put(String.valueOf(dclRecordId), dclPersonFieldDTOS);
        });

    }

    /**
     * Loads the requested declaration records with the properties the export needs, ordered by
     * number descending; no match gives an empty list.
     */
    private List<DynamicObject> getRecords() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject[] taskDys = helper.query("id,mulsinsurstd,name,number,modifytype", new QFilter("id",
                "in", recordIdAndScmIdMap.keySet()).toArray(), "number desc");
        if (taskDys == null || taskDys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(taskDys);
    }


    /**
     * 按申报单分组其内的社保标准id
     */
    private Map<Long, List<Long>> getStandardGroupByTask(List<DynamicObject> taskDys) {
        Map<Long, List<Long>> standardGroupByTask = new LinkedHashMap<>(taskDys.size());
        for (DynamicObject taskDy : taskDys) {
            // mulsinsurstd is a multi-select base data field, and fbasedataid.id of each entry is
            // the standard id; an empty collection gives an empty list.
            DynamicObjectCollection standardDysInTask = taskDy.getDynamicObjectCollection("mulsinsurstd");
            List<Long> insuranceStandardIds = standardDysInTask.stream()
                    .map(baseData -> baseData.getLong("fbasedataid.id")).collect(Collectors.toList());
            standardGroupByTask.put(taskDy.getLong("id"), insuranceStandardIds);
        }
        return standardGroupByTask;
    }

    /**
     * 把人员的字段封装到map中
     */
    private Map<String, Object> packageData(String key, DynamicObject detail) {
        Map<String, Object> cond = new HashMap<>(16);
        // A key with no properties, or an empty property list, yields an empty row map.
        List<String> propList = propMap.get(key);
        if (propList != null && !propList.isEmpty()) {
            // Keys of the record's dynamic fields; those columns are skipped in the generic loop
            // and filled below from insure-type data and item entries.
            List<DclPersonFieldDTO> dclPersonExtendFieldDtos = dclRecordItemMap.getOrDefault(key, new ArrayList<>(10));
            Set<String> dclPersonExtendFieldSet = dclPersonExtendFieldDtos.stream()
                    .map(dclPersonExtendFieldDto -> String.valueOf(dclPersonExtendFieldDto.getFieldKey()))
                    .collect(Collectors.toSet());

            for (String prop : propList) {
                // fseq is filled later by handleData, so it is skipped here.
                if ("fseq".equals(prop) || dclPersonExtendFieldSet.contains(prop)) {
                    continue;
                }
                //如果为隐私字段
                IDataEntityProperty property = this.desensitizeMap.get(prop);
                if (property != null) {
                    Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(
                            property, Lang.get().toString(), "EXPORT",
                            detail, detail.get(prop));
                    cond.put(prop, desensitizeValue);
                    continue;
                }
                Object value = detail.get(prop);
                Map<String, String> combMap = this.combMapMap.get(prop);
                if (combMap != null) {
                    // The raw value is looked up by its string form, so a value without a label
                    // becomes null.
                    value = combMap.get(String.valueOf(value));
                }
                //转换BigDecimal的零值
                value = ConvertUtils.convertBigDecimalZero(value);
                cond.put(prop, value);
            }

            // Insure-type values are kept only for properties that are dynamic fields of this
            // record, written as the joined string.
            Map<String, StringJoiner> insurTypePropMap = DclPersonService.getInsureTypeData(detail);
            insurTypePropMap.forEach((insurTypeProp, val) -> {
                if (dclPersonExtendFieldSet.contains(insurTypeProp)) {
                    cond.put(insurTypeProp, val.toString());
                }
            });
            DynamicObjectCollection resultCol = detail.getDynamicObjectCollection("entryentityitem");
            for (DynamicObject itemResult : resultCol) {
                // Item columns are keyed by the insurance item id string, and items that are not
                // fields of this record are dropped.
                String insuranceItemId = itemResult.getString("insuranceitem.id");

                if (!dclPersonExtendFieldSet.contains(insuranceItemId)) {
                    continue;
                }

                // The numeric item value is written in its string form.
                String value = itemResult.getString("numvalue");
                cond.put(String.valueOf(insuranceItemId), value);
            }
            return cond;
        } else {
            return cond;
        }

    }

    /**
     * 修改导出日志
     */
    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        // Totals come from the task's final result: for example 95 successful and 5 failed rows
        // give total 100 and complete 95.
        List<Map<String, Object>> successResult = this.finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        // The updated log is saved with exportstatus "1" and the current finish time.
        BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn});
    }

    /**
     * 释放多个申报单的互斥锁
     */
    public boolean releaseDclRecordMutexLock() {
        boolean isRelease = true;
        for (Long taskId : recordIdAndScmIdMap.keySet()) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(taskId), "donothing_export_person");
            // isSuccess() is evaluated before the accumulated flag, and release is already called
            // before it, so one failed release never stops later records from being released.
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }
}
