/*
 * Validates imported social-insurance adjustment rows for a calculation task and saves the
 * accepted changes. The import framework calls validate, which keeps the row logger and runs
 * savaAdjustData. That method loads rounding rules and the task's stored per-person item values,
 * and finds which calculation persons the current user may access. It then sends each row through
 * checkAndCollectData, which resolves the person, checks the memo and item cells, and copies only
 * rows that pass completely into a shared table of changes. Finally, that table is saved together
 * with the stored values. Row errors are written through the ImportLog kept in the logger field,
 * so validate must set it before any check runs.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.model.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * 社保调整数据导入校验器
 */
public class SInsurAdjustDataValidator extends AbstractValidateHandler {
    private static final Log log = LogFactory.getLog(SInsurAdjustDataValidator.class);
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Set by validate; every row error is written through it, so it is null until validate runs.
     */
    private ImportLog logger;
    private Collection<Long> insurStdVIds;
    private Long taskId;
    private Map<String, InsuranceItemVo> itemInfoMap;

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Registers this handler with the AFTER validator order of the import framework.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog logger) {
        // The logger must be stored before the checks start, because loggerErrInfo reads it
        // through getLogger().
        this.logger = logger;
        savaAdjustData(billDataList);
    }

    public SInsurAdjustDataValidator(Map<String, Object> extParamMap) {
        // Each parameter falls back to an empty collection when missing, except taskId, which
        // stays null when the key is absent; the casts are unchecked, so wrongly typed values fail
        // only when used.
        this.insurStdVIds = (List<Long>) extParamMap.getOrDefault("insuredStandardVIds", Collections.emptyList());
        //导入模板展示的 参保项目起作用的参保项目信息
        this.itemInfoMap = (Map<String, InsuranceItemVo>) extParamMap.getOrDefault("itemInfoMap", Collections.emptyMap());
        this.taskId = (Long) extParamMap.get("taskId");
    }

    public void savaAdjustData(List<ImportBillData> billDataList) {
        // 初始化参保标准中 参保项目 舍入规则信息
        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable = InsuranceStandardService
                .getInsuranceStandardBy(this.insurStdVIds, null);

        // 所有社保档案（文件）号, 需要保证此值不会为空
        Set<String> sInsurFileNumberSet = billDataList.stream().map(SInsurAdjustDataValidator::getSInsurFileNumber)
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());

        //这个表格存放本次报盘明细表中计算结果有关的数据信息
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable = HashBasedTable
                .create(billDataList.size(), 16);

        //这个表格存放从EXCEL里导入的调整明细数据，存放的是最终需要更新的数据
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoInExcelBasedTable = HashBasedTable
                .create(billDataList.size(), 16);

        // 需要保证 此map的 key值不会为 null, 不需要保证其 value 值不会为空
        Map<String, Long> sInsurFileNumberAndCalPersonIdMap = new HashMap<>(billDataList.size());

        //从数据库中获取核算人员信息
        AdjustDataService.getCalPersonInfo(this.getTaskId(),
                sInsurFileNumberSet,
                calPersonIdAndDetailInfoInDbBasedTable,
                sInsurFileNumberAndCalPersonIdMap,
                stdIdAndInsurItemIdAndRoundTypeInStdTable);

        // 根据当前用户权限与导入进来的 人员 得到当前用户有权限的人员
        List<QFilter> authorizedCalPersonQFilters = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson", "47150e89000000ac");
        log.info("SInsurAdjustDataValidator.savaAdjustData: authorizedCalPersonQFilters info is \"{}\"",
                CollectionUtils.isEmpty(authorizedCalPersonQFilters) ? null :
                        authorizedCalPersonQFilters.get(0).toString());

        // Stays empty when no permission filter is returned or the query is interrupted, and then
        // every row that resolves to a person fails the permission check.
        Set<Long> authorizedCalPersonSet = new HashSet<>(0);
        if ((authorizedCalPersonQFilters != null) && authorizedCalPersonQFilters.size() > 0) {
            // Only persons already found for this task are queried, and only the first returned
            // filter is applied to them.
            List<Long> calPersonIds = calPersonIdAndDetailInfoInDbBasedTable.rowKeySet()
                    .stream()
                    .map(x -> (Long) x)
                    .collect(Collectors.toList());
            try {
                DynamicObject[] calPersonDys = SITMultithreadedQueryHelper.getInstance()
                        .getData("hcsi_calperson",
                                "id",
                                calPersonIds,
                                authorizedCalPersonQFilters.get(0),
                                "id desc");
                authorizedCalPersonSet = Arrays.stream(calPersonDys)
                        .map(calPersonDy -> calPersonDy.getLong("id"))
                        .collect(Collectors.toSet());
            } catch (InterruptedException ex) {
                log.error("SInsurAdjustDataValidator.savaAdjustData: ", ex);
            }
        }

        // Rows are checked one at a time, and each passing row adds to the shared Excel table, so
        // a later row for the same person overwrites the same cells.
        for (ImportBillData billData : billDataList) {
            checkAndCollectData(billData, authorizedCalPersonSet,
                    calPersonIdAndDetailInfoInDbBasedTable, sInsurFileNumberAndCalPersonIdMap,
                    calPersonIdAndDetailInfoInExcelBasedTable);
        }

        log.info("SInsurAdjustDataValidator.savaAdjustData: begin to save data.");
        // The saved table holds only cells that passed validation and differ from the stored value
        // or replace an empty one; the database table is passed alongside it.
        AdjustDataService.saveAdjustData(getTaskId(), calPersonIdAndDetailInfoInExcelBasedTable,
                calPersonIdAndDetailInfoInDbBasedTable);
    }

    private void checkAndCollectData(ImportBillData billData, Set<Long> authorizedCalPersonSet,
                                     Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable,
                                     Map<String, Long> sInsurFileNumberAndCalPersonIdMap,
                                     Table<Object, String, Object> calPersonIdAndDetailInfoInExcelBasedTable) {
        Pair<Long, String> calPersonIdAndRefFileNumber = checkFileAndGetCalPersonIdAndRefFileNumber(
                billData, authorizedCalPersonSet, calPersonIdAndDetailInfoInDbBasedTable,
                sInsurFileNumberAndCalPersonIdMap);

        // A null pair means the row was rejected, or it had no file number, so nothing from it is
        // collected.
        if (calPersonIdAndRefFileNumber == null) {
            log.info("SInsurAdjustDataValidator.checkAndCollectData, get error getEntityData: {}",
                    JSONObject.toJSONString(getEntityData(billData)));
            return;
        }

        // Once set, item values are still parsed so that every bad item name is collected, but no
        // further values are staged.
        boolean isInvalid = false;
        // 在进行一遍数据判断后，会将符合要求的数据临时存放在以下这个表中，如果直至结束，
        // 都没有发现错误数据则将tmpCalPersonIdAndDetailInfoBasedTable的数据置入
        // calPersonIdAndDetailInfoInExcelBasedTable
        Table<Object, String, Object> tmpCalPersonIdAndDetailInfoBasedTable = HashBasedTable.create();

        //检查Memo字段填写了没有，以及是否超长
        JSONObject jsonData = getEntityData(billData);
        String memo = jsonData.getString("memo");
        boolean currLineEmpty = true;
        if (!StringUtils.isEmpty(memo)) {
            memo = memo.trim();
            // Memos are trimmed before the 200-character limit is checked, so surrounding spaces
            // do not count; an over-long memo is logged but not staged.
            if (memo.length() > 200) {
                loggerErrInfo(billData, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_MEMO_OUT_OF_RANGE
                        .getErrInfo(200));
            } else if (memo.length() > 0) {
                tmpCalPersonIdAndDetailInfoBasedTable.put(calPersonIdAndRefFileNumber.getKey(), "memo", memo);
                currLineEmpty = false;
            }
        }
        // True when no usable memo was staged for this row; it decides whether an empty item set
        // counts as an error.
        boolean isMemoInvalid = currLineEmpty;

        //从数据库明细表里查出的储存有该个人计算项目对应金额的结果的map
        Map<String, Object> itemInfo = calPersonIdAndDetailInfoInDbBasedTable.rowMap()
                .getOrDefault(calPersonIdAndRefFileNumber.getKey(), Collections.emptyMap());
        //检查并返回可以被更改的参保项目
        Map<String, InsuranceItemVo> lastValidItems = checkAndGetValidItems(billData, itemInfo, isMemoInvalid);
        // With no editable items, a row that has a valid memo still saves just the memo, and
        // otherwise checkAndGetValidItems has already logged the reason.
        if (lastValidItems.isEmpty()) {
            // 没有可更改的参保项目时，仅在填写了有效备注时保存备注
            if (!isMemoInvalid) {
                calPersonIdAndDetailInfoInExcelBasedTable
                        .putAll(tmpCalPersonIdAndDetailInfoBasedTable);
            }
            log.info("SInsurAdjustDataValidator.checkAndCollectData, lastValidItems: {}",
                    JSONObject.toJSONString(getEntityData(billData)));
            return;
        }

        // LinkedHashMap keeps error kinds in first-seen order, so the messages follow the order in
        // which the problems were found.
        Map<HCSIErrInfoEnum, StringJoiner> errFieldMap = new LinkedHashMap<>(16);
        for (InsuranceItemVo insuranceItemVo : lastValidItems.values()) {
            String itemIdStr = String.valueOf(insuranceItemVo.getId());
            String currItemVal = jsonData.getString(insuranceItemVo.getNumber());
            //因为只有储存的calpersonDy的key才不为null，可以用这个来判断能不能更改
            Object preVal = itemInfo.get(itemIdStr);
            // A blank cell, or an item with no stored value for this person, is skipped without
            // counting as filled in.
            if (StringUtils.isEmpty(currItemVal) || preVal == null) {
                continue;
            }
            // For example, "12.5" passes, while "abc" or "1e3" records this item's name under the
            // not-numerical error.
            boolean isTmplInvalid = isInvalidNumerical(currItemVal, insuranceItemVo.getName(), errFieldMap);
            if (isTmplInvalid) {
                isInvalid = true;
                continue;
            }
            currLineEmpty = false;
            BigDecimal insurItemVal = new BigDecimal(currItemVal);
            //当没有发现数字有问题的时候，会判断导入数字与原先存在的数值是否一致
            if (!isInvalid) {
                BigDecimal bigDecimalValue;
                // The stored "<id>roundtype" from the insured standard takes priority; otherwise
                // the item's own scale and rounding mode apply, so 3.456 with scale 2 and HALF_UP
                // becomes 3.46.
                Object roundTypeVal = itemInfo.get(itemIdStr + "roundtype");
                if (roundTypeVal != null) { //按参保标准中的舍入规则处理
                    bigDecimalValue = TruncationEnum.getBigDecimalValue(insurItemVal, String.valueOf(roundTypeVal));
                } else {
                    bigDecimalValue = insurItemVal.setScale(insuranceItemVo.getScale(),
                            insuranceItemVo.getRound());
                }
                // 原值为空或与导入值不同时才记录
                String isNull = itemIdStr + "isnull";
                boolean preValIsNull = Boolean.TRUE.equals(itemInfo.get(isNull));
                // compareTo ignores scale, so an imported 1.50 against a stored 1.5 is not
                // recorded; a value flagged as empty in storage is always recorded.
                if (preValIsNull || bigDecimalValue.compareTo((BigDecimal) preVal) != 0) {
                    tmpCalPersonIdAndDetailInfoBasedTable.put(calPersonIdAndRefFileNumber.getKey(), itemIdStr, bigDecimalValue);
                }
            }
        }
        // Any invalid item discards the whole row, including its memo; a row with no memo and no
        // filled item gets the empty-value error instead.
        if (isInvalid || currLineEmpty) {
            //如果出现了任何一个错误，则这一行的数据都不被储存
            tmpCalPersonIdAndDetailInfoBasedTable.clear();
            if (isInvalid) {
                // One message is logged per error kind, listing all affected item names joined by
                // the separator from recordErrField.
                for (Map.Entry<HCSIErrInfoEnum, StringJoiner> subEntry : errFieldMap.entrySet()) {
                    loggerErrInfo(billData, subEntry.getKey().getErrInfo(subEntry.getValue().toString()));
                }
            } else {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY.getErrInfo());
            }
            log.info("SInsurAdjustDataValidator.checkAndCollectData, isInvalid or currLineEmpty: {}",
                    JSONObject.toJSONString(getEntityData(billData)));
        } else {
            //如果没有出现状况，则将金额更新至被更改过数值的伪map
            calPersonIdAndDetailInfoInExcelBasedTable.putAll(tmpCalPersonIdAndDetailInfoBasedTable);
        }
    }

    private Pair<Long, String> checkFileAndGetCalPersonIdAndRefFileNumber(
            ImportBillData billData,
            Set<Long> authorizedCalPersonSet,
            Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable,
            Map<String, Long> sInsurFileNumberAndCalPersonIdMap) {

        // Row checks run in a fixed order (file known in the task, stored detail data present,
        // then permission), and only the first failure is logged.
        Optional<String> sInsurFileNumberOp = getSInsurFileNumber(billData);
        Long calPersonId = null;
        String sInsurFileNumber = null;
        if (sInsurFileNumberOp.isPresent()) {
            sInsurFileNumber = sInsurFileNumberOp.get();
            calPersonId = sInsurFileNumberAndCalPersonIdMap.get(sInsurFileNumber);

            // 如果导入的社保档案号不在当前任务中，则报错
            if (calPersonId == null) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_FILE_ERROR.getErrInfo());
                return null;
            }

            // 如果导入的社保档案号对应的人员没有明细数据，则报错
            if (!calPersonIdAndDetailInfoInDbBasedTable.containsRow(calPersonId)) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ITEM_DATA_SRC_ERROR.getErrInfo());
                return null;
            }

            //当前数据行权限中，没有权限访问社保档案中的员工
            if (!authorizedCalPersonSet.contains(calPersonId)) {
                loggerErrInfo(billData, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_WITHOUT_PERMISSION.getErrInfo());
                return null;
            }
        }

        // Reached without logging only when the file-number cell was absent, because each failure
        // above already returned after logging.
        if (calPersonId == null || sInsurFileNumber == null) {
            return null;
        }

        return new Pair<>(calPersonId, sInsurFileNumber);
    }

    private Map<String, InsuranceItemVo> checkAndGetValidItems(ImportBillData billData,
                                                               Map<String, Object> itemInfo,
                                                               boolean isMemoInvalid) {

        // Copies the configured items, then re-keys them by item id string; on a duplicate id the
        // first item is kept.
        Map<String, InsuranceItemVo> validItems = new HashMap<>(getItemInfoMap());
        Map<String, InsuranceItemVo> lastValidItems = validItems.values().stream()
                .collect(Collectors.toMap(
                        itemVo -> String.valueOf(itemVo.getId()),
                        itemVo -> itemVo,
                        (oldVal, newVal) -> oldVal));

        //若之前该人没有该参保项目，则后续不应该允许修改
        lastValidItems.keySet().retainAll(itemInfo.keySet());
        if (lastValidItems.isEmpty()) {
            // Missing items are reported only when the row has no valid memo, because a memo-only
            // row is still allowed.
            if (isMemoInvalid) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_INVALID.getErrInfo());
            }
            return Collections.emptyMap();
        }

        JSONObject jsonData = getEntityData(billData);
        // Drops items whose number is not a key in the row JSON, that is, items not present as
        // import columns.
        lastValidItems.entrySet().removeIf(entry
                -> entry == null || entry.getValue() == null ||
                !jsonData.containsKey(entry.getValue().getNumber()));
        if (lastValidItems.isEmpty()) {
            //如果声明了项目可以被更改但Excel数据行中没有取到对应参保项目的值，则报错
            if (isMemoInvalid) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY.getErrInfo());
            }
            return Collections.emptyMap();
        }

        return lastValidItems;
    }


    public boolean isInvalidNumerical(String insurItemVal, String itemName,
                                      Map<HCSIErrInfoEnum, StringJoiner> errFieldMap) {
        // The pattern accepts an optional leading minus, digits, and an optional fraction, so
        // "+5", ".5" and "5." are rejected.
        if (insurItemVal == null || !NUMBER_PATTERN.matcher(insurItemVal).matches()) {
            recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_IS_NOT_NUMERICAL, itemName);
            return true;
        }

        // The integer part keeps any minus sign, so "-1234567890123" has 14 characters and is out
        // of range, while 13 plain digits pass; the fraction may have at most 10 digits.
        final String[] split = insurItemVal.split("\\.");
        if (split[0].length() > 13) {
            recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE, itemName);
            return true;
        }
        if (split.length == 2 && split[1].length() > 10) {
            recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE, itemName);
            return true;
        }
        return false;
    }

    private void loggerErrInfo(ImportBillData billData, String errInfo) {
        // Errors are attached to the row's sheet name and start and end index, so each appears
        // against its source rows.
        this.getLogger().writeRowLog(billData.getSheetName(),
                billData.getStartIndex(), billData.getEndIndex(),
                errInfo);
    }

    private void recordErrField(Map<HCSIErrInfoEnum, StringJoiner> errFieldMap, HCSIErrInfoEnum hcsiErrInfoEnum,
                                String itemName) {
        // Creates one joiner per error kind on first use, so repeated failures of the same kind
        // become a single message listing all affected item names.
        errFieldMap.computeIfAbsent(hcsiErrInfoEnum,
                        key -> new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo()))
                .add(itemName);
    }

    public ImportLog getLogger() {
        return logger;
    }

    public Collection<Long> getInsurStdVIds() {
        return insurStdVIds;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Map<String, InsuranceItemVo> getItemInfoMap() {
        return itemInfoMap;
    }

    public JSONObject getEntityData(ImportBillData billData) {
        // Returns a new empty JSONObject when the row has no data or no "hcsi_calperson" object,
        // so callers can read fields without null checks.
        if (billData == null || billData.getData() == null || billData.getData().getJSONObject("hcsi_calperson") == null) {
            return new JSONObject();
        }
        return billData.getData().getJSONObject("hcsi_calperson");
    }


    /**
     * Reads "filenumberdb" from the "hcsi_calperson" object; an empty Optional results when any
     * step in the chain is null.
     */
    public static Optional<String> getSInsurFileNumber(ImportBillData billData) {
        return Optional
                .ofNullable(billData)
                .map(ImportBillData::getData)
                .map(data -> data.getJSONObject("hcsi_calperson"))
                .map(json -> json.getString("filenumberdb"));
    }

}
