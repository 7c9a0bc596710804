package kd.sit.hcsi.business.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;

/**
 * Builds social insurance base records for an imported insurance file. It covers bases from the
 * import params, defaults for the standard's welfare types the import omits, and copies of the
 * file's existing insured bases. Errors are reported by adding result maps to the shared results
 * list.
 */
public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    /**
     * 复制档案中已参保、且属于社保标准但未在导入参数中出现的福利待遇基数记录
     *
     * @param saveSinSurBases 将要保存的社保基数记录
     * @param allSinSurFileBases 所有的社保档案基数
     * @param param 社保档案导入参数
     * @param sinSurFileNumber 当前录入的档案编号
     * @param sinSurStd 社保标准对象
     */
    private static void updateDBSinSurBases(List<DynamicObject> saveSinSurBases,
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, Map<String, Object> param, String sinSurFileNumber, DynamicObject sinSurStd) {
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }

        List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>)param.get("sinSurFileBases");
        Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBases.size());
        for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
            welfareTypeIds.add(welfareTypeId);
        }
        // Removing the imported welfare types leaves only the standard's welfare types that the
        // import does not mention. Only these are copied from existing records, so an imported
        // type is never both rebuilt from params and copied.
        sinSurStdWelfareTypeIds.removeAll(welfareTypeIds);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Both lookups assume the file number has an entry and that the map under Boolean.TRUE is
        // present. A file with no insured bases gives a null list here, and the loop would then
        // throw.
        List<DynamicObject> dynamicObjects = allSinSurFileBases.get(sinSurFileNumber).get(Boolean.TRUE);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long welfareTypeId = dynamicObject.getLong("welfaretype.id");
            if (sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    String propertyName = property.getName();
                    // Key fields (id, boid), the multilanguage text and every entry collection are
                    // skipped. The new base then gets its own identity, and entries are rebuilt
                    // below instead of sharing the source rows.
                    if (!HRStringUtils.equals(propertyName, "id") && !HRStringUtils.equals(propertyName, "boid") && !HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.contains("entryentity")) {
                        sinSurBase.set(propertyName, dynamicObject.get(propertyName));
                    }
                }
                DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
                // Only insuranceprop, insuranceitem and numvalue are carried over for each entry.
                // Any other entry field stays at the empty object's default.
                for (DynamicObject fileEntry : dynamicObject.getDynamicObjectCollection("entryentity")) {
                    DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                    sinSurBaseEntry.set("insuranceprop", fileEntry.get("insuranceprop"));
                    sinSurBaseEntry.set("insuranceitem", fileEntry.get("insuranceitem"));
                    sinSurBaseEntry.set("numvalue", fileEntry.get("numvalue"));
                    sinSurBaseEntries.add(sinSurBaseEntry);
                }
                saveSinSurBases.add(sinSurBase);
            }
        }
    }

    /**
     * 查询社保标准版本
     *
     * @param validSinSurStdIds 有效社保标准
     */
    private static Map<Long, List<DynamicObject>> querySinSurStdVersions(List<DynamicObject> validSinSurStdIds) {
        Set<Long> sinSurStdIds = new HashSet<>(validSinSurStdIds.size());
        for (DynamicObject validSinSurStdId : validSinSurStdIds) {
            sinSurStdIds.add(validSinSurStdId.getLong("id"));
        }
        return SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
    }

    /**
     * 按参保地查询员工社保人员信息版本
     *
     * @param employeeIds 员工ID组数
     * @param placeOfWelfareIds 参保地ID组
     */
    private static Map<Long, Map<Long, List<DynamicObject>>> querySinSurPersonVersions(Set<Long> employeeIds,
        Map<Long, Long> placeOfWelfareIds) {
        // The map is sized by employee count but keyed by place-of-welfare id. Duplicate place ids
        // in the input collapse into one query.
        Map<Long, Map<Long, List<DynamicObject>>> sinSurPersonVersions = new HashMap<>(employeeIds.size());
        for (Map.Entry<Long, Long> entry : placeOfWelfareIds.entrySet()) {
            Long placeOfWelfareId = entry.getValue();
            sinSurPersonVersions.put(placeOfWelfareId, SinSurFileStdServiceHelper.querySinSurPersonVersions(employeeIds, placeOfWelfareId));
        }
        return sinSurPersonVersions;
    }

    /**
     * 生成社保基数
     *
     * @param param 社保档案参数对象
     * @param results 返回结果集
     * @param sinSurFile 社保档案对象
     * @param sinSurStd 社保标准对象
     * @param welfareTypeMap 员工社保记录中所涉及的福利待遇
     * @param sinSurFileStdId 社保档案标准数据编号
     * @param sinSurPersonVersion 生效日期内的社保人员信息版本
     * @param sinSurStdVersion 生效日期内生效的社保标准版本
     * @param welfareTypeInsuranceTypeAttrMap 福利待遇下各分录险种是否需要录入
     * @param insuranceItemMap 福利待遇分录项目
     */
    private static List<DynamicObject> createSinSurBases(Map<String, Object> param,
        List<Map<Object, Object>> results, DynamicObject sinSurFile,
        DynamicObject sinSurStd, Map<Object, DynamicObject> welfareTypeMap, long sinSurFileStdId,
        DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion,
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        List<DynamicObject> saveSinSurBases = new ArrayList<>(16);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        Map<String, Object> sinSurFileStd = (Map<String, Object>)param.get("sinSurFileStd");
        Date bsed = (Date)sinSurFileStd.get("bsed");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> sinSurFileBaseParams = (List<Map<String, Object>>)param.get("sinSurFileBases");

        Object uniqueCode = param.get("uniqueCode");

        // One result map is shared by all iterations. At most one error is recorded before the
        // method returns null.
        Map<Object, Object> result = new HashMap<>(16);
        for (Map<String, Object> sinSurFileBaseParam : sinSurFileBaseParams) {
            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBaseParam.get("welfareTypeId")));
            DynamicObject welfareType = welfareTypeMap.get(welfareTypeId);
            DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
            sinSurBase.set("sinsurstd", sinSurStd);
            sinSurBase.set("sinsurfile", sinSurFile);
            sinSurBase.set("sinsurfilestd", sinSurFileStdId);
            sinSurBase.set("bsed", bsed);
            sinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
            sinSurBase.set("welfaretype", welfareTypeId);
            // The unboxing cast throws if "insured" is missing or null in a base param. Every
            // imported base must carry it.
            boolean insured = (boolean)sinSurFileBaseParam.get("insured");
            sinSurBase.set("insured", insured);
            sinSurBase.set("description", sinSurFileBaseParam.get("description"));

            // Create-base fields are set before extension params. If setSinSurFileStdExtparams
            // reports failure (returns true), the whole call returns null and no base from this
            // import is kept, even ones built in earlier iterations.
            setCreateBaseFiled(sinSurBase);
            if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>)sinSurFileBaseParam.get("sinSurFileBaseExtparams"), param,
                results)) {
                return null;
            }

            DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> insuranceItemParams = (List<Map<String, Object>>)sinSurFileBaseParam.get("insuranceItem");
            for (Map<String, Object> insuranceItemParam : insuranceItemParams) {
                Long insuranceTypeId = Long.valueOf(String.valueOf(insuranceItemParam.get("insurancePropId")));
                DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                Map<Long, DynamicObject> insuranceItemMaps = insuranceItemMap.get(welfareTypeId);
                DynamicObject insuranceItem = null;
                if (insuranceItemMaps != null) {
                    insuranceItem = insuranceItemMaps.get(insuranceTypeId);
                }
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                // The attribute lookup is unboxed first. A welfare type missing from
                // welfareTypeInsuranceTypeAttrMap, or an insurance type missing under it, throws
                // before insured or insuranceItem are checked. When the condition fails, the entry
                // keeps only insuranceprop and has no item or value.
                if (insuranceTypeAttr.get(insuranceTypeId) && insured && insuranceItem != null) {
                    // 分录险种是维护到福利待遇上属于参保档案分录需要录入的险种
                    Long insuranceItemId = insuranceItem.getLong("id");
                    sinSurBaseEntry.set("insuranceitem", insuranceItemId);

                    String truncationCode = null;
                    // A truncation code is resolved only when the standard version configures
                    // truncation for this welfare type and item. Otherwise truncationCode stays
                    // null and the raw imported value is stored unchanged.
                    if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                        // 需要截尾
                        if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                            // 需要根据标准维度截尾
                            if (sinSurPersonVersion == null) {
                                LOGGER.error("找不到社保人员信息版本");
                                setErrorInfo(result, uniqueCode, MessageFormat.format(
                                    ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                        "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[] {}),
                                    sinSurFileNumber, welfareType.getString("name")), 208);
                                results.add(result);
                                return null;
                            }
                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                            // An empty code here means no standard row matched the person's
                            // dimension values. This is also error 208, with the same message as
                            // the missing person version.
                            if (HRStringUtils.isEmpty(truncationCode)) {
                                setErrorInfo(result, uniqueCode, MessageFormat.format(
                                    ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                        "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[] {}),
                                    sinSurFileNumber, welfareType.getString("name")), 208);
                                results.add(result);
                                return null;
                            }
                        } else {
                            // 不需要根据标准维度截尾
                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                        }
                    }
                    Object insurancePropValue = insuranceItemParam.get("insurancePropValue");
                    if (HRStringUtils.isNotEmpty(truncationCode)) {
                        // 截尾
                        BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(String.valueOf(insurancePropValue)), truncationCode);
                        // The integer-part length is taken from the truncated value's plain
                        // string. For example, 123456789012.5 splits into "123456789012" (12
                        // digits) and is rejected, while 12345678901.99 (11 digits) passes.
                        String[] split = bigDecimalValue.toString().split("\\.");
                        if (split[0].length() > 11) {
                            // 整数部分超过11位
                            String insuranceTypeName;
                            // Insurance property 1010 is reported as the personal contribution
                            // base with code 209. Any other property is reported as the employer
                            // base with code 210. setErrorInfo is then called with 211.
                            if (insuranceTypeId == 1010L) {
                                insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseHelper_9", "sit-hcsi-business", new Object[] {});
                                result.put("errorCode", 209);
                            } else {
                                insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseHelper_10", "sit-hcsi-business", new Object[] {});
                                result.put("errorCode", 210);
                            }
                            setErrorInfo(result, uniqueCode,
                                MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。",
                                    "SinSurFileBaseHelper_11", "sit-hcsi-business", new Object[] {}),
                                    welfareType.getString("name"), insuranceTypeName), 211);
                            results.add(result);
                            return null;
                        }
                        sinSurBaseEntry.set("numvalue", bigDecimalValue);
                    } else {
                        // Without truncation, the imported object is stored as-is, with no length
                        // check. The 11-digit limit is enforced only on truncated values.
                        sinSurBaseEntry.set("numvalue", insurancePropValue);
                    }
                }
                sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
                sinSurBaseEntries.add(sinSurBaseEntry);
            }
            sinSurBase.set("entryentity", sinSurBaseEntries);
            saveSinSurBases.add(sinSurBase);
        }
        return saveSinSurBases;
    }

    /**
     * 生成默认参保基数
     *
     * @param saveSinSurBases 保存参保档案数据集
     * @param param 参保档案导入参数对象
     * @param insuranceItemMap 福利项目Map组
     * @param bsed 生效日期
     * @param sinSurFile 参保档案信息
     * @param sinSurStd 社保标准信息
     * @param sinSurFileStdId 社保档案标准ID
     */
    private static void createDefaultSinSurBases(List<DynamicObject> saveSinSurBases,
        Map<String, Object> param, Map<Long, Map<Long, DynamicObject>> insuranceItemMap,
        Date bsed, DynamicObject sinSurFile, DynamicObject sinSurStd, long sinSurFileStdId) {
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }

        List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>)param.get("sinSurFileBases");
        Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBases.size());
        for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
            welfareTypeIds.add(welfareTypeId);
        }
        // The same set difference as in updateDBSinSurBases: defaults are created only for the
        // standard's welfare types the import leaves out.
        sinSurStdWelfareTypeIds.removeAll(welfareTypeIds);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        for (Long sinSurStdWelfareTypeId : sinSurStdWelfareTypeIds) {
            DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
            sinSurBase.set("sinsurstd", sinSurStd);
            sinSurBase.set("sinsurfile", sinSurFile);
            sinSurBase.set("sinsurfilestd", sinSurFileStdId);
            sinSurBase.set("bsed", bsed);
            sinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
            sinSurBase.set("welfaretype", sinSurStdWelfareTypeId);
            // Default bases are always uninsured. Their entries get the property and, where
            // configured, the item, but never a numvalue.
            sinSurBase.set("insured", Boolean.FALSE);

            setCreateBaseFiled(sinSurBase);

            DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
            // One entry is created for each insurance type in FILED_INSURANCE_TYPE_ATTR_MAP. The
            // item is set only when insuranceItemMap has both the welfare type and that insurance
            // type.
            for (Map.Entry<String, Long> entry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                Long insuranceTypeId = entry.getValue();
                DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
                Map<Long, DynamicObject> insuranceItems = insuranceItemMap.get(sinSurStdWelfareTypeId);
                if (insuranceItems != null) {
                    DynamicObject insuranceItem = insuranceItems.get(insuranceTypeId);
                    if (insuranceItem != null) {
                        Long insuranceItemId = insuranceItem.getLong("id");
                        sinSurBaseEntry.set("insuranceitem", insuranceItemId);
                    }
                }
                sinSurBaseEntries.add(sinSurBaseEntry);
            }
            sinSurBase.set("entryentity", sinSurBaseEntries);
            saveSinSurBases.add(sinSurBase);
        }
    }

    /**
     * 查询生效日期内生效的社保标准版本
     *
     * @param sinSurStd 社保标准信息
     * @param bsed 生效日期
     * @param sinSurStdVersions 社保标准版本
     */
    private static DynamicObject querySinSurStdVersion(DynamicObject sinSurStd, Date bsed, Map<Long, List<DynamicObject>> sinSurStdVersions) {
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStd.getLong("id"));
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurStdBsed = dynamicObject.getDate("bsed");
                Date sinSurStdBsled = dynamicObject.getDate("bsled");
                // Both bounds are inclusive. A version whose bsed or bsled equals the given date
                // matches. The first match in list order wins, so overlapping versions resolve by
                // order. Null bsed or bsled on a version throws.
                if (sinSurStdBsed.compareTo(bsed) <= 0 && sinSurStdBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * 查询生效日期内的社保人员信息版本
     *
     * @param bsed 生效日期
     * @param employeeId 员工ID
     * @param employeeVersions 员工对应社保人员版本信息
     */
    private static DynamicObject querySinSurPersonVersion(Date bsed, Long employeeId, Map<Long, List<DynamicObject>> employeeVersions) {
        List<DynamicObject> dynamicObjects = employeeVersions.get(employeeId);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurPersonBsed = dynamicObject.getDate("bsed");
                Date sinSurPersonBsled = dynamicObject.getDate("bsled");
                // The same inclusive-range, first-match rule as the standard version lookup. A
                // null result lets createSinSurBases report error 208 when dimension truncation is
                // needed.
                if (sinSurPersonBsed.compareTo(bsed) <= 0 && sinSurPersonBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * 校验参保人员在生效日期内已参保的福利待遇
     *
     * @param sinSurFile 社保档案信息
     * @param welfareTypeMap 参保福利类型信息
     * @param param 社保档案导入参数对象
     * @param bsledDate 生效截止日期
     * @param personIndexSinSurBases 人员参保索引
     * @param results 返回结果集
     */
    private static String validateWelfareTypeInsuredFile(DynamicObject sinSurFile,
        Map<Object, DynamicObject> welfareTypeMap, Map<String, Object> param,
        Date bsledDate, Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, List<Map<Object, Object>> results) {
        Map<String, Object> sinSurFileStd = (Map<String, Object>)param.get("sinSurFileStd");
        Date bsed = (Date)sinSurFileStd.get("bsed");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>)param.get("sinSurFileBases");
        for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
            // Only bases marked insured are checked for overlap with another file. The first clash
            // records error 212 and returns that file's number, so any later bases are not
            // checked.
            if ((boolean)sinSurFileBase.get("insured")) {
                DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed,
                    sinSurFile, personIndexSinSurBases, welfareTypeId, bsledDate);
                if (insuredSinSurBase != null) {
                    Map<Object, Object> result = new HashMap<>(16);
                    Object uniqueCode = param.get("uniqueCode");
                    setErrorInfo(result, uniqueCode, MessageFormat.format(
                        ResManager.loadKDString("档案编号{0}：同时间段内，{1}在人员社保档案：{2}中已参保，不可重复参保。",
                            "SinSurFileBaseHelper_12", "sit-hcsi-business", new Object[] {}),
                        sinSurFileNumber, welfareTypeMap.get(welfareTypeId).getString("name"), insuredSinSurBase.getString("number")), 212);
                    results.add(result);
                    return insuredSinSurBase.getString("number");
                }
            }
        }
        return null;
    }

}
