package kd.sit.hcsi.business.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {
    /**
     * 对参保标准中存在、但参数中未传递的险种，按生效日期反算参保基础信息
     *
     * @param sinSurFileBaseParams        参保基础信息参数
     * @param bsed                        生效日期
     * @param sinSurFileBaseMap           查询到的该档案参保基础信息版本数据
     * @param sinSurFileStdBsled          参保标准版本失效日期
     * @param DBSinSurFileStdVersion      查询到的档案参保关联参保标准版本数据
     * @param sinSurBaseEntIds            参保基础信息分录标识
     * @param index                       id取数下标
     * @param welfareTypeMap              福利类型集合
     * @param hisChangeSinSurBases        生效日期后反算参保基础信息
     */
    private static void afterBsedUpdateReduceSinSurBase(List<Map<String, Object>> sinSurFileBaseParams, Date bsed, Map<Boolean, List<DynamicObject>> sinSurFileBaseMap, Date sinSurFileStdBsled, DynamicObject DBSinSurFileStdVersion, long[] sinSurBaseEntIds, int index, Map<Object, DynamicObject> welfareTypeMap, List<DynamicObject> hisChangeSinSurBases) {
        // 处理反算参保基础信息
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(Boolean.FALSE);
        // 找到生效日期时，对应的参保标准中数据
        DynamicObject DBSinSurStd = DBSinSurFileStdVersion.getDynamicObject("sinsurstd");
        // The map is keyed by the welfare type id, so each welfare type of the standard is handled
        // once.
        DynamicObjectCollection stdentryentity = DBSinSurStd.getDynamicObjectCollection("stdentryentity");
        Map<Long, DynamicObject> welfareTypeIds = new HashMap<>(16);
        for (DynamicObject dynamicObject : stdentryentity) {
            long welfareTypeId = dynamicObject.getLong("insurtype.id");
            welfareTypeIds.put(welfareTypeId, dynamicObject);
        }
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        for (Map.Entry<Long, DynamicObject> welfareTypeEntry : welfareTypeIds.entrySet()) {
            Long welfareTypeId = welfareTypeEntry.getKey();
            boolean flag = true;
            // 排除参数中已经存在的福利类型
            for (Map<String, Object> sinSurFileBaseParam : sinSurFileBaseParams) {
                DynamicObject welfareType = welfareTypeMap.get(HRJSONUtils.getLongValOfCustomParam(sinSurFileBaseParam.get("welfareTypeId")));
                if (welfareType != null && welfareTypeId.longValue() == welfareType.getLong("id")) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                // 找到生效日期对应的历史参保基础信息版本
                DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed, sinSurFileBases, welfareTypeId);
                // Without a historical base version at bsed, nothing is generated for this welfare
                // type.
                if (DBSinSurBaseVersion != null) {
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
                    // The business object id of the historical version is kept, so the copy
                    // continues the same record as a new version.
                    copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
                    // The copy is detached from any standard and marked as not insured. Its range
                    // runs from bsed to the end date of the standard version. This records that
                    // the standard used in this period does not contain the welfare type.
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("bsed", bsed);
                    copySinSurBase.set("bsled", sinSurFileStdBsled);
                    copySinSurBase.set("welfaretype", SinSurFileStdServiceHelper.getWelfareType(welfareTypeId));
                    copySinSurBase.set("insured", Boolean.FALSE);
                    copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。", "SinSurFileBaseHelper_16", "sit-hcsi-business", new Object[0]));// 该时间段内档案使用的参保标准不存在此险种。
                    DynamicObjectCollection dynamicObjectCollection = copySinSurBase.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        // The amounts are cleared. Each entry row receives the next pre-allocated
                        // entry id, taken in order starting at index.
                        dynamicObject.set("numvalue", null);
                        dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    // The creation fields are set before the copy is added to the result list.
                    setCreateBaseFiled(copySinSurBase);
                    hisChangeSinSurBases.add(copySinSurBase);
                }
            }
        }
    }

    /**
     * 找到反算后参保标准的止期
     *
     * @param bsed              反算的开始时间
     * @param DBDynamicObject   找到原有的参保基础信息版本信息
     * @param sinSurStd         反算的参保标准
     * @return                  返算的参保标准的止期
     */
    private static Date getBsled(Date bsed, DynamicObject DBDynamicObject, DynamicObject sinSurStd) {
        Date bsled;
        boolean flag = false;
        // When the recalculation starts before the existing version, the result depends on which
        // standard that version uses. If it uses the same standard, the existing end date is kept.
        // If it uses a different standard, the range is closed on the day before the existing
        // version starts. For example, an existing version starting on the 10th gives an end date
        // of the 9th.
        if (bsed.before(DBDynamicObject.getDate("bsed"))) {
            flag = true;
        }
        if (flag) {
            if (sinSurStd.getLong("id") == DBDynamicObject.getLong("sinsurstd.id")) {
                bsled = DBDynamicObject.getDate("bsled");
            } else {
                bsled = SITDateTimeUtils.addDay(DBDynamicObject.getDate("bsed"), -1L);
            }
        } else {
            // When the recalculation starts on or after the existing version's start, the existing
            // end date is kept.
            bsled = DBDynamicObject.getDate("bsled");
        }
        return bsled;
    }

    /**
     * 更改后是否需要影响历史参保标准
     *
     * @param bsed                历史生效日期
     * @param sinSurFileStdMap    参保标准版本数据
     * @param sinSurStd           参保标准
     * @return                    是否生成历史参保基础信息版本参数
     */
    private static boolean isChanged(Date bsed, Map<Boolean, List<DynamicObject>> sinSurFileStdMap, DynamicObject sinSurStd) {
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);
        // The function returns false when some historical version covers bsed and already uses the
        // same standard. Both ends of the range count as covered. In every other case, including
        // an empty history, it returns true.
        for (DynamicObject sinSurFileStdVersion : sinSurFileStdVersions) {
            if (bsed.compareTo(sinSurFileStdVersion.getDate("bsed")) >= 0 && bsed.compareTo(sinSurFileStdVersion.getDate("bsled")) <= 0) {
                if (sinSurFileStdVersion.getLong("sinsurstd.id") == sinSurStd.getLong("id")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验输入参数
     *
     * @param params                               参保基础信息集合参数
     * @param results                              校验结果集合
     * @param sinSurFileMap                        查询到的社保档案信息
     * @param employeeDateMap                      档案中取出的人员用工开始日期
     * @param sinSurStdMap                         查询到的参保标准信息
     * @param validSinSurFiles                     校验成功的档案信息
     * @param validSinSurStdIds                    校验成功的参保标准信息
     * @param sinSurStdSinSurFileMap               参保标准对应的档案信息
     * @param welfareTypeInsuranceTypeAttrMap      福利类型下险种相关属性
     * @param welfarePayerSinSurStd                每个参保地可以关联的参保标准
     * @param welfareTypeMap                       福利类型集合
     */
    private static void validateParams(List<Map<String, Object>> params, List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap, Map<String, Date> employeeDateMap, Map<Object, DynamicObject> sinSurStdMap, List<DynamicObject> validSinSurFiles, List<DynamicObject> validSinSurStdIds, Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, Map<Long, List<DynamicObject>> welfarePayerSinSurStd, Map<Object, DynamicObject> welfareTypeMap) {
        Set<Long> groupByFileMap = new HashSet<>(params.size());
        paramLoop:
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            // Only entries still marked successful by earlier steps are checked. The flag is
            // cleared first so that every early exit below leaves the entry failed, and it is set
            // back to true only at the very end.
            if ((Boolean) param.get("success")) {
                param.put("success", Boolean.FALSE);
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
                Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                if (sinSurFile == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不存在或不为已审核状态", "SinSurFileBaseHelper_37", "sit-hcsi-business", new Object[0]), 237);// 档案不存在或不为已审核状态
                    results.add(result);
                } else {
                    Date bsed = (Date) sinSurFileStd.get("bsed");
                    // The effective date may not be later than the maximum end date that
                    // generateBsledDate returns.
                    if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                        setErrorInfo(result, uniqueCode, ResManager.loadKDString("生效日期超出限制2999-12-31", "SinSurFileBaseHelper_20", "sit-hcsi-business", new Object[0]), 220);// 生效日期超出限制2999-12-31
                        results.add(result);
                        continue;
                    }
                    Date employeeDate = employeeDateMap.get(sinSurFile.getString("number"));
                    // A missing employment start date is rejected in the same way as a date
                    // earlier than that start date.
                    if (employeeDate == null || bsed.compareTo(employeeDate) < 0) {
                        setErrorInfo(result, uniqueCode, ResManager.loadKDString("填入的生效日期不能早于档案人员用工开始日期", "SinSurFileBaseHelper_1", "sit-hcsi-business", new Object[0]), 201);// 填入的生效日期不能早于档案人员用工开始日期
                        results.add(result);
                        continue;
                    }
                    Long sinSurStdId = (Long) sinSurFileStd.get("sinSurStdId");
                    DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
                    if (sinSurStd == null) {
                        setErrorInfo(result, uniqueCode, ResManager.loadKDString("未查询到参保标准", "SinSurFileBaseHelper_2", "sit-hcsi-business", new Object[0]), 202);// 未查询到参保标准
                        results.add(result);
                    } else if (!validateSinSurStd(sinSurFileStd, sinSurFile, welfarePayerSinSurStd)) {
                        setErrorInfo(result, uniqueCode, ResManager.loadKDString("此生效日期对应的参保标准与参保单位关联参保标准中的不一致", "SinSurFileBaseHelper_17", "sit-hcsi-business", new Object[0]), 217);// 此生效日期对应的参保标准与参保单位关联参保标准中的不一致
                        results.add(result);
                    } else {
                        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
                        Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
                        for (DynamicObject dynamicObject : stdentryentity) {
                            sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
                        }

                        List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>) param.get("sinSurFileBases");
                        Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBases.size());
                        for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
                            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
                            // add returns true only when the id was not already in the standard's
                            // set. That means the welfare type does not belong to this standard.
                            // When the id is already present, the set stays unchanged, so the size
                            // comparison later on still holds.
                            if (sinSurStdWelfareTypeIds.add(welfareTypeId)) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("不能传递参保标准中不存在的险种", "SinSurFileBaseHelper_36", "sit-hcsi-business", new Object[0]), 203);// 不能传递参保标准中不存在的险种
                                results.add(result);
                                continue paramLoop;
                            }
                            // Each welfare type may appear only once per entry. welfareTypeIds
                            // collects the ids passed for this entry.
                            if (!welfareTypeIds.add(welfareTypeId)) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种不能重复", "SinSurFileBaseHelper_3", "sit-hcsi-business", new Object[0]), 203);// 险种不能重复
                                results.add(result);
                                continue paramLoop;
                            }
                            DynamicObject welfareTypeDynamicObject = welfareTypeMap.get(welfareTypeId);
                            if (welfareTypeDynamicObject == null) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("未查询到险种", "SinSurFileBaseHelper_19", "sit-hcsi-business", new Object[0]), 219);// 未查询到险种
                                results.add(result);
                                continue paramLoop;
                            }
                            Date sinSurFileBaseBsed = (Date) sinSurFileBase.get("bsed");
                            // Every welfare type must carry exactly the same effective date as the
                            // archive-standard link. Date.equals compares to the millisecond, so a
                            // time-of-day part makes the dates differ.
                            if (!bsed.equals(sinSurFileBaseBsed)) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种的生效日期要与档案关联参保标准的生效日期相同", "SinSurFileBaseHelper_4", "sit-hcsi-business", new Object[0]), 204);// 险种的生效日期要与档案关联参保标准的生效日期相同
                                results.add(result);
                                continue paramLoop;
                            }
                            String description = (String) sinSurFileBase.get("description");
                            // The length is counted after trimming, so leading and trailing blanks
                            // do not count toward the 100-character limit.
                            if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("备注字段超出长度(100)限制", "SinSurFileBaseHelper_5", "sit-hcsi-business", new Object[0]), 205);// 备注字段超出长度(100)限制
                                results.add(result);
                                continue paramLoop;
                            }
                            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                            // A null return means validateInSurAnceProp has already recorded the
                            // error for this entry.
                            List<Map<String, Object>> inSurAnceProps = validateInSurAnceProp(results, result, uniqueCode, sinSurFileBase, insuranceTypeAttr);
                            if (inSurAnceProps == null) {
                                continue paramLoop;
                            }
                            // 参保判断
                            if ((Boolean) sinSurFileBase.get("insured")) {
                                if (validateMustInputInSurAnceProp(results, result, uniqueCode, insuranceTypeAttr, inSurAnceProps, welfareTypeDynamicObject)) {
                                    continue paramLoop;
                                }
                            }
                        }
                        // Together with the check below, this requires that the passed welfare
                        // types equal the standard's welfare types exactly, with nothing missing
                        // and nothing extra.
                        if (sinSurStdWelfareTypeIds.size() != welfareTypeIds.size()) {
                            setErrorInfo(result, uniqueCode, ResManager.loadKDString("与参保标准中的险种不一致", "SinSurFileBaseHelper_6", "sit-hcsi-business", new Object[0]), 206);// 与参保标准中的险种不一致
                            results.add(result);
                            continue;
                        }
                        Set<Long> resSet = new HashSet<>(sinSurStdWelfareTypeIds.size());
                        resSet.addAll(welfareTypeIds);
                        resSet.retainAll(sinSurStdWelfareTypeIds);
                        if (resSet.size() != welfareTypeIds.size() || resSet.size() != sinSurStdWelfareTypeIds.size()) {
                            setErrorInfo(result, uniqueCode, ResManager.loadKDString("与参保标准中的险种不一致", "SinSurFileBaseHelper_6", "sit-hcsi-business", new Object[0]), 206);// 与参保标准中的险种不一致
                            results.add(result);
                            continue;
                        }
                        // 同一档案只能出现一次
                        if (!groupByFileMap.add(sinSurFileId)) {
                            setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不能重复", "SinSurFileBaseHelper_41", "sit-hcsi-business", new Object[0]), 241);// 档案不能重复
                            results.add(result);
                            continue;
                        }
                        validSinSurFiles.add(sinSurFile);
                        validSinSurStdIds.add(sinSurStd);
                        // Valid archives are grouped by standard id so that they can later be
                        // processed per standard.
                        List<DynamicObject> sinSurStdSinSurFiles = sinSurStdSinSurFileMap.computeIfAbsent(sinSurStdId, k -> new ArrayList<>(10));
                        sinSurStdSinSurFiles.add(sinSurFile);
                        param.put("success", Boolean.TRUE);
                    }
                }
            }
        }
    }

    /**
     * 是否必填校验
     *
     * @param results                    结果集
     * @param result                     错误结果
     * @param uniqueCode                 唯一标识
     * @param insuranceTypeAttr          福利险种属性
     * @param inSurAnceProps             参保信息险种信息
     * @param welfareTypeDynamicObject   福利类型
     * @return                           是否存在必填项未填写
     */
    private static boolean validateMustInputInSurAnceProp(List<Map<Object, Object>> results, Map<Object, Object> result, Object uniqueCode, Map<Long, Boolean> insuranceTypeAttr, List<Map<String, Object>> inSurAnceProps, DynamicObject welfareTypeDynamicObject) {
        for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
            Long insuranceTypeId = Long.valueOf(String.valueOf(inSurAnceProp.get("insurancePropId")));
            // The property is required when its attribute flag is true, and it is missing when the
            // passed value is null. Only the first missing required property is reported.
            if (insuranceTypeAttr.get(insuranceTypeId) && inSurAnceProp.get("insurancePropValue") == null) {
                String insuranceTypeName;
                // Property id 1010 is labelled as the personal contribution base. Every other
                // required property is labelled as the company contribution base.
                if (insuranceTypeId.longValue() == 1010L) {
                    insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseHelper_9", "sit-hcsi-business", new Object[0]);// 个人缴费基数
                } else {
                    insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseHelper_10", "sit-hcsi-business", new Object[0]);// 单位缴费基数
                }
                setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("{0}参保时，{1}为必填。", "SinSurFileBaseHelper_13", "sit-hcsi-business", new Object[0]), welfareTypeDynamicObject.getString("name"), insuranceTypeName), 213);// {0}参保时，{1}为必填。
                results.add(result);
                return true;
            }
        }
        return false;
    }
}
