package kd.sit.hcsi.business.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    /**
     * Returns the person insurance-relationship version for an employee at a given effective date,
     * memoized per employee and date in sinSurPersonBsedVersionMap so each (employee, bsed) pair
     * hits the service helper at most once per batch.
     */
    private static DynamicObject querySinSurPersonVersion(Date bsed, Long employeeId, Long placeOfWelfareId, Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap) {
        Map<Date, DynamicObject> sinSurPersonBsedVersions = sinSurPersonBsedVersionMap.get(employeeId);
        if (sinSurPersonBsedVersions == null) {
            // A missing employee gets a fresh inner map; it is written back below, so the cache
            // fills even on the first lookup.
            sinSurPersonBsedVersions = new HashMap<>(16);
        }
        DynamicObject sinSurPersonVersion = sinSurPersonBsedVersions.get(bsed);
        if (sinSurPersonVersion == null) {
            sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(bsed, employeeId, placeOfWelfareId);
            // A null result is also stored, but because the lookup tests for null, a cached null
            // is queried again on the next call for the same date.
            sinSurPersonBsedVersions.put(bsed, sinSurPersonVersion);
        }
        // Put back unconditionally so a newly created inner map becomes reachable; for an existing
        // map this is a no-op replacement.
        sinSurPersonBsedVersionMap.put(employeeId, sinSurPersonBsedVersions);
        return sinSurPersonVersion;
    }

    /**
     * Finds the version of one insurance standard whose [bsed, bsled] range contains the given
     * date, with both ends inclusive; returns null when the standard has no versions or none
     * covers the date.
     */
    private static DynamicObject querySinSurStdVersion(Date bsed, Map<Long, List<DynamicObject>> sinSurStdVersions, Long sinSurStdId) {
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStdId);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurStdBsed = dynamicObject.getDate("bsed");
                Date sinSurStdBsled = dynamicObject.getDate("bsled");
                // The first matching version in list order wins, so overlapping ranges resolve to
                // whichever version was loaded first. A version with a null bsed or bsled would
                // fail here.
                if (sinSurStdBsed.compareTo(bsed) <= 0 && sinSurStdBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * Validates each supplemental-entry parameter and collects the files and welfare types that
     * pass into validSinSurFiles and validWelfareTypeIds (same order, one entry each). Every
     * failure appends exactly one result and leaves success false; only a fully passing entry is
     * flipped back to true at the end.
     */
    private static void validateParams(List<Map<String, Object>> params, List<Map<Object, Object>> results, Map<Object, DynamicObject> welfareTypeMap, Map<Object, DynamicObject> sinSurFileMap, Map<String, Date> employeeDateMap, List<DynamicObject> validSinSurFiles, List<Long> validWelfareTypeIds, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap) {
        // Entries already marked unsuccessful are skipped entirely and produce no result here.
        for (Map<String, Object> param : params) {
            //不是生成正常默认变更的情况，需要校验补录数据
            if ((boolean) param.get("success")) {
                //只要出现异常，则置为false
                param.put("success", Boolean.FALSE);
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
                Long sinSurFileId = (Long) sinSurFileBase.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                if (sinSurFile == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("未匹配到档案，可能的原因是：档案不存在或档案非已审核状态", "SinSurFileBaseHelper_18", "sit-hcsi-business", new Object[0]), 218);
                    results.add(result);
                    continue;
                }
                // The welfare type id may arrive as a Long, Integer or String, so it is normalized
                // through its string form; a non-numeric value throws NumberFormatException.
                Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
                DynamicObject welfareTypeDynamicObject = welfareTypeMap.get(welfareTypeId);
                if (welfareTypeDynamicObject == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("未查询到险种", "SinSurFileBaseHelper_19", "sit-hcsi-business", new Object[0]), 219);
                    results.add(result);
                    continue;
                }
                Date bsed = (Date) sinSurFileBase.get("bsed");
                //生效日期不能晚于2999-12-31
                if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("生效日期超出限制2999-12-31", "SinSurFileBaseHelper_20", "sit-hcsi-business", new Object[0]), 220);
                    results.add(result);
                    continue;
                }
                Date employeeDate = employeeDateMap.get(sinSurFile.getString("number"));
                // A file whose number has no employment start date is rejected with the same
                // message as a date that is too early.
                if (employeeDate == null || bsed.compareTo(employeeDate) < 0) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("填入的生效日期不能早于档案人员用工开始日期", "SinSurFileBaseHelper_1", "sit-hcsi-business", new Object[0]), 201);
                    results.add(result);
                    continue;
                }
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                List<Map<String, Object>> inSurAnceProps = validateInSurAnceProp(results, result, uniqueCode, sinSurFileBase, insuranceTypeAttr);
                // validateInSurAnceProp returns null after it has already recorded its own error
                // result, so the loop only needs to skip.
                if (inSurAnceProps == null) {
                    continue;
                }
                boolean insured = (boolean) sinSurFileBase.get("insured");
                //校验必填的险种险种+险项
                if (insured) {
                    // Required insurance items are only enforced when the person is insured; for
                    // uninsured entries any subset of items passes.
                    if (validateMustInputInSurAnceProp(results, result, uniqueCode, insuranceTypeAttr, inSurAnceProps, welfareTypeDynamicObject)) {
                        continue;
                    }
                }
                // 校验备注长度
                String description = (String) sinSurFileBase.get("description");
                // The length is measured after trimming, so surrounding whitespace does not count
                // toward the 100-character limit; empty or null descriptions skip the check.
                if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("备注字段超出长度(100)限制", "SinSurFileBaseHelper_5", "sit-hcsi-business", new Object[0]), 205);
                    results.add(result);
                    continue;
                }
                //参数校验正常
                validSinSurFiles.add(sinSurFile);
                validWelfareTypeIds.add(welfareTypeId);
                param.put("success", Boolean.TRUE);
            }
        }
    }

    /**
     * Builds a new file-standard version starting at bsed from the existing version active on that
     * date, plus matching base records, for a file that already has history. Output is only
     * appended to the three save lists when every step succeeds, so a failed entry leaves them
     * untouched.
     */
    private static void dealChangeData(List<DynamicObject> hisChangeSinSurFileStds, List<DynamicObject> hisChangeSinSurBases, List<DynamicObject> saveAndAuditSinSurBases, Map<String, Object> param, List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap, Map<Object, DynamicObject> sinSurStdMap, Map<Object, DynamicObject> welfareTypeMap, Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, Map<Long, List<DynamicObject>> employeeVersions, Map<Long, List<DynamicObject>> sinSurStdVersions, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, Map<Long, Map<Long, DynamicObject>> insuranceItemMap, Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds, Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases) {
        Map<Object, Object> result = new HashMap<>(16);
        Object uniqueCode = param.get("uniqueCode");
        Map<String, Object> sinSurFileStdParam = (Map<String, Object>) param.get("sinSurFileStd");
        Date bsed = (Date) sinSurFileStdParam.get("bsed");
        Long sinSurFileId = (Long) sinSurFileStdParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        Long sinSurStdId = (Long) sinSurFileStdParam.get("sinSurStdId");
        DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
        String sinSurFileNumber = sinSurFile.getString("number");

        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileNumber);
        // The FALSE key holds the lists this change is built from; if either map or list is
        // missing, the change cannot be derived and is reported as lost data (code 214).
        if (sinSurFileStdMap == null || sinSurFileBaseMap == null || sinSurFileStdMap.get(Boolean.FALSE) == null || sinSurFileBaseMap.get(Boolean.FALSE) == null) {
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失", "SinSurFileBaseHelper_14", "sit-hcsi-business", new Object[0]), sinSurFileNumber), 214);
            results.add(result);
            return;
        }
        boolean isChanged = isChanged(bsed, sinSurFileStdMap, sinSurStd);
        if (!isChanged) {
            // The message takes the standard name from the first version in the list, which
            // assumes that list is non-empty, as guaranteed by the check above.
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：该档案在{1}已存在引用参保标准{2}的版本。", "SinSurFileBaseHelper_15", "sit-hcsi-business", new Object[0]), sinSurFileNumber, HRDateTimeUtils.format(bsed, "yyyy-MM-dd"), sinSurFileStdMap.get(false).get(0).get("sinsurstd.name")), 215);
            results.add(result);
            return;
        }
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(false);
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(false);
        //生效日期处于指定生效日期的人员参保关系
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, (Long) sinSurFile.getLong("employee.id"), employeeVersions);
        //生效日期处于指定生效日期的参保标准
        DynamicObject sinSurStdVersion = querySinSurStdVersion(sinSurStd, bsed, sinSurStdVersions);
        // Looked up only after the person and standard versions, but its null check comes first
        // among the write steps, so no ids are generated for an entry without a source version.
        DynamicObject DBSinSurFileStdVersion = SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStdVersions);
        if (DBSinSurFileStdVersion == null) {
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失", "SinSurFileBaseHelper_14", "sit-hcsi-business", new Object[0]), sinSurFileNumber), 214);
            results.add(result);
            return;
        }

        //拼接增量记录
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        Date sinSurFileStdBsled = getBsled(bsed, DBSinSurFileStdVersion, sinSurStd);
        // A non-empty return means the welfare type is already insured under another file for the
        // overlapping range; that helper has already added its own result.
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFile, welfareTypeMap, param, sinSurFileStdBsled, personIndexSinSurBases, results);
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        //获取源参保标准d版本拷贝一份，ID变更，bsed，生效为bse，bsled = sinSurFileStdBsled
        DynamicObject sinSurFileStdDynamicObject = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper, DBSinSurFileStdVersion);

        // The copied object gets a fresh id so the source version is kept as history rather than
        // overwritten.
        sinSurFileStdDynamicObject.set("id", DB.genLongId("t_hcsi_sinsurfilestd"));
        sinSurFileStdDynamicObject.set("bsled", sinSurFileStdBsled);
        sinSurFileStdDynamicObject.set("bsed", bsed);
        sinSurFileStdDynamicObject.set("sinsurstd", sinSurStd);

        // 校验填充参保标准扩展维扩展属性校验
        if (setSinSurFileStdExtparams(sinSurFileStdDynamicObject, (Map<String, Object>) sinSurFileStdParam.get("sinSurFileStdExtparams"), param, results)) {
            return;
        }
        //回填主键值
        param.put("PkValue", sinSurFileStdDynamicObject.getLong("id"));
        List<DynamicObject> saveAndAuditSinSurBasesTemp = new ArrayList<>(10);
        // Default records are collected in a temporary list and merged only on success, so a
        // partial build never reaches saveAndAuditSinSurBases.
        List<DynamicObject> changeSinSurBases = createChangeSinSurBases(param, results, sinSurFile, sinSurStd, bsed, sinSurPersonVersion, sinSurStdVersion, sinSurFileBases, sinSurFileStdDynamicObject, saveAndAuditSinSurBasesTemp, DBSinSurFileStdVersion, welfareTypeMap, sinSurFileBaseMap, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        if (changeSinSurBases == null || changeSinSurBases.size() == 0) {
            return;
        }
        //修改整体状态为true，需要保存
        param.put("success", Boolean.TRUE);
        //补录审批通过数据
        saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesTemp);
        //添加新版本档案参保标准D，需要保存
        hisChangeSinSurFileStds.add(sinSurFileStdDynamicObject);
        //新版本等额替换d档案参保信息，需要保存
        hisChangeSinSurBases.addAll(changeSinSurBases);
    }

    /**
     * Creates the first file-standard version for a file, open-ended from bsed to the far-future
     * bsled date, together with its base records.
     */
    private static void dealCreateNewData(List<DynamicObject> saveSinSurFileStds, List<DynamicObject> saveSinSurBases, Map<String, Object> param, List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap, Map<Object, DynamicObject> sinSurStdMap, Map<Object, DynamicObject> welfareTypeMap, Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, Map<Long, List<DynamicObject>> employeeVersions, Map<Long, List<DynamicObject>> sinSurStdVersions, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        Map<String, Object> sinSurFileStdParam = (Map<String, Object>) param.get("sinSurFileStd");
        Date bsed = (Date) sinSurFileStdParam.get("bsed");
        Long sinSurFileId = (Long) sinSurFileStdParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        Long sinSurStdId = (Long) sinSurFileStdParam.get("sinSurStdId");
        DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);

        // 拼接增量记录
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFile, welfareTypeMap, param, bsledDate, personIndexSinSurBases, results);
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        DynamicObject sinSurFileStdDynamicObject = sinSurFileStdServiceHelper.generateEmptyDynamicObject();
        //获取id
        long sinSurFileStdId = DB.genLongId("t_hcsi_sinsurfilestd");
        param.put("PkValue", sinSurFileStdId);
        sinSurFileStdDynamicObject.set("id", sinSurFileStdId);
        sinSurFileStdDynamicObject.set("bsed", bsed);
        sinSurFileStdDynamicObject.set("bsled", bsledDate);
        sinSurFileStdDynamicObject.set("sinsurfile", sinSurFile);
        sinSurFileStdDynamicObject.set("sinsurstd", sinSurStd);
        //基础信息录入
        setCreateBaseFiled(sinSurFileStdDynamicObject);
        //扩展维度校验
        if (setSinSurFileStdExtparams(sinSurFileStdDynamicObject, (Map<String, Object>) sinSurFileStdParam.get("sinSurFileStdExtparams"), param, results)) {
            return;
        }
        //生效日期处于指定生效日期的人员参保关系
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, (Long) sinSurFile.getLong("employee.id"), employeeVersions);
        //生效日期处于指定生效日期的参保标准
        DynamicObject sinSurStdVersion = querySinSurStdVersion(sinSurStd, bsed, sinSurStdVersions);
        List<DynamicObject> sinSurBases = createSinSurBases(param, results, sinSurFile, sinSurStd, welfareTypeMap, sinSurFileStdId, sinSurPersonVersion, sinSurStdVersion, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        if (sinSurBases == null || sinSurBases.size() == 0) {
            return;
        }
        // Default base records are added straight to saveSinSurBases, ahead of the validated
        // records below.
        createDefaultSinSurBases(saveSinSurBases, param, insuranceItemMap, bsed, sinSurFile, sinSurStd, sinSurFileStdId);
        //修改整体状态为true
        param.put("success", Boolean.TRUE);
        //数据合法，需要保存
        saveSinSurBases.addAll(sinSurBases);
        saveSinSurFileStds.add(sinSurFileStdDynamicObject);
    }

    /**
     * Copies extension values onto the file-standard object by property name; keys that match no
     * property are silently ignored. Returns true when an exception occurred and an error result
     * with code 500 was recorded.
     */
    private static boolean setSinSurFileStdExtparams(DynamicObject sinSurFileStdDynamicObject, Map<String, Object> extparams, Map<String, Object> param, List<Map<Object, Object>> results) {
        if (extparams != null) {
            Object uniqueCode = param.get("uniqueCode");
            Map<Object, Object> result = new HashMap<>(16);
            try {
                DataEntityPropertyCollection properties = sinSurFileStdDynamicObject.getDataEntityType().getProperties();
                for (Map.Entry<String, Object> extParamEntry : extparams.entrySet()) {
                    for (IDataEntityProperty property : properties) {
                        if (property.getName().equals(extParamEntry.getKey())) {
                            // A base-data property needs a DynamicObject, so a stub of the
                            // referenced entity is built carrying only the id given in the
                            // parameter.
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                                //创建空的基础资料对象，只填入ID
                                DynamicObject extDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                                extDynamicObject.set("id", extParamEntry.getValue());
                                sinSurFileStdDynamicObject.set(extParamEntry.getKey(), extDynamicObject);
                            } else {
                                sinSurFileStdDynamicObject.set(extParamEntry.getKey(), extParamEntry.getValue());
                            }
                        }
                    }
                }

            } catch (Exception exception) {
                setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                results.add(result);
                return true;
            }
        }
        return false;
    }

}
