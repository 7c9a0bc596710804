package kd.sit.hcsi.business.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    private static void dealSinSurFileBaseDatas(List<Map<String, Object>> params, List<Map<Object, Object>> results,
                                               Map<Object, DynamicObject> welfareTypeMap, Map<Object, DynamicObject> sinSurFileMap,
                                               List<DynamicObject> validSinSurFiles, List<Long> validWelfareTypeIds, List<DynamicObject> hisChangeSinSurBases) {
        Set<Long> personIndexIds = new HashSet<>(validSinSurFiles.size());
        Set<Long> welfarePayerIds = new HashSet<>(validSinSurFiles.size());
        for (DynamicObject sinSurFile : validSinSurFiles) {
            personIndexIds.add(sinSurFile.getLong("personindexid"));
            welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(validWelfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(validWelfareTypeIds);
        Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases = SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, validWelfareTypeIds);
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFileMap.values());
        Map<Long, Long> placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
        Set<Long> sinSurStdIds = new HashSet<>(16);
        // The standard ids are gathered from every pending row before the loop, so that all
        // standard versions are loaded in one query instead of once per row.
        querySinSurStdIds(params, sinSurFileMap, allSinSurFileBases, sinSurStdIds);
        Map<Long, List<DynamicObject>> sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
        // This cache is shared across all rows, so rows for the same employee reuse person
        // versions already loaded by querySinSurPersonVersion.
        Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap = new HashMap<>(16);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        for (Map<String, Object> param : params) {
            // Only rows still marked successful are handled. The flag is cleared first and set
            // back to TRUE only at the end of dealSinSurFileBaseData, so any early return leaves
            // the row failed.
            if ((Boolean) param.get("success")) {
                param.put("success", Boolean.FALSE);
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
                Long sinSurFileId = (Long) sinSurFileBase.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                String sinSurFileNumber = sinSurFile.getString("number");
                DynamicObject welfareType = welfareTypeMap.get(HRJSONUtils.getLongValOfCustomParam(sinSurFileBase.get("welfareTypeId")));
                // Stored bases are grouped by file number. The TRUE list holds the current bases
                // and the FALSE list holds the dated versions. A missing file, a missing current
                // list, or no base for the welfare type all give the same error, 223.
                Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFileNumber);
                if (DBSinSurFileBases == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种不在生效日期匹配到的参保标准中", "SinSurFileBaseHelper_23", "sit-hcsi-business", new Object[0]), 223);
                    results.add(result);
                    continue;
                }
                List<DynamicObject> currentSinSurFileBases = DBSinSurFileBases.get(Boolean.TRUE);
                if (currentSinSurFileBases == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种不在生效日期匹配到的参保标准中", "SinSurFileBaseHelper_23", "sit-hcsi-business", new Object[0]), 223);
                    results.add(result);
                    continue;
                }
                DynamicObject currentSinSurFileBase = SinSurFileStdImportServiceHelper.getSinSurBase(welfareType.getLong("id"), currentSinSurFileBases);
                if (currentSinSurFileBase == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种不在生效日期匹配到的参保标准中", "SinSurFileBaseHelper_23", "sit-hcsi-business", new Object[0]), 223);
                    results.add(result);
                    continue;
                }
                Date bsed = (Date) sinSurFileBase.get("bsed");
                // Rows effective before the earliest date the file may insure this welfare type
                // are rejected with 221. The date in the message is formatted as yyyy-MM-dd.
                if (bsed.compareTo(currentSinSurFileBase.getDate("firstbsed")) < 0) {
                    setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("填入的生效日期不能早于档案可参保该险种的最早生效日期{0}", "SinSurFileBaseHelper_21", "sit-hcsi-business", new Object[0]),
                            HRDateTimeUtils.format(currentSinSurFileBase.getDate("firstbsed"), "yyyy-MM-dd")), 221);
                    results.add(result);
                    continue;
                }
                List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);
                // This picks the stored version that covers bsed for the welfare type. Its end
                // date bsled becomes the end of the new change record.
                DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed, currentSinSurFileBaseVersions, welfareType.getLong("id"));
                if (sinSurFileBaseVersion == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("变更险种基数设置时数据不存在", "SinSurFileBaseHelper_24", "sit-hcsi-business", new Object[0]), 224);
                    results.add(result);
                    continue;
                }
                dealSinSurFileBaseData(param, results, hisChangeSinSurBases, sinSurBaseServiceHelper, sinSurFileBaseVersion, sinSurFileMap, welfareTypeMap, welfareTypeInsuranceTypeAttrMap, insuranceItemMap, personIndexSinSurBases, sinSurStdVersions, placeOfWelfareIds, sinSurPersonBsedVersionMap);
            }
        }
    }

    /**
     * This collects into sinSurStdIds the standards referenced by the dated versions of every
     * pending row. Rows with no stored bases, and versions without a standard, add nothing.
     */
    private static void querySinSurStdIds(List<Map<String, Object>> params, Map<Object, DynamicObject> sinSurFileMap, Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, Set<Long> sinSurStdIds) {
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
                Long sinSurFileId = (Long) sinSurFileBase.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                String sinSurFileNumber = sinSurFile.getString("number");
                Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFileNumber);
                if (DBSinSurFileBases != null) {
                    List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);
                    if (currentSinSurFileBaseVersions != null) {
                        for (DynamicObject currentSinSurFileBaseVersion : currentSinSurFileBaseVersions) {
                            DynamicObject sinSurStd = currentSinSurFileBaseVersion.getDynamicObject("sinsurstd");
                            if (sinSurStd != null) {
                                sinSurStdIds.add(sinSurStd.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理社保档案参保标准信息
     * @param param                     json对象参数
     * @param results                   社保档案处理结果
     * @param hisChangeSinSurBases      处理结果后的社保标准信息DynamicObject集合
     * @param sinSurBaseServiceHelper   社保标准信息数据服务
     * @param sinSurFileBaseVersion     档案可参保的险种社保标准信息在生效日期对应的版本
     * @param sinSurFileMap             档案
     * @param welfareTypeMap            福利类型参数
     * @param welfareTypeInsuranceTypeAttrMap 福利类型险种属性设置
     * @param insuranceItemMap          险种项目信息
     * @param personIndexSinSurBases    人员社保标准信息
     * @param sinSurStdVersions         参保标准
     * @param placeOfWelfareIds         福利发放地
     * @param sinSurPersonBsedVersionMap    人员社保信息
     */
    private static void dealSinSurFileBaseData(Map<String, Object> param,
                                               List<Map<Object, Object>> results, List<DynamicObject> hisChangeSinSurBases,
                                               HRBaseServiceHelper sinSurBaseServiceHelper, DynamicObject sinSurFileBaseVersion,
                                               Map<Object, DynamicObject> sinSurFileMap, Map<Object, DynamicObject> welfareTypeMap,
                                               Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                               Map<Long, Map<Long, DynamicObject>> insuranceItemMap,
                                               Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
                                               Map<Long, List<DynamicObject>> sinSurStdVersions,
                                               Map<Long, Long> placeOfWelfareIds, Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap) {
        Map<Object, Object> result = new HashMap<>(16);
        Object uniqueCode = param.get("uniqueCode");
        Map<String, Object> sinSurFileBaseParam = (Map<String, Object>) param.get("sinSurFileBase");
        Long sinSurFileId = (Long) sinSurFileBaseParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        String sinSurFileNumber = sinSurFile.getString("number");
        DynamicObject welfareType = welfareTypeMap.get(HRJSONUtils.getLongValOfCustomParam(sinSurFileBaseParam.get("welfareTypeId")));
        boolean insured = (Boolean) sinSurFileBaseParam.get("insured");
        long welfareTypeId = welfareType.getLong("id");
        String welfareTypeName = welfareType.getString("name");
        Date bsed = (Date) sinSurFileBaseParam.get("bsed");
        Date bsled = sinSurFileBaseVersion.getDate("bsled");
        if (insured) {
            // An insured row is refused with 225 if the same person is already insured for this
            // welfare type in another file over an overlapping period from bsed to bsled.
            DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed, sinSurFile, personIndexSinSurBases, welfareTypeId, bsled);
            if (insuredSinSurBase != null) {
                setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，不可重复参保。", "SinSurFileBaseHelper_25", "sit-hcsi-business", new Object[0])
                        , welfareType.getString("name"), insuredSinSurBase.getString("number")), 225);
                results.add(result);
                return;
            }
        }
        DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
        // Without a standard on the matched version, no base can be updated at this date, so the
        // row fails with 222.
        if (sinSurStd == null) {
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：在填入的生效时间点使用的参保标准中无{1}，不能进行更新险种基数操作。", "SinSurFileBaseHelper_22", "sit-hcsi-business", new Object[0])
                    , sinSurFileNumber, welfareType.getString("name")), 222);
            results.add(result);
            return;
        }
        // 查询参保标准
        DynamicObject sinSurStdVersion = querySinSurStdVersion(bsed, sinSurStdVersions, sinSurStd.getLong("id"));
        Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
        // 获取社保人员信息
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, sinSurFile.getLong("employee.id"), placeOfWelfareId, sinSurPersonBsedVersionMap);
        // 创建新的社保标准信息变更中间态数据
        DynamicObject sinSurBase = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurBaseServiceHelper, sinSurFileBaseVersion);
        sinSurBase.set("bsed", bsed);
        sinSurBase.set("bsled", bsled);
        sinSurBase.set("insured", insured);
        sinSurBase.set("description", sinSurFileBaseParam.get("description"));
        setUpdateBaseFiled(sinSurBase);
        // 设置扩展参数
        if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>) sinSurFileBaseParam.get("sinSurFileBaseExtparams"), param, results)) {
            return;
        }
        DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBaseParam.get("insuranceItem");
        // The insuranceItem list must be present; a null list throws here.
        for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
            // 生成空数据实体体对象
            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            // The prop id is converted through its text, so it may arrive as either a number or a
            // string.
            Long insuranceTypeId = Long.valueOf(String.valueOf(inSurAnceProp.get("insurancePropId")));
            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            // If the welfare type has no insurance items, or the prop has no item, the entry is
            // still added with only the prop set.
            Map<Long, DynamicObject> insuranceItems = insuranceItemMap.get(welfareTypeId);
            if (insuranceItems != null) {
                DynamicObject insuranceItem = insuranceItems.get(insuranceTypeId);
                if (insuranceItem != null) {
                    Long insuranceItemId = insuranceItem.getLong("id");
                    sinSurBaseEntry.set("insuranceitem", insuranceItemId);
                    Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                    // 险种属性设置
                    if (insuranceTypeAttr.get(insuranceTypeId) && insured) {
                        // 截位规则对应的码
                        String truncationCode = null;
                        // 判断是否设置了截位规则
                        if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                            // 判断参保标准是否启用了标准维度
                            if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                                // When the standard uses dimensions, the truncation code depends
                                // on the person's version at bsed. Without that version no unique
                                // standard row can be matched, so the row fails with 208 before
                                // any lookup.
                                if (sinSurPersonVersion == null) {
                                    LOGGER.error("找不到社保人员信息版本");
                                    setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。", "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[0]), sinSurFileNumber, welfareTypeName), 208);
                                    results.add(result);
                                    return;
                                }
                                truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                                if (HRStringUtils.isEmpty(truncationCode)) {
                                    setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。", "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[0]), sinSurFileNumber, welfareTypeName), 208);
                                    results.add(result);
                                    return;
                                }
                            } else {
                                // Without dimensions the person version is not needed to pick the
                                // row, so a null version is passed through unchecked.
                                truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                            }
                        }
                        Object insurancePropValue = inSurAnceProp.get("insurancePropValue");
                        if (HRStringUtils.isNotEmpty(truncationCode)) {
                            // The truncation rule is applied only when a code was found. The raw
                            // value goes through String.valueOf, so it must be a numeric text that
                            // BigDecimal accepts, or this throws.
                            BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(String.valueOf(insurancePropValue)), truncationCode);
                            // The integer part is measured on the plain text of the truncated
                            // value. For example, 123456789012.50 splits into "123456789012" and
                            // "50", and its 12 digits exceed the limit of 11.
                            String[] split = bigDecimalValue.toString().split("\\.");
                            if (split[0].length() > 11) {
                                String insuranceTypeName = null;
                                // Prop 1010 is reported with the personal base label and error
                                // code 209; every other prop gets the unit base label and code
                                // 210. setErrorInfo then sets code 211 on the same result.
                                if (insuranceTypeId == 1010L) {
                                    insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseHelper_9", "sit-hcsi-business", new Object[0]);
                                    result.put("errorCode", 209);
                                } else {
                                    insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseHelper_10", "sit-hcsi-business", new Object[0]);
                                    result.put("errorCode", 210);
                                }
                                setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurFileBaseHelper_11", "sit-hcsi-business", new Object[0]), welfareType.getString("name"), insuranceTypeName), 211);
                                results.add(result);
                                return;
                            }
                            sinSurBaseEntry.set("numvalue", bigDecimalValue);
                        } else {
                            sinSurBaseEntry.set("numvalue", insurancePropValue);
                        }
                    }
                }
            }
            sinSurBaseEntries.add(sinSurBaseEntry);
        }
        // 生成分录实体Id
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", 2);
        // Each entry gets its own id from this array by position, so entry i takes
        // sinSurBaseEntIds[i]. The array length passed to genLongIds bounds how many entries can
        // be numbered here.
        for (int i = 0; i < sinSurBaseEntries.size(); i++) {
            sinSurBaseEntries.get(i).set("entryboid", sinSurBaseEntIds[i]);
        }
        // Success is restored and the record is queued only after every entry has passed, so a row
        // is either fully added or reported with one error.
        param.put("success", Boolean.TRUE);
        hisChangeSinSurBases.add(sinSurBase);
    }

}
