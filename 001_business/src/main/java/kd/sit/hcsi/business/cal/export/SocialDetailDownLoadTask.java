/*
 * Exports social insurance calculation detail rows of "hcsi_calperson" for a list of social tasks
 * into one Excel workbook, running as a multi-threaded assign task. beforePrepareDataBatch
 * resolves each task's insured items and column layout, from the task's display scheme or from
 * list column visibility, builds the workbook and records which amount fields to total. queryData
 * loads a batch of detail records for one key, flattens each into a map through packageData and
 * adds the batch to running totals. handleData numbers and writes the rows. afterHandleDataBatch
 * then appends total rows, stores the file, updates the export log and releases the task locks.
 * These phases share the fields filled in beforePrepareDataBatch, and sumValueMap is only merged
 * under a lock on this task.
 */
package kd.sit.hcsi.business.cal.export;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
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
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * @Description: 社保明细导出任务
 */
public class SocialDetailDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> implements SITEntityConstants {

    private Log logger = LogFactory.getLog(SocialDetailDownLoadTask.class);

    /**
     * 只保留数字
     */
    protected static final Pattern PATTERN = Pattern.compile("[^(0-9)]");

    /**
     * Workbook layout built in beforePrepareDataBatch; when the generator returns null, propMap
     * stays null, packageData returns empty rows and afterHandleDataBatch takes its failure
     * branch.
     */
    protected WorkbookInfo workbookInfo;

    /**
     * 每个页签的字段清单
     */
    protected Map<String, List<String>> propMap;

    /**
     * Properties packageData never reads from the record; it holds only "fseq", which handleData
     * fills with the running row number and writeSumData with the total label.
     */
    protected Set<String> ignoreProp;

    /**
     * 脱敏字段详细信息
     */
    protected Map<String, IDataEntityProperty> desensitizeMap;

    /**
     * 下拉框、列表转中文展示
     */
    protected Map<String, Map<String, String>> combMapMap;

    /**
     * Collects messages while writing; a failed batch adds its exception message, and the
     * collected text goes into the export log.
     */
    protected ExportResult exportResult;

    /**
     * Tasks to export; the same ids are the keys of the mutex locks released once the export ends.
     */
    private List<Long> socialTaskIds;

    /**
     * Id of the "bos_exportlog" record created in beforePrepareDataBatch; exportLog loads it again
     * to record the outcome.
     */
    protected Object exportLogId;

    /**
     * key -> (sumfield -> sumValue)
     */
    private Map<String, Map<String, Object>> sumValueMap =new HashMap<>(16);


    /**
     * Form view the progress dialog is opened on.
     */
    protected IFormView view;

    /**
     * 社保任务map
     */
    private Map<String, DynamicObject> socialTaskMap;

    /**
     * 参保项目分组
     */
    private Map<String, List<InsuredStandard>> insuredItemGroupByTask;

    /**
     * 合计项目分组
     */
    private Map<String, Set<String>> sumFieldsMap = new HashMap<>(16);

    /**
     * Comma-joined list field keys without "fseq", ending in a comma so queryData can append its
     * fixed fields directly; stays empty when no list columns exist.
     */
    protected String selectProperties = "";


    /**
     * 任务类型使用显示方案，这里缓存字段，以免每次都重新生成
     */
    protected Map<Long,Map<String, Object>> taskDisplaySchInfoMap= new HashMap<>(16);

    /**
     * 社保任务对应显示方案关系
     * map<任务id,显示方案id>
     */
    private Map<String, Long> socialTaskDisSchRelMap;

    /**
     * List columns of "hcsi_calperson"; source of the default sheet layout and of the combo
     * columns whose values get display text.
     */
    protected List<ColumnEntity> columnEntities;

