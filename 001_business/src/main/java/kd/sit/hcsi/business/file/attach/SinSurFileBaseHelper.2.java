package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 社保档案相关接口帮助类
 */
public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

    /**
     * 社保档案社保标准变更
     *
     * @param params 调整详情
     * @return 执行结果
     */
    public static Map<String, Object> hisChangeSinSurFileStds(List<Map<String, Object>> params) {

        // region 参数校验-必填及重复校验
        List<Map<Object, Object>> results = new ArrayList<>(params.size());
        Set<Object> sinSurFileIds = new HashSet<>(params.size());
        // Walks the input backwards, so when the same sinSurFileId appears more than once, the
        // last occurrence is accepted and earlier ones are reported as duplicates.
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            // Every entry starts as failed; the "success" flag is the only thing later stages read
            // to decide whether to keep processing it.
            param.put("success", Boolean.FALSE);
            Map<Object, Object> result = new HashMap<>(16);
            // 唯一标识
            Object uniqueCode = param.get("uniqueCode");
            Object sinSurFileId = param.get("sinSurFileId");
            if (sinSurFileId == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写社保档案ID字段", "SinSurFileBaseHelper_28", "sit-hcsi-business"),
                        228);
                results.add(result);
            } else if (!sinSurFileIds.add(sinSurFileId)) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("档案不能重复", "SinSurFileBaseHelper_41", "sit-hcsi-business"),
                        241);
                results.add(result);
            } else {
                param.put("success", Boolean.TRUE);
            }
        }
        // endregion

        // region 批量查询数据
        // 社保档案
        QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
        // Only enabled, audited (status "C") files are loaded; any id filtered out here shows up
        // later as "file not matched".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sinSurFileStatusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = fileHelper.query("id,personindexid,number,welfarepayer,employee",
                new QFilter[]{sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter});
        // toMap throws on duplicate keys; the ids are deduplicated above and queried by primary
        // key, so each id maps to one record.
        Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles).collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));
        // 档案编号对应的社保标准
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFileMap.values());
        // endregion

        // region 业务校验
        for (Map<String, Object> param : params) {
            // Only entries that passed the required-field checks are re-validated; each is reset
            // to failed and set back to success only if both the file and its standards are found.
            if ((Boolean) param.get("success")) {
                param.put("success", Boolean.FALSE);
                Object uniqueCode = param.get("uniqueCode");
                Map<Object, Object> result = new HashMap<>(16);
                Object sinSurFileId = param.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                if (sinSurFile == null) {
                    setErrorInfo(result, uniqueCode,
                            ResManager.loadKDString("未匹配到档案，可能的原因是：档案不存在或档案非已审核状态", "SinSurFileBaseHelper_18", "sit-hcsi-business"),
                            218);
                    results.add(result);
                    continue;
                }
                // Standards are keyed by file number, not id, so the lookup goes through the
                // loaded file record.
                Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                if (sinSurStds == null) {
                    setErrorInfo(result, uniqueCode,
                            ResManager.loadKDString("当前档案不存在社保基数设置无法变更", "SinSurFileBaseHelper_26", "sit-hcsi-business"),
                            226);
                    results.add(result);
                    continue;
                }
                param.put("success", Boolean.TRUE);
            }
        }
        // endregion

        // region 组装有效数据
        int size = 0;
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                size++;
            }
        }
        List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(10);
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        // One id is reserved per entry still marked success after business checks; entries that
        // fail inside the try below leave their reserved id unused, and index only advances on
        // entries that got this far without error.
        long[] sinSurFileStdIds = DB.genLongIds("t_hcsi_sinsurfilestd", size);
        int index = 0;
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                Object uniqueCode = param.get("uniqueCode");
                Map<Object, Object> result = new HashMap<>(16);
                Object sinSurFileId = param.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                // Assumes the TRUE bucket exists and is non-empty for every file that has
                // standards; the current standard is taken as its first element.
                List<DynamicObject> dynamicObjects = sinSurStds.get(Boolean.TRUE);
                DynamicObject currentSinSurFileStd = dynamicObjects.get(0);
                DynamicObject sinSurFileStdDynamicObject = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper,
                        currentSinSurFileStd);
                // The new version keeps the current standard's effective date; a "bsed" key in the
                // input is skipped in the copy loop below and so has no effect here.
                sinSurFileStdDynamicObject.set("bsed", currentSinSurFileStd.getDate("bsed"));
                try {
                    // 将入参中的其余字段赋值到新版本上
                    for (Map.Entry<String, Object> entrySet : param.entrySet()) {
                        String key = entrySet.getKey();
                        // Control keys and the fields handled separately are excluded; every other
                        // input key is matched by name against the entity's properties, and keys
                        // with no matching property are silently ignored.
                        if (!HRStringUtils.equals(key, "bsed") && !HRStringUtils.equals(key, "sinsurstd")
                                && !HRStringUtils.equals(key, "success") && !HRStringUtils.equals(key, "sinSurFileId")
                                && !HRStringUtils.equals(key, "uniqueCode")) {
                            DataEntityPropertyCollection properties = sinSurFileStdDynamicObject.getDataEntityType().getProperties();
                            for (IDataEntityProperty property : properties) {
                                if (property.getName().equals(entrySet.getKey())) {
                                    // Base data fields receive only an empty object with the id
                                    // set, not the loaded record.
                                    if (property instanceof BasedataProp) {
                                        // 基础资料字段按id构造对象
                                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                                        DynamicObject extDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                                        extDynamicObject.set("id", entrySet.getValue());
                                        sinSurFileStdDynamicObject.set(key, extDynamicObject);
                                        continue;
                                    }
                                    sinSurFileStdDynamicObject.set(key, entrySet.getValue());
                                }
                            }
                        }
                    }
                    // The id is assigned only after all fields are copied, so an exception during
                    // copying leaves this entry out of the saved list.
                    sinSurFileStdDynamicObject.set("id", sinSurFileStdIds[index++]);
                    hisChangeSinSurFileStds.add(sinSurFileStdDynamicObject);
                    // Records the new standard's id on the input entry for use by the save step.
                    param.put("PkValue", sinSurFileStdDynamicObject.getLong("id"));
                } catch (Exception exception) {
                    // Any exception while copying fields becomes a per-entry error with code 500
                    // instead of aborting the batch.
                    setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                    results.add(result);
                }
            }
        }
        // endregion

        // region 入库并记录历史
        excuteHisTransaction(params, results, hisChangeSinSurFileStds);
        // endregion

        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
    }

    /**
     * 社保档案社保基数变更
     *
     * @param params 调整详情
     * @return 执行结果
     */
    public static Map<String, Object> hisChangeSinSurBases(List<Map<String, Object>> params) {

        // region 参数校验-必填校验
        List<Map<Object, Object>> results = new ArrayList<>(params.size());
        // 校验必录项
        changeSinSurBaseMustInputValidate(params, results);
        // endregion

        // 社保档案id
        Set<Long> sinSurFileIds = new HashSet<>(params.size());
        // 险种id
        Set<Long> welfareTypeIds = new HashSet<>(params.size());
        // Only entries marked success by the required-field check are read here, so the casts
        // below do not meet a missing sinSurFileBase.
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                // sinSurFileId is cast straight to Long and fails on any other numeric type, while
                // welfareTypeId is parsed from its string form and accepts any type.
                Long sinSurFileId = (Long) ((Map<String, Object>) param.get("sinSurFileBase")).get("sinSurFileId");
                Long welfareTypeId = Long.valueOf(String.valueOf(((Map<String, Object>) param.get("sinSurFileBase")).get("welfareTypeId")));
                sinSurFileIds.add(sinSurFileId);
                welfareTypeIds.add(welfareTypeId);
            }
        }

        // region 批量查询数据
        // 险种
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(new QFilter[]{new QFilter("id", "in", welfareTypeIds)});
        Map<Object, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));

        // 险种属性配置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        // 社保档案
        QFilter fileIdFilter = new QFilter("id", "in", sinSurFileIds);
        QFilter fileEnableFilter = new QFilter("enable", "=", "1");
        QFilter fileStatusFilter = new QFilter("status", "=", "C");
        // 当前版本
        QFilter fileCurrentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = fileHelper.query("id,number,personindexid,welfarepayer,employee",
                new QFilter[]{fileIdFilter, fileEnableFilter, fileStatusFilter, fileCurrentVersionFilter});
        Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles).collect(Collectors.toMap(DynamicObject::getPkValue, x -> x));

        // 获取档案对应的当前员工
        Map<String, Date> employeeDateMap = SinSurFileStdImportServiceHelper.queryEmployee(sinSurFileMap.values());
        // endregion


        // region 业务校验
        // 符合业务校验的社保档案
        List<DynamicObject> validSinSurFiles = new ArrayList<>(sinSurFiles.length);
        // 符合业务校验的社保档案对应的险种id
        List<Long> validWelfareTypeIds = new ArrayList<>(sinSurFiles.length);
        // validateParams fills validSinSurFiles and validWelfareTypeIds as parallel lists of
        // entries that pass business checks; they drive the assembly step.
        validateParams(params, results, welfareTypeMap, sinSurFileMap, employeeDateMap, validSinSurFiles, validWelfareTypeIds, welfareTypeInsuranceTypeAttrMap);
        // endregion


        // region 组装有效数据
        List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);
        dealSinSurFileBaseDatas(params, results, welfareTypeMap, sinSurFileMap, validSinSurFiles, validWelfareTypeIds, hisChangeSinSurBases);
        // endregion

        // region 入库并记录历史
        executeHisSinSurFileBasesTransaction(params, results, hisChangeSinSurBases);
        // endregion

        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
    }

    /**
     * 社保档案基数变更必录校验
     *
     * @param params 变更数据
     * @param results 结果集
     */
    private static void changeSinSurBaseMustInputValidate(List<Map<String, Object>> params, List<Map<Object, Object>> results) {
        // 入参中各档案已出现的险种
        Map<Long, Set<Long>> sinSurFileWelfareTypes = new HashMap<>(params.size());
        // Backwards iteration means that, for a repeated file/welfare-type pair, the last entry is
        // kept and earlier ones are rejected.
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            param.put("success", Boolean.FALSE);

            Map<Object, Object> result = new HashMap<>(16);
            // 唯一标识
            Object uniqueCode = param.get("uniqueCode");
            // 社保基数详情
            Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
            // Required fields are checked in a fixed order and only the first missing one is
            // reported per entry.
            if (sinSurFileBase == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写社保基数设置信息", "SinSurFileBaseHelper_31", "sit-hcsi-business"),
                        231);
                results.add(result);
                continue;
            } else if (sinSurFileBase.get("sinSurFileId") == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写社保档案ID字段", "SinSurFileBaseHelper_28", "sit-hcsi-business"),
                        228);
                results.add(result);
                continue;
            } else if (sinSurFileBase.get("welfareTypeId") == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写险种字段", "SinSurFileBaseHelper_32", "sit-hcsi-business"),
                        232);
                results.add(result);
                continue;
            } else if (sinSurFileBase.get("bsed") == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写生效日期字段", "SinSurFileBaseHelper_30", "sit-hcsi-business"),
                        230);
                results.add(result);
                continue;
            }

            // 符合变更需求的社保档案
            Long sinSurFileId = (Long) sinSurFileBase.get("sinSurFileId");
            Long welfareTypeId = Long.valueOf(sinSurFileBase.get("welfareTypeId").toString());
            // The default set is only stored back into the map after a successful add, so a new
            // empty set is not registered for a rejected entry.
            Set<Long> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileId, new HashSet<>(16));
            // 判断是否重复变更社保项目
            if (!sinSurFileWelfareTypeIds.add(welfareTypeId)) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("档案下的险种不能重复", "SinSurFileBaseHelper_42", "sit-hcsi-business"),
                        242);
                results.add(result);
                continue;
            }
            // The pair is registered before the "insured" and insurance item checks, so a later
            // entry that fails those checks still blocks earlier entries with the same file and
            // welfare type.
            sinSurFileWelfareTypes.put(sinSurFileId, sinSurFileWelfareTypeIds);
            // 判断是否参保是否录入
            if (sinSurFileBase.get("insured") == null) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写是否参保字段", "SinSurFileBaseHelper_33", "sit-hcsi-business"),
                        233);
                results.add(result);
                continue;
            }
            // 险种项目
            List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBase.get("insuranceItem");
            if (inSurAnceProps != null) {
                // One item without insurancePropId rejects the whole entry; the flag lets the
                // outer loop skip it after the inner break.
                boolean missingPropId = false;
                for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
                    if (inSurAnceProp.get("insurancePropId") == null) {
                        setErrorInfo(result, uniqueCode,
                                ResManager.loadKDString("请填写险种属性ID字段", "SinSurFileBaseHelper_35", "sit-hcsi-business"),
                                235);
                        results.add(result);
                        missingPropId = true;
                        break;
                    }
                }
                if (missingPropId) {
                    continue;
                }
            } else {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("请填写险种项目信息字段", "SinSurFileBaseHelper_34", "sit-hcsi-business"),
                        234);
                results.add(result);
                continue;
            }
            param.put("success", Boolean.TRUE);
        }
    }

}
