package kd.sit.hcsi.business.file.attach;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

/**
 * 档案附表帮助类
 */

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    /**
     * 校验参数
     * @param params 原始数据
     * @param results 结果集
     * @param sinSurFileMap 档案集合
     * @param employeeDateMap 档案编号对应的人员用工开始日期
     * @param sinSurStdMap 参保标准
     * @param validSinSurFiles 满足条件的档案
     * @param validSinSurStdIds 满足条件的参保标准
     * @param sinSurStdSinSurFileMap 参保标准的档案
     * @param welfareTypeInsuranceTypeAttrMap 福利类别参保类型属性map
     * @param welfarePayerSinSurStd 福利核算要素
     * @param welfareTypeMap 福利类别集合
     */
    private static void saveValidateParams(List<Map<String, Object>> params,
                                     List<Map<Object, Object>> results,
                                     Map<Object, DynamicObject> sinSurFileMap,
                                     Map<String, Date> employeeDateMap,
                                     Map<Object, DynamicObject> sinSurStdMap,
                                     List<DynamicObject> validSinSurFiles,
                                     List<DynamicObject> validSinSurStdIds,
                                     Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap,
                                     Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                     Map<Long, List<DynamicObject>> welfarePayerSinSurStd,
                                     Map<Object, DynamicObject> welfareTypeMap) {
        Set<Long> groupByFileMap = new HashSet<>(params.size());
        // Params are walked from last to first; for the same archive only the first param reached,
        // which is the last one in the list, is accepted, and later duplicates stop at the group
        // check near the end of the loop.
        paramLoop:
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            // Params already marked as failed by an earlier step are skipped and get no second
            // error entry.
            if (!(Boolean) param.get("success")) {
                continue;
            }
            // The flag is cleared before validation so every early exit leaves the param marked as
            // failed; it is set back to TRUE only after all checks pass and the archive is
            // grouped.
            param.put("success", Boolean.FALSE);
            Map<Object, Object> result = new HashMap<>(16);
            Object uniqueCode = param.get("uniqueCode");
            Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
            Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
            DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
            // A missing entry means the archive was not loaded into the map, which this check
            // reports as the archive not being in the staged state.
            if (sinSurFile == null) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不为暂存状态",
                        "SinSurFileBaseHelper_38", "sit-hcsi-business"), 238);
                results.add(result);
                continue;
            }
            Date bsed = (Date) sinSurFileStd.get("bsed");
            // The effective date may not be later than the upper bound date returned by
            // generateBsledDate.
            if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("生效日期超出限制2999-12-31",
                        "SinSurFileBaseHelper_20", "sit-hcsi-business"), 220);
                results.add(result);
                continue;
            }
            Date employeeDate = employeeDateMap.get(sinSurFile.getString("number"));
            // A null employment start date counts as failed, so an archive with no known start
            // date can never pass this check.
            if (employeeDate == null || bsed.compareTo(employeeDate) < 0) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("填入的生效日期不能早于档案人员用工开始日期",
                        "SinSurFileBaseHelper_1", "sit-hcsi-business"), 201);
                results.add(result);
                continue;
            }
            Long sinSurStdId = (Long) sinSurFileStd.get("sinSurStdId");
            DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
            if (sinSurStd == null) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("未查询到参保标准",
                        "SinSurFileBaseHelper_2", "sit-hcsi-business"), 202);
                results.add(result);
                continue;
            }
            // The standard must be one of those linked to the archive's welfare payer for a
            // version whose range covers the effective date.
            if (!validateSinSurStd(sinSurFileStd, sinSurFile, welfarePayerSinSurStd)) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("此生效日期对应的参保标准与参保单位关联参保标准中的不一致",
                        "SinSurFileBaseHelper_17", "sit-hcsi-business"), 217);
                results.add(result);
                continue;
            }
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            // Collects the insurance types configured on the standard; each submitted base row
            // must use one of them.
            Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
            for (DynamicObject dynamicObject : stdentryentity) {
                sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
            List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>) param.get("sinSurFileBases");
            Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBases.size());
            for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
                // The id is parsed through its string form, so it may arrive as a Long, an Integer
                // or a numeric string; a null or non-numeric value throws NumberFormatException.
                Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
                if (!sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("不能传递参保标准中不存在的险种",
                            "SinSurFileBaseHelper_36", "sit-hcsi-business"), 236);
                    results.add(result);
                    // Any failing base row rejects the whole param; continue paramLoop leaves the
                    // remaining rows unchecked.
                    continue paramLoop;
                }
                // Set.add returns false for an id already seen, which catches the same insurance
                // type submitted twice in one param.
                if (!welfareTypeIds.add(welfareTypeId)) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种不能重复",
                            "SinSurFileBaseHelper_3", "sit-hcsi-business"), 203);
                    results.add(result);
                    continue paramLoop;
                }
                DynamicObject welfareTypeDynamicObject = welfareTypeMap.get(welfareTypeId);
                if (welfareTypeDynamicObject == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("未查询到险种",
                            "SinSurFileBaseHelper_19", "sit-hcsi-business"), 219);
                    results.add(result);
                    continue paramLoop;
                }
                Date sinSurFileBaseBsed = (Date) sinSurFileBase.get("bsed");
                // Date.equals compares to the millisecond, so a base date with a different time of
                // day fails even on the same calendar day.
                if (!bsed.equals(sinSurFileBaseBsed)) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种的生效日期要与档案关联参保标准的生效日期相同",
                            "SinSurFileBaseHelper_4", "sit-hcsi-business"), 204);
                    results.add(result);
                    continue paramLoop;
                }
                String description = (String) sinSurFileBase.get("description");
                // The limit applies to the trimmed length, so leading and trailing spaces do not
                // count toward the 100 characters.
                if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                    setErrorInfo(result, uniqueCode,
                            ResManager.loadKDString("备注字段超出长度(100)限制", "SinSurFileBaseHelper_5", "sit-hcsi-business"),
                            205);
                    results.add(result);
                    continue paramLoop;
                }
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                List<Map<String, Object>> inSurAnceProps = validateInSurAnceProp(results, result, uniqueCode,
                        sinSurFileBase, insuranceTypeAttr);
                // A null return means validateInSurAnceProp has already added the error to
                // results.
                if (inSurAnceProps == null) {
                    continue paramLoop;
                }
                // Mandatory property values are checked only for rows marked as insured; a null
                // "insured" value throws on unboxing.
                if ((Boolean) sinSurFileBase.get("insured")) {
                    // 返回 true 表示必录险种属性校验未通过
                    if (validateMustInputInSurAnceProp(results, result, uniqueCode, insuranceTypeAttr, inSurAnceProps,
                            welfareTypeDynamicObject)) {
                        continue paramLoop;
                    }
                }
            }
            // Reached only after every base row passes; a second valid param for an already
            // accepted archive is dropped silently, with its success flag left FALSE and no error
            // entry added.
            if (!groupByFileMap.add(sinSurFileId)) {
                continue;
            }
            validSinSurFiles.add(sinSurFile);
            validSinSurStdIds.add(sinSurStd);
            // Groups accepted archives by standard id so later steps can handle each standard's
            // archives together.
            List<DynamicObject> sinSurStdSinSurFiles =
                    sinSurStdSinSurFileMap.computeIfAbsent(sinSurStdId, k -> new ArrayList<>(10));
            sinSurStdSinSurFiles.add(sinSurFile);
            param.put("success", Boolean.TRUE);
        }
    }

    /**
     * Returns the submitted property list, or null after recording error 240 when a property that
     * is enabled for this insurance type is absent.
     */
    private static List<Map<String, Object>> validateInSurAnceProp(List<Map<Object, Object>> results,
            Map<Object, Object> result, Object uniqueCode, Map<String, Object> sinSurFileBase,
            Map<Long, Boolean> insuranceTypeAttr) {
        List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBase.get("insuranceItem");
        for (Map.Entry<String, Long> entrySet : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            Long insurancePropId = entrySet.getValue();
            // Every key in FILED_INSURANCE_TYPE_ATTR_MAP must be present in insuranceTypeAttr; a
            // missing key or a null map throws NullPointerException here.
            if (insuranceTypeAttr.get(insurancePropId)) {
                boolean flag = false;
                for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
                    if (insurancePropId.equals(Long.valueOf(String.valueOf(inSurAnceProp.get("insurancePropId"))))) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种属性未传递完整",
                            "SinSurFileBaseHelper_40", "sit-hcsi-business"), 240);
                    results.add(result);
                    return null;
                }
            }
        }
        return inSurAnceProps;
    }

    /**
     * 执行事务
     * @param params 批量数据
     * @param results 结果集合
     * @param saveSinSurFileStds 档案基础信息
     * @param saveSinSurBases 档案附表
     */

    private static void excuteTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results,
            Collection<DynamicObject> saveSinSurFileStds, Collection<DynamicObject> saveSinSurBases) {
        TXHandle txHandle = TX.required();
        try {
            // Per-record failures from the archive-standard save become error entries, but they do
            // not throw, so the base save and commit still run.
            OperationResult operationResult = SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurFileStds, null);
            dealOperationResult(params, results, operationResult);
            SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurBases, null);
            txHandle.commit();
        } catch (Exception exception) {
            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();
            // The success flags are not reset here, so callers that read them after a rollback
            // still see TRUE.
            for (Map<String, Object> param : params) {
                if ((Boolean) param.get("success")) {
                    Map<Object, Object> result = new HashMap<>(16);
                    Object uniqueCode = param.get("uniqueCode");
                    setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                    results.add(result);
                }
            }
        } finally {
            txHandle.close();
        }
    }

    /**
     * Deletes every base row linked to the listed archive-standard ids; a null or empty list does
     * nothing.
     */
    private static void deleteSinSurFileStds(List<Long> deleteSinSurFileStds) {
        if (deleteSinSurFileStds == null || deleteSinSurFileStds.size() <= 0) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter sinSurBaseIdFilter = new QFilter("sinsurfilestd", "in", deleteSinSurFileStds);
        hrBaseServiceHelper.deleteByFilter(new QFilter[] {sinSurBaseIdFilter });
    }

    /**
     * For each archive, deletes only the base rows whose insurance type is listed for it.
     */
    private static void deleteSinSurFileBases(Map<Long, List<Long>> deleteSinSurFileBases) {
        if (deleteSinSurFileBases == null || deleteSinSurFileBases.size() <= 0) {
            return;
        }
        for (Map.Entry<Long, List<Long>> entrySet : deleteSinSurFileBases.entrySet()) {
            Long sinSurFileId = entrySet.getKey();
            List<Long> welfareTypeIds = entrySet.getValue();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
            QFilter sinSurFileIdFilter = new QFilter("sinsurfile", "=", sinSurFileId);
            QFilter welfareTypeIdsFilter = new QFilter("welfaretype", "in", welfareTypeIds);
            hrBaseServiceHelper.deleteByFilter(new QFilter[] {sinSurFileIdFilter, welfareTypeIdsFilter });
        }
    }

    /**
     * Maps each save error back to its param through PkValue; params whose success flag is already
     * FALSE are skipped so they get no second error entry.
     */
    private static void dealOperationResult(List<Map<String, Object>> params, List<Map<Object, Object>> results,
            OperationResult operationResult) {
        Map<Long, Map<String, Object>> paramsMap = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            paramsMap.put((Long) param.get("PkValue"), param);
        }
        if (operationResult != null && !operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                // An error whose pk matches no param gives null here, and the next line throws
                // NullPointerException.
                Map<String, Object> param = paramsMap.get(iOperateInfo.getPkValue());
                if (!(Boolean) param.get("success")) {
                    continue;
                }
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                setErrorInfo(result, uniqueCode, iOperateInfo.getMessage(), 500);
                results.add(result);
            }
        }
    }

    /**
     * 校验参保标准是否在参保单位关联的参保标准中
     * @param sinSurFileStd 档案关联参保标准参数
     * @param sinSurFile 档案
     * @param welfarePayerSinSurStd 福利核算要素的参保标准
     * @return 校验结果
     */
    private static boolean validateSinSurStd(Map<String, Object> sinSurFileStd, DynamicObject sinSurFile,
            Map<Long, List<DynamicObject>> welfarePayerSinSurStd) {
        Date bsed = (Date) sinSurFileStd.get("bsed");
        long welfarePayerId = sinSurFile.getLong("welfarepayer.id");
        Long sinSurStdId = (Long) sinSurFileStd.get("sinSurStdId");
        // The welfare payer must have linked standard versions, otherwise validation fails.
        List<DynamicObject> coandDimRefVersions = welfarePayerSinSurStd.get(welfarePayerId);
        if (coandDimRefVersions == null) {
            return false;
        }
        for (DynamicObject coandDimRefVersion : coandDimRefVersions) {
            // Both bounds are inclusive; the first version whose range covers the date decides the
            // result, and later overlapping versions are not checked.
            if (bsed.compareTo(coandDimRefVersion.getDate("bsed")) >= 0
                    && bsed.compareTo(coandDimRefVersion.getDate("bsled")) <= 0) {
                DynamicObjectCollection mulSinSurStds = coandDimRefVersion.getDynamicObjectCollection("mulsinsurstd");
                List<Long> sinSurStdIds = new ArrayList<>(mulSinSurStds.size());
                for (DynamicObject mulSinSurStd : mulSinSurStds) {
                    sinSurStdIds.add(mulSinSurStd.getLong("fbasedataid.id"));
                }
                return sinSurStdIds.contains(sinSurStdId);
            }
        }
        return false;
    }

    /**
     * Builds the updated archive standard and its base rows for one param, adding them to the save
     * lists only when every step succeeds.
     */
    private static void dealUpdateData(List<DynamicObject> saveSinSurFileStds, List<DynamicObject> saveSinSurBases,
            Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, Map<String, Object> param,
            List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap,
            Map<Object, DynamicObject> sinSurStdMap, Map<Object, DynamicObject> welfareTypeMap,
            Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
            Map<Long, List<DynamicObject>> employeeVersions, Map<Long, List<DynamicObject>> sinSurStdVersions,
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
            Map<Long, Map<Long, DynamicObject>> insuranceItemMap, Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds) {
        Map<String, Object> sinSurFileStdParam = (Map<String, Object>) param.get("sinSurFileStd");
        Date bsed = (Date) sinSurFileStdParam.get("bsed");
        Long sinSurFileId = (Long) sinSurFileStdParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        String sinSurFileNumber = sinSurFile.getString("number");
        Long sinSurStdId = (Long) sinSurFileStdParam.get("sinSurStdId");
        DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        // The TRUE entry holds the archive's current standard records; without it there is nothing
        // to update.
        if (sinSurFileStdMap == null || sinSurFileStdMap.get(Boolean.TRUE) == null) {
            LOGGER.error(String.format("档案编码%s：更新时数据丢失", sinSurFileNumber));
            Map<Object, Object> result = new HashMap<>(16);
            Object uniqueCode = param.get("uniqueCode");
            setErrorInfo(result, uniqueCode, MessageFormat
                    .format(ResManager.loadKDString("档案编号{0}：更新时数据丢失", "SinSurFileBaseHelper_14", "sit-hcsi-business"), sinSurFileNumber),
                    214);
            results.add(result);
            return;
        }

        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFile, welfareTypeMap, param, bsledDate, personIndexSinSurBases, results);
        // A non-empty number means an insurance type is already insured under another archive; the
        // check has recorded the error, so this param stops here.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        List<DynamicObject> sinSurFileStds = sinSurFileStdMap.get(Boolean.TRUE);
        DynamicObject sinSurFileStd = sinSurFileStds.get(0);
        DynamicObject sinSurPersonVersion =
                querySinSurPersonVersion(bsed, Long.valueOf(sinSurFile.getLong("employee.id")), employeeVersions);
        DynamicObject sinSurStdVersion = querySinSurStdVersion(sinSurStd, bsed, sinSurStdVersions);
        List<DynamicObject> sinSurBases =  createSinSurBases(param, results, sinSurFile, sinSurStd, welfareTypeMap, sinSurFileStd.getLong("id"), sinSurPersonVersion, sinSurStdVersion, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        // A null or empty list means base creation failed or produced nothing, and the param is
        // left unsaved.
        if (sinSurBases == null || sinSurBases.size() == 0) {
            return;
        }
        // Dates are compared at day precision, so a time-of-day difference alone does not count as
        // a change.
        if (!HRDateTimeUtils.format(bsed, "yyyy-MM-dd")
                .equals(HRDateTimeUtils.format(sinSurFileStd.getDate("bsed"), "yyyy-MM-dd"))
                || sinSurFileStd.getLong("sinsurstd.id") != sinSurStdId.longValue()) {
            //修改生效日期或参保标准时，直接覆盖
            createDefaultSinSurBases(saveSinSurBases, param, insuranceItemMap, bsed, sinSurFile, sinSurStd, sinSurFileStd.getLong("id"));
        } else {
            // With the same date and standard, the existing base rows are updated in place instead
            // of being rebuilt.
            updateDBSinSurBases(saveSinSurBases, allSinSurFileBases, param, sinSurFileNumber, sinSurStd);
        }
        // PkValue lets dealOperationResult map save errors back to this param.
        param.put("PkValue", sinSurFileStd.getLong("id"));
        sinSurFileStd.set("bsed", bsed);
        sinSurFileStd.set("sinsurstd", sinSurStd);
        setUpdateBaseFiled(sinSurFileStd);
        // A true return means applying the extension params failed and an error was recorded, so
        // nothing for this param is added to the save lists.
        if (setSinSurFileStdExtparams(sinSurFileStd, (Map<String, Object>) sinSurFileStdParam.get("sinSurFileStdExtparams"),
                param, results)) {
            return;
        }
        param.put("success", Boolean.TRUE);
        saveSinSurBases.addAll(sinSurBases);
        saveSinSurFileStds.add(sinSurFileStd);
    }

}