    /**
     * 构造方法
     *
     * @param socialTaskIds 社保任务id
     * @param view          任务所在页面
     */
    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view) {
        // This constructor leaves socialTaskDisSchRelMap null; getTaskAndInsuanceItemGroupByTask
        // replaces it with an empty map, so every task then takes the path without a display
        // scheme.
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        setHandleCase(MultiThreadCase.BY_ACTION);
    }

    /**
     * @param socialTaskIds
     * @param view
     * @param socialTaskDisSchRelMap 社保任务对应显示方案关系
     */
    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view, Map<String, Long> socialTaskDisSchRelMap) {
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        // A null map becomes empty so the per-task lookup yields null, meaning the task has no
        // display scheme.
        if (socialTaskDisSchRelMap == null) {
            socialTaskDisSchRelMap = new HashMap<>(0);
        }
        this.socialTaskDisSchRelMap = socialTaskDisSchRelMap;
        setHandleCase(MultiThreadCase.BY_ACTION);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // The handler is kept in the inherited processHandler field because afterHandleDataBatch
        // closes it with the download url.
        processHandler = new BaseProcessHandler();
        // 打开进度条
        Map<String, Object> cond = new HashMap<>(2);
        // fieldVal stays empty; only the title label and the callback name go into the progress
        // condition.
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在引出社保明细，完成后将自动下载", "SocialDetailDownLoadTask_1", "sit-hcsi-business", new Object[0]));
        processHandler.open(view, HCSIErrInfoEnum.COMMON_EXPORT_PROGRESS_TITLE.getErrInfo(), cond);
        return processHandler;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Created before any batch so handleData and afterHandleDataBatch always have a result to
        // add messages to.
        exportResult = new ExportResult(0);
        // 依据任务查询人员社保参保的参保项目集合的
        Map<Long, Map<String, Object>> taskSchInfoMap = new HashMap<>(socialTaskIds.size());
        // Besides the returned item lists, this call fills taskSchInfoMap for tasks that use a
        // display scheme and fills socialTaskMap with the task records.
        Map<Long, List<InsuredStandard>> tmpInsuredItemGroupByTask = getTaskAndInsuanceItemGroupByTask(taskSchInfoMap);
        // 获取社保明细页面【列表展示】的字段
        Map<String, Boolean> userListColumnsVisibleMap = ListPageHelper.getUserListColumnsVisibleMap(
            "hcsi_calperson", false);
        // 查询社保人员列表设置的列元数据
        columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_calperson");
        // Keyed by list field key in column order; on a duplicate key the first column wins.
        Map<String, ColumnEntity> columnEntityGroupByListFieldKey = columnEntities.stream()
            .collect(Collectors.toMap(ColumnEntity::getListFieldKey, columnEntity -> columnEntity,
                (oldVal, newVal) -> oldVal,LinkedHashMap::new));
        List<String> selectPropertyList = columnEntities.stream().map(ColumnEntity::getListFieldKey)
            .filter(listFieldKey -> !"fseq".equals(listFieldKey)).collect(Collectors.toList());
        // The trailing comma lets queryData append "id,insuranceitem.id,..." directly, e.g. "a,b,"
        // becomes "a,b,id,insuranceitem.id,...".
        if (selectPropertyList.size() > 0) {
            selectProperties = String.join(",", selectPropertyList) + ",";
        }
        logger.info("taskSchInfoMap size is {}", taskSchInfoMap.size());
        // Keyed by the task id as a string so it matches the batch key used in queryData and
        // packageData.
        insuredItemGroupByTask = new LinkedHashMap<>(tmpInsuredItemGroupByTask.size());
        // 过滤掉隐藏的参保项目以及只包含参保项目为金额的
        Map<String, Object> displaySchInfoMap = null;
        List<ColumnEntity> columnEntityList = null;
        Map<String,List<ColumnEntity>> sortedColumnEntitiesGroupByTask=new HashMap<>(tmpInsuredItemGroupByTask.size());
        for (Map.Entry<Long, List<InsuredStandard>> entry : tmpInsuredItemGroupByTask.entrySet()) {
            logger.info("before visible filter, item size is {}", entry.getValue().size());
            displaySchInfoMap = taskSchInfoMap.get(entry.getKey());
            // Scheme tasks keep their full item list, insurance and sum items alike, without the
            // visibility filter.
            if (displaySchInfoMap != null) {
                logger.info("task use displayschema,taskId = {}", entry.getKey());
                // 该任务使用显示方案
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()), entry.getValue());
                columnEntityList = getDisplaySchColumnList(displaySchInfoMap, columnEntityGroupByListFieldKey, entry);
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()), columnEntityList);
            } else {
                // 该任务未使用显示方案
                entry.getValue().removeIf(insuredStandard -> Boolean.FALSE.equals(userListColumnsVisibleMap.get(String.valueOf(insuredStandard.getInsuredItemId()))));
                logger.info("after visible filter, item size is {}", entry.getValue().size());
                // 两份数据都是浅拷贝 同一个key修改一个另外一个也会随之改变
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()), entry.getValue());
                // The shared column map is copied so merging this task's items does not leak into
                // the next task's layout.
                Map<String, ColumnEntity> currColumnEntityGroupByListFieldKey = ExportDetailHelper.mergeColumnEntity(
                    new LinkedHashMap<>(columnEntityGroupByListFieldKey), entry.getValue());
                // 根据用户可见性对列进行排序
                List<ColumnEntity> sortedColumnEntities = ExportDetailExtServiceHelper.sortColumns(currColumnEntityGroupByListFieldKey, new LinkedHashMap<>(userListColumnsVisibleMap));
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()), sortedColumnEntities);
            }

            // Only AMOUNT items are totalled; items with a null data type are excluded. Example:
            // items 101 (amount) and 102 (number) give the set {"101"}.
            Set<String> fields = entry.getValue().stream()
                .filter(insuredStandard -> insuredStandard.getDataTypeId() != null && SitDataTypeEnum.AMOUNT.getId() == insuredStandard.getDataTypeId().longValue())
                .map(insuredStandard -> String.valueOf(insuredStandard.getInsuredItemId())).collect(Collectors.toSet());
            logger.info("after type filter, item size is {}", entry.getValue().size());
            sumFieldsMap.put(String.valueOf(entry.getKey()), fields);
        }
        // 构建动态sheet
        String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
        date = PATTERN.matcher(date).replaceAll("").trim();

        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", HCSIErrInfoEnum.CAL_PERSON_EXPORT_FILE_NAME.getErrInfo(date));
        params.put("socialTaskMap", socialTaskMap);
        params.put("socialTaskItemMap", sortedColumnEntitiesGroupByTask);
        workbookInfo = WorkbookInfoGenerator.generateWith("socialDetailExport", params);
        // Maps each sheet's data key to the value properties of its content head cells, in header
        // order; packageData fills a row map with exactly these properties.
        propMap = workbookInfo != null ? workbookInfo.getSheetInfoList().stream().collect(
            Collectors.toMap(SheetInfo::getDataKey,
                sheetInfo -> sheetInfo.getHeadCellBar().getContentHeadCellInfoList().stream().map(HeadCellInfo::getValueProp).collect(Collectors.toList()))) : null;
        // Properties among the selected columns that need desensitizing, looked up per property in
        // packageData.
        desensitizeMap =
            SitDataServiceHelper.generateDesensitizeMap(EntityMetadataCache.getDataEntityType("hcsi_calperson"), selectPropertyList);
        ignoreProp = Sets.newHashSet("fseq");

        // Combo list columns get a value-to-text map; the escrow flag gets a yes/no map, and the
        // status map is reused under its "sinsurfilev." path as well.
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn).map(ColumnEntity::getListFieldKey).collect(Collectors.toList());
        combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_calperson", props, true);
        combMapMap.put("sinsurfilev.isescrowstaff", getBooleanValue());
        Map<String, String> sinsurstatusMap = combMapMap.get("sinsurstatus");
        combMapMap.put("sinsurfilev.sinsurstatus", sinsurstatusMap);

        // The log record is created with the expected total and completed later by exportLog.
        exportLogId = ExportLogHelper.create("", "hcsi_calperson", getTotalSize(), "1");
        return BaseResult.success(null);
    }

    // 构建是、否map
    private Map<String, String> getBooleanValue() {
        // Keys are "false" and "true", matching String.valueOf of a Boolean value looked up in
        // packageData.
        Map<String, String> valueMap = new HashMap<>(2);
        valueMap.put(Boolean.FALSE.toString(), SInsuranceInfoEnum.COMMON_NO.getErrInfo());
        valueMap.put(Boolean.TRUE.toString(), SInsuranceInfoEnum.COMMON_YES.getErrInfo());
        return valueMap;
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        // 批量查询数据，并输出到workbookInfo中
        long beginTime = System.currentTimeMillis();
        HRBaseServiceHelper socialDetailHelper = new HRBaseServiceHelper("hcsi_calperson");
        //filter
        QFilter filter = new QFilter("id", "in", ids);
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());

        // The batch key is the task id in string form (the extension export's single sheet key is
        // not). Tasks without a scheme use the shared select list and the default sum items.
        Map<String, Object> displaySchInfoMap = key.matches("\\d+") ? taskDisplaySchInfoMap.get(Long.valueOf(key)) : null;
        String fields = null;
        // Default ordering by insured file number, replaced only by a non-empty scheme ordering.
        String orderBy = "sinsurfilev.number asc";
        List<InsuredSumItem> sumItemList = null;
        if (displaySchInfoMap == null) {
            fields = selectProperties;
            sumItemList = SocialInsuranceCalHelper.assembleSumItemList();
        } else {
            String schOrder = (String) displaySchInfoMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(schOrder)) {
                orderBy = schOrder;
            }
            // The scheme's select list also ends in a comma, built in getDisplaySchColumnList.
            fields = (String) displaySchInfoMap.get("selectProperties");
            Set<Long> sumItemIdSet = (Set<Long>) displaySchInfoMap.get("sumItemIdSet");
            QFilter sumItemFilter = new QFilter("id", "in", sumItemIdSet);
            sumItemList = SocialInsuranceCalHelper.getSumItemList(sumItemFilter);
        }

        // The appended fields cover the entry rows that packageData reads item values from.
        DynamicObject[] detailArrays = socialDetailHelper.query(fields + "id,insuranceitem.id,numvalue,amountvalue,isnull,currency.id,storagetype", new QFilter[] { filter }, orderBy);
        for (DynamicObject detail : detailArrays) {
            dataList.add(packageData(sumItemList, key, detail));
        }
        // 统计合计
        calSumValue(key, dataList);
        logger.info(" queryData key is {}, cost time : {}", key, System.currentTimeMillis() - beginTime);
        return dataList;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            int startIndex = dataBatch.getStartIndex();
            // Row numbers are one-based across batches: with startIndex 200, the third row of the
            // batch gets 203.
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).put("fseq", startIndex + i + 1);
            }
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        } catch (Exception e) {
            exportResult.addMessage(e.getMessage());
            return new BatchResult<>(false, dataList);
        }
        return new BatchResult<>(true, Collections.emptyList());
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        // Totals and file storage happen only when status is 0 and a workbook exists.
        if (status == 0 && workbookInfo != null && workbookInfo.getWorkbook() != null) {
            // 向workbookInfo中写入合计数据
            writeSumData();
            String url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
            cond.put("url", url);
            exportLog(getTotalSize(), url, exportResult.generateMessage(255));
        } else {
            // Failure path records zero and an empty url, then closes the workbook without storing
            // it.
            exportLog(0, "", exportResult.generateMessage(255));
            closeTask();
        }
        // 释放任务的锁
        releaseSocialTaskMutexLock();
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    /**
     * 写入自定义日志
     *
     * @param msg
     */
    protected void appendLog(String msg) {
        logger.info(msg);
    }

    /**
     * Sums a batch into a local map without locking, then merges it into sumValueMap under a lock
     * on this task, so batches of the same key running on other threads do not lose updates. Keys
     * without sum fields are skipped.
     */
    private void calSumValue(String key, List<Map<String, Object>> dataList) {
        Map<String, Object> batchSumValueMap = new HashMap<>(16);
        Set<String> fields = sumFieldsMap.get(key);
        if (fields == null) {
            return;
        }
        for (Map<String, Object> data : dataList) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String itemIdStr = entry.getKey();
                // Item values sit in the row map under the item id string, so matching keys
                // against the id set picks out amount items.
                if (fields.contains(itemIdStr)) {
                    Object value = entry.getValue();
                    if (value != null) {
                        addValueToMap(batchSumValueMap, itemIdStr, value);
                    }
                }
            }
        }
        synchronized (this) {
            Map<String, Object> sumData = sumValueMap.computeIfAbsent(key, o -> new HashMap<>(16));
            for (Map.Entry<String, Object> entry : batchSumValueMap.entrySet()) {
                String itemIdStr = entry.getKey();
                Object value = entry.getValue();
                addValueToMap(sumData, itemIdStr, value);
            }
        }

    }

    // batchSumValueMap 中累加 value，key为 itemIdStr
    private void addValueToMap(Map<String, Object> batchSumValueMap, String key, Object value) {
        // Values are parsed from their string form as BigDecimal, so a non-numeric value throws
        // NumberFormatException. Example: existing 12.50 plus 7.5 stores 20.00.
        Object oldValue = batchSumValueMap.get(key);
        BigDecimal itemValue = new BigDecimal(String.valueOf(value));
        if (oldValue != null) {
            batchSumValueMap.put(key, new BigDecimal(String.valueOf(oldValue)).add(itemValue));
        } else {
            batchSumValueMap.put(key, itemValue);
        }
    }

    //将合计写入workbookInfo
    private void writeSumData() {

        // Adds one total row per key with sums, building its batch from the count of rows handled
        // for that key.
        for (Map.Entry<String, Map<String, Object>> entry : sumValueMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> value = entry.getValue();
            DataItem<Map<String, Object>> dataItem = dataItemMap.get(key);
            long num = dataItem.handleNum();
            AssignDataBatch<Map<String, Object>> dataBatch = new AssignDataBatch<>(key,
                0, Integer.parseInt(String.valueOf(num)));
            // The total label replaces the row number in the "fseq" column.
            value.put("fseq", ResManager.loadKDString("合计", "SocialDetailDownLoadTask_3", "sit-hcsi-business", new Object[0]));
            List<Map<String, Object>> sumData = new ArrayList<>();
            sumData.add(value);
            dataBatch.setDataList(sumData);
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        }

    }

    /**
     * Builds one row map in three steps: plain properties (desensitized, mapped to display text or
     * zero-converted), then insured item values from the entry rows, then sum items. Returns an
     * empty map when there is no layout or no layout for the key.
     */
    private Map<String, Object> packageData(List<InsuredSumItem> sumItemList, String key, DynamicObject detail) {
        Map<String, Object> cond = new HashMap<>(16);
        if (propMap == null) {
            return cond;
        }
        List<String> propList = getCurTaskPropList(key);
        if (propList == null) {
            return cond;
        }
        List<InsuredStandard> insuredStandards = getCurTaskInsuredStandards(key);
        // Properties equal to an item id are filled from the entry rows below, not from the record
        // itself.
        Set<String> insuranceItemIds = insuredStandards.stream().map(insuredStandard -> String.valueOf(insuredStandard.getInsuredItemId())).collect(Collectors.toSet());
        for (String prop : propList) {
            if (ignoreProp.contains(prop) || insuranceItemIds.contains(prop)) {
                continue;
            }
            IDataEntityProperty property = desensitizeMap.get(prop);
            if (property != null) {
                // Desensitized with the current language for the "EXPORT" scene; such properties
                // skip combo mapping.
                Object desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT", detail, detail.get(prop));
                cond.put(prop, desensitizeValue);
                continue;
            }
            Object value = detail.get(prop);
            Map<String, String> combMap = combMapMap.get(prop);
            if (combMap != null) {
                // The value is looked up by its string form; a value with no entry yields null.
                value = combMap.get(String.valueOf(value));
            }
            value = ConvertUtils.convertBigDecimalZero(value);
            cond.put(prop, value);
        }

        DynamicObjectCollection resultCol = detail.getDynamicObjectCollection("entryentity");
        for (DynamicObject itemResult : resultCol) {
            // Entry rows for items not in this task's list are skipped, so hidden items never
            // reach the sheet.
            String insuranceItemId = itemResult.getString("insuranceitem.id");
            if (!insuranceItemIds.contains(insuranceItemId)) {
                continue;
            }
            // 存储类型值未空，不参加数据的导出
            if (itemResult.getBoolean("isnull")) {
                continue;
            }
            // A storage type of "number" reads numvalue; any other type, null included, reads
            // amountvalue.
            String storageType = itemResult.getString("storagetype");
            Object value = "number".equals(storageType) ? itemResult.get("numvalue") : itemResult.get("amountvalue");
            value = ConvertUtils.convertBigDecimalZero(value);
            cond.put(String.valueOf(insuranceItemId), value);
        }
        // 计算合计项目金额
        SocialInsuranceCalHelper.assembleSumItemData(sumItemList, cond, null, resultCol, "2");
        return cond;
    }

    protected List<String> getCurTaskPropList(String key) {
        return propMap.get(key);
    }

    protected List<InsuredStandard> getCurTaskInsuredStandards(String key) {
        // A key with no items yields an empty list, so every layout property is then read as a
        // plain field.
        return insuredItemGroupByTask.getOrDefault(key, new ArrayList<>(10));
    }

    /**
     * 日志记录
     *
     * @param complete int
     * @param data     String
     **/
    private void exportLog(int complete, String url, String data) {
        // Saves the run totals: "total" is success plus failed rows, "complete" the success count,
        // with the url and messages.
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(exportLogId, objType);
        List<Map<String, Object>> successResult = finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save((IDataEntityType) objType, new Object[] { dyn });
    }

    //根据社保任务id获取，任务以及任务对应的参保项目，并按任务分组
    private Map<Long, List<InsuredStandard>> getTaskAndInsuanceItemGroupByTask(List<Long> taskIdList) {
        List<DynamicObject> tasks = getTask(taskIdList);
        Map<String, DynamicObject> tempTaskMap = tasks.stream()
            .collect(Collectors.toMap(task -> task.getString("id"), task -> task, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // socialTaskMap must already exist; the overload taking taskSchInfoMap creates it before
        // calling this.
        socialTaskMap.putAll(tempTaskMap);
        Map<Long, List<Long>> taskToCfgListMap = new HashMap<>(taskIdList.size());
        List<DynamicObject> taskWithStandars = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            DynamicObjectCollection stdCfgs = task.getDynamicObjectCollection("mulsinsurstdcfg");
            // A non-empty configuration list takes precedence over the task's standards.
            if (!CollectionUtils.isEmpty(stdCfgs)) {
                List<Long> stdCfgIdList = stdCfgs.stream().map(stdCfg -> stdCfg.getLong("fbasedataid.id")).collect(Collectors.toList());
                taskToCfgListMap.put(task.getLong("id"), stdCfgIdList);
                continue;
            }
            taskWithStandars.add(task);
        }

        Map<Long, List<InsuredStandard>> resultMap = new HashMap<>(tasks.size());
        if (!CollectionUtils.isEmpty(taskWithStandars)) {
            Map<Long, List<Long>> standardGroupByTask = getStandardGroupByTask(taskWithStandars);
            Map<Long, List<InsuredStandard>> tempMap = SocialDetailResultService.getInstance().getInsuredItemGroupByTaskFormDB(standardGroupByTask);
            resultMap.putAll(tempMap);
        }
        if (taskToCfgListMap.size() > 0) {
            Map<Long, List<InsuredStandard>> tempMap = SocialDetailResultService.getInstance().getInsuredItemGroupByTaskWithCfgFormDB(taskToCfgListMap);
            resultMap.putAll(tempMap);
        }

        // Filling missing ids keeps later loops creating layouts and sum-field sets for tasks
        // without items.
        for (Long taskId : taskIdList) {
            if (!resultMap.containsKey(taskId)) {
                resultMap.put(taskId, new ArrayList<>(0));
            }
        }
        return resultMap;
    }


    //根据社保任务id获取，任务以及任务对应的参保项目，并按任务分组
    private Map<Long, List<InsuredStandard>> getTaskAndInsuanceItemGroupByTask(Map<Long, Map<String, Object>> taskSchInfoMap) {
        // Partitions tasks by whether socialTaskDisSchRelMap gives them a display scheme; scheme
        // tasks take their items from the scheme, the rest go to the list-based overload.
        Map<Long, List<InsuredStandard>> taskMap = new HashMap<>(socialTaskIds.size());
        Long displaySchId = null;
        if (socialTaskMap == null) {
            socialTaskMap = new LinkedHashMap<>(16);
        }
        if (socialTaskDisSchRelMap == null) {
            socialTaskDisSchRelMap = new HashMap<>(0);
        }
        //为空，使用默认的方式查询
        List<Long> noSchTaskIdList = new ArrayList<>(socialTaskIds.size());
        List<Long> hasSchTaskIdList = new ArrayList<>(socialTaskIds.size());
        // 【社保明细】导出使用显示方案的任务
        Map<String, Object> resultMap = null;
        for (Long taskId : socialTaskIds) {
            // The relation map is keyed by the task id as a string.
            displaySchId = socialTaskDisSchRelMap.get(taskId.toString());
            if (displaySchId == null) {
                noSchTaskIdList.add(taskId);
                continue;
            }
            hasSchTaskIdList.add(taskId);
            resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId, null);
            //填充数据
            dealDisplaySchemaData(taskMap, resultMap, taskId, taskSchInfoMap);
        }
        if (noSchTaskIdList.size() > 0) {
            taskMap.putAll(getTaskAndInsuanceItemGroupByTask(noSchTaskIdList));
        }
        if (hasSchTaskIdList.size() > 0) {
            // Scheme tasks are loaded here only to add their records to socialTaskMap, which the
            // list-based overload does for the others.
            List<DynamicObject> tasks = getTask(hasSchTaskIdList);
            Map<String, DynamicObject> tempTaskMap = tasks.stream()
                .collect(Collectors.toMap(task -> task.getString("id"), task -> task, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
            socialTaskMap.putAll(tempTaskMap);
        }
        return taskMap;
    }

    private void dealDisplaySchemaData(Map<Long, List<InsuredStandard>> taskMap, Map<String, Object> resultMap, Long taskId, Map<Long, Map<String, Object>> taskSchInfoMap) {
        // Joins the scheme's insurance items then sum items into one list. The removals leave only
        // the remaining scheme data, such as schInfoDataList and orderBy, stored as the task's
        // scheme info, and they change the map passed in.
        List<InsuredStandard> itemList = new ArrayList<>(10);
        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.remove("insuranceItemList");
        List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.remove("sumItemList");
        itemList.addAll(insuranceItemList);
        itemList.addAll(sumItemList);
        taskMap.put(taskId, itemList);
        resultMap.remove("freezeColSet");
        taskSchInfoMap.put(taskId, resultMap);
    }


    //查询出所有的任务对象
    private List<DynamicObject> getTask(List<Long> socialTaskIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");

        // Tasks come back ordered by number descending; that order carries into socialTaskMap.
        DynamicObject[] taskDys = helper.query("id,mulsinsurstd,mulsinsurstdcfg,number", new QFilter("id", "in", socialTaskIds).toArray(), "number desc");

        // No match yields an immutable empty list.
        if (taskDys == null || taskDys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(taskDys);
    }

    //建立任务到对应参保标准LIST的映射
    private Map<Long, List<Long>> getStandardGroupByTask(List<DynamicObject> taskDys) {
        // Insertion order keeps the task order from the query.
        Map<Long, List<Long>> standardGroupByTask = new LinkedHashMap<>(taskDys.size());
        for (DynamicObject taskDy : taskDys) {
            DynamicObjectCollection standardDysInTask = taskDy.getDynamicObjectCollection("mulsinsurstd");

            //存放任务对应标准的容器

            List<Long> insuranceStandardIds = standardDysInTask.stream().map(baseData -> baseData.getLong("fbasedataid.id")).collect(Collectors.toList());
            standardGroupByTask.put(taskDy.getLong("id"), insuranceStandardIds);
        }
        return standardGroupByTask;
    }


    /**
     * 释放任务的锁
     * 若存在释放失败的大于零,则整体失败
     *
     * @return isRelease
     */
    public boolean releaseSocialTaskMutexLock() {
        // A release is tried for every task even after a failure, since the call runs before the
        // flag is combined; once false the result stays false.
        boolean isRelease = true;
        for (Long taskId : socialTaskIds) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), SocialOperationEnum.OP_EXPORTDETAIL.getOperationKey());
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    /**
     * Closes the workbook when the export is not stored; an IOException is logged, not thrown.
     */
    public void closeTask() {
        if (workbookInfo != null && workbookInfo.getWorkbook() != null) {
            try {
                workbookInfo.getWorkbook().close();
            } catch (IOException exception) {
                logger.error("SocialDetailDownLoadTask#closeTask error:", exception);
            }
        }
    }

    // 构建按照显示方案的列集合
    private List<ColumnEntity> getDisplaySchColumnList(Map<String, Object> displaySchInfoMap, Map<String, ColumnEntity> columnEntityGroupByListFieldKey, Map.Entry<Long, List<InsuredStandard>> entry) {
        // Builds a task's columns from its display scheme, starting with the "fseq" column. Field
        // types "3" and "4" name insurance items (type "1") and sum items (type "2"), matched by
        // name plus type; any other type is a record field, copied from the list column or built
        // fresh. The select list, ordering and item id sets are cached in taskDisplaySchInfoMap
        // for queryData.
        List<InsuredStandard> itemList = entry.getValue();
        Map<String, Object> taskSchInfoMap = new HashMap<>(16);
        Long taskId = entry.getKey();
        List<ColumnEntity> columnEntityList = new ArrayList<>(10);
        List<String> selectPropList = new ArrayList<>(10);
        columnEntityList.add(columnEntityGroupByListFieldKey.get("fseq"));
        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) displaySchInfoMap.get("schInfoDataList");
        // Items with the same name and type keep the first one.
        Map<String, InsuredStandard> itemMap = itemList.stream().collect(Collectors.toMap(obj -> obj.getInsuredItemName() + "@;@" + obj.getType(), obj -> obj, (k1, k2) -> k1));
        ColumnEntity tempEntity = null;
        Set<Long> sumItemIdSet = new HashSet<>(16);
        Set<Long> insuranceItemIdSet = new HashSet<>(16);
        String fieldType = null;
        String showName = null;
        InsuredStandard temItem = null;
        for (Map<String, String> tempMap : schInfoDataList) {
            fieldType = tempMap.get("fieldtype");
            showName = tempMap.get("showname");
            // Example: fieldtype "4" with fieldname "X" looks up "X@;@2"; an item missing from the
            // task's list is skipped.
            if ("3".equals(fieldType) || "4".equals(fieldType)) {
                String type = fieldType.equals("4") ? "2" : "1";
                //map中key为name+"@;@"+type
                temItem = itemMap.get(tempMap.get("fieldname") + "@;@" + type);
                if (temItem == null) {
                    continue;
                }
                tempEntity = ExportDetailHelper.convertDynamicItemToColumnEntity(temItem);
                if (SITStringUtils.isNotEmpty(showName)) {
                    tempEntity.setListFieldName(showName);
                }
                columnEntityList.add(tempEntity);
                if ("2".equals(type)) {
                    sumItemIdSet.add(temItem.getInsuredItemId());
                } else {
                    insuranceItemIdSet.add(temItem.getInsuredItemId());
                }
            } else {
                tempEntity = columnEntityGroupByListFieldKey.get(tempMap.get("field"));
                // The field is queried even when no list column exists for it.
                selectPropList.add(tempMap.get("field"));
                if (tempEntity != null) {
                    // Cloned so a scheme display name does not rename the shared list column.
                    ColumnEntity copyEntity = tempEntity.clone();
                    if (SITStringUtils.isNotEmpty(showName)) {
                        copyEntity.setListFieldName(showName);
                    }
                    columnEntityList.add(copyEntity);
                } else {
                    columnEntityList.add(buildEntity(tempMap));
                }
            }
        }

        // Example: fields "a" and "b" give "a,b,", which queryData joins with its fixed fields.
        String fields = String.join(",", selectPropList) + ",";
        taskSchInfoMap.put("selectProperties", fields);
        taskSchInfoMap.put("orderBy", displaySchInfoMap.get("orderBy"));
        taskSchInfoMap.put("sumItemIdSet", sumItemIdSet);
        taskSchInfoMap.put("insuranceItemIdSet", insuranceItemIdSet);
        taskDisplaySchInfoMap.put(taskId, taskSchInfoMap);
        return columnEntityList;
    }


    /**
     * Builds a column for a scheme field with no list column: named by the scheme display name, or
     * the field name if that is empty; the two insured file date fields are dates shown as
     * "yyyy-MM-dd", any other field is text.
     */
    private ColumnEntity buildEntity(Map<String, String> tempMap) {
        ColumnEntity columnEntity = new ColumnEntity();

        String field = tempMap.get("field");
        columnEntity.setListFieldKey(field);
        if (SITStringUtils.isNotEmpty(tempMap.get("showname"))) {
            columnEntity.setListFieldName(tempMap.get("showname"));
        } else {
            columnEntity.setListFieldName(tempMap.get("fieldname"));
        }
        if ("sinsurfilev.bsed".equals(field) || "sinsurfilev.bsled".equals(field)) {
            columnEntity.setDataType(SitDataTypeEnum.DATE.getDataType());
            columnEntity.setDisplayFormatString("yyyy-MM-dd");
        } else {
            columnEntity.setDataType(SitDataTypeEnum.TEXT.getDataType());
        }
        return columnEntity;
    }


}
