package kd.sit.hcsi.business.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保档案数据参保数据Helper
 *
 */
public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    /**
     * 创建档案变更的档案基数
     *
     * @param param                            入参
     * @param results                          结果集
     * @param sinSurFile                       社保档案对象
     * @param sinSurStd                        社保标准对象
     * @param bsed                             业务开始日期
     * @param sinSurPersonVersion              社保人员信息版本
     * @param sinSurStdVersion                 社保标准版本
     * @param dbSinSurBases                    数据库存储的档案参保数据
     * @param sinSurFileStd                    档案标准
     * @param saveAndAuditSinSurBasesTemp      需要保存和审核的档案参保数据
     * @param dbSinSurFileStdVersion           数据库档案标准版本
     * @param welfareTypeMap                   福利类别MAP
     * @param sinSurBaseMap                    社保档案参保数据
     * @param welfareTypeInsuranceTypeAttrMap  福利类别险种属性MAP
     * @param insuranceItemMap                 险种项目MAP
     * @return 变更及回写的档案参保数据，出错时返回null
     */
    private static List<DynamicObject> createChangeSinSurBases(Map<String, Object> param, List<Map<Object, Object>> results, DynamicObject sinSurFile,
                                                       DynamicObject sinSurStd, Date bsed, DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion,
                                                       List<DynamicObject> dbSinSurBases, DynamicObject sinSurFileStd, List<DynamicObject> saveAndAuditSinSurBasesTemp,
                                                       DynamicObject dbSinSurFileStdVersion, Map<Object, DynamicObject> welfareTypeMap, Map<Boolean, List<DynamicObject>> sinSurBaseMap,
                                                       Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        Date sinSurFileStdBsled = sinSurFileStd.getDate("bsled");
        // 回写历史数据
        List<DynamicObject> hisBases = new ArrayList<>(10);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        List<Map<String, Object>> sinSurBaseList = (List<Map<String, Object>>) param.get("sinSurFileBases");
        // Every entry row in the method draws its entryboid from this one array through bIndex.
        // Each incoming or existing base can use up to three batches of rows: the new version, an
        // optional history copy, and an earlier closing version. So the size is (incoming +
        // existing) × 3. For example, 4 incoming and 2 existing bases reserve 18 ids. If more
        // copies per base are added, this multiplier must grow or entBIds will overflow.
        long[] entBIds = DB.genLongIds("t_hcsi_sinsurbaseent", (sinSurBaseList.size() + dbSinSurBases.size()) * 3);
        int bIndex = 0;
        // 是否回写原数据
        boolean isHisBase = false;
        // 流转的业务开始日期小于档案标准中的业务开始日期，则需要回写历史数据
        if (bsed.before(dbSinSurFileStdVersion.getDate("bsed"))) {
            isHisBase = true;
        } else {
            // The int bIndex is passed by value, so any entry ids used in this call do not move
            // the local bIndex forward. The loop below then starts again from index 0 of the same
            // entBIds array.
            afterBsedUpdateReduceSinSurBase(sinSurBaseList, bsed, sinSurBaseMap, sinSurFileStdBsled, dbSinSurFileStdVersion, entBIds, bIndex,
                    welfareTypeMap, hisBases);
        }
        // Only new bases, those with no stored version, take an id from this array. idIndex moves
        // forward only in that branch, so each incoming base can use at most one id.
        long[] ids = DB.genLongIds("t_hcsi_sinsurbase", sinSurBaseList.size());
        int idIndex = 0;
        for (Map<String, Object> map : sinSurBaseList) {
            // The welfareTypeId in the parameter may arrive as any type. Going through
            // String.valueOf normalises it before parsing as a Long. A null value would produce
            // the text "null" and throw a NumberFormatException.
            Long welfareTypeId = Long.valueOf(String.valueOf(map.get("welfareTypeId")));
            DynamicObject welfareType = welfareTypeMap.get(welfareTypeId);
            DynamicObject dbSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed, dbSinSurBases, welfareTypeId);
            boolean insured = (Boolean) map.get("insured");

            // 数据库中没有此福利类别的参保数据版本，需要新建
            if (dbSinSurBaseVersion == null) {
                // 需要回写原数据
                if (isHisBase) {
                    DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    sinSurBase.set("id", ids[idIndex]);
                    sinSurBase.set("sinsurstd", sinSurStd);
                    sinSurBase.set("sinsurfile", sinSurFile);
                    sinSurBase.set("sinsurfilestd", sinSurFileStd);
                    sinSurBase.set("bsed", bsed);
                    sinSurBase.set("bsled", sinSurFileStdBsled);
                    sinSurBase.set("welfaretype", welfareType);
                    sinSurBase.set("insured", insured);
                    sinSurBase.set("description", map.get("description"));
                    setCreateBaseFiled(sinSurBase);
                    // A true return means the extended parameters failed and the error is already
                    // in results. The method then returns null, which callers treat as failure.
                    // Any objects already added to saveAndAuditSinSurBasesTemp stay there.
                    if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>) map.get("sinSurFileBaseExtparams"), param, results)) {
                        return null;
                    }
                    DynamicObjectCollection entryentity =
                            createEntry(param, results, map, sinSurFile, sinSurBaseServiceHelper, sinSurPersonVersion, sinSurStdVersion,
                                    welfareType, insured, sinSurBase.getDynamicObjectCollection("entryentity"),
                                    welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
                    if (entryentity == null) {
                        return null;
                    }
                    for (DynamicObject entry : entryentity) {
                        entry.set("entryboid", entBIds[bIndex]);
                        bIndex++;
                    }
                    saveAndAuditSinSurBasesTemp.add(sinSurBase);

                    // This copy shares the new base's business id through boid. It covers the
                    // period from the stored file-standard version's bsed onward as not insured,
                    // with numvalue cleared on each entry. This shows that the standard used in
                    // that period has no such insurance.
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                    copySinSurBase.set("boid", sinSurBase.getLong("id"));
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("sinsurfile", sinSurFile);
                    copySinSurBase.set("sinsurfilestd", sinSurFileStd);
                    copySinSurBase.set("bsed", dbSinSurFileStdVersion.getDate("bsed"));
                    copySinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
                    copySinSurBase.set("welfaretype", welfareType);
                    copySinSurBase.set("insured", false);
                    copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                            "SinSurFileBaseHelper_16", "sit-hcsi-business", new Object[0]));
                    DynamicObjectCollection entries = copySinSurBase.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entries) {
                        entry.set("numvalue", null);
                        entry.set("entryboid", entBIds[bIndex]);
                        bIndex++;
                    }
                    setCreateBaseFiled(copySinSurBase);
                    hisBases.add(copySinSurBase);
                } else {
                    DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    sinSurBase.set("id", ids[idIndex]);
                    sinSurBase.set("sinsurstd", sinSurStd);
                    sinSurBase.set("sinsurfile", sinSurFile);
                    sinSurBase.set("sinsurfilestd", sinSurFileStd);
                    sinSurBase.set("bsed", bsed);
                    sinSurBase.set("bsled", sinSurFileStdBsled);
                    sinSurBase.set("welfaretype", welfareType);
                    sinSurBase.set("insured", insured);
                    sinSurBase.set("description", map.get("description"));
                    setCreateBaseFiled(sinSurBase);
                    if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>) map.get("sinSurFileBaseExtparams"), param, results)) {
                        return null;
                    }
                    DynamicObjectCollection entryentity =
                            createEntry(param, results, map, sinSurFile, sinSurBaseServiceHelper, sinSurPersonVersion, sinSurStdVersion,
                                    welfareType, insured, sinSurBase.getDynamicObjectCollection("entryentity"),
                                    welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
                    if (entryentity == null) {
                        return null;
                    }
                    for (DynamicObject entry : entryentity) {
                        entry.set("entryboid", entBIds[bIndex]);
                        bIndex++;
                    }
                    saveAndAuditSinSurBasesTemp.add(sinSurBase);
                    // A closing copy is added only when the stored file-standard version is not
                    // open-ended, meaning its bsled differs from the generated maximum end date.
                    if (dbSinSurFileStdVersion.getDate("bsled").compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
                        DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                        copySinSurBase.set("boid", sinSurBase.getLong("id"));
                        copySinSurBase.set("sinsurstd", null);
                        copySinSurBase.set("sinsurfile", sinSurFile);
                        copySinSurBase.set("sinsurfilestd", sinSurFileStd);
                        copySinSurBase.set("bsed",
                                SITDateTimeUtils.addDay(dbSinSurFileStdVersion.getDate("bsled"), -1L));
                        copySinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
                        copySinSurBase.set("welfaretype", welfareType);
                        copySinSurBase.set("insured", false);
                        copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                                "SinSurFileBaseHelper_16", "sit-hcsi-business", new Object[0]));
                        DynamicObjectCollection entries = copySinSurBase.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entries) {
                            entry.set("numvalue", null);
                            entry.set("entryboid", entBIds[bIndex]);
                            bIndex++;
                        }
                        setCreateBaseFiled(copySinSurBase);
                        hisBases.add(copySinSurBase);
                    }
                }
                idIndex++;
            } else {
                // The changed version keeps the stored version's business identity. It is
                // collected in hisBases, not in saveAndAuditSinSurBasesTemp.
                DynamicObject sinSurBase =
                        SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurBaseServiceHelper, dbSinSurBaseVersion);
                sinSurBase.set("sinsurstd", sinSurStd);
                sinSurBase.set("bsed", bsed);
                sinSurBase.set("bsled", sinSurFileStdBsled);
                sinSurBase.set("welfaretype", welfareType);
                sinSurBase.set("insured", insured);
                sinSurBase.set("description", map.get("description"));
                setUpdateBaseFiled(sinSurBase);
                if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>) map.get("sinSurFileBaseExtparams"), param, results)) {
                    return null;
                }
                DynamicObjectCollection newEntries =
                        createEntry(param, results, map, sinSurFile, sinSurBaseServiceHelper, sinSurPersonVersion, sinSurStdVersion,
                                welfareType, insured, sinSurBase.getDynamicObjectCollection("entryentity"),
                                welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
                if (newEntries == null) {
                    return null;
                }
                // Entry ids are set again over the whole collection after createEntry has filled
                // it, so every row gets a fresh entryboid.
                DynamicObjectCollection entries = sinSurBase.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    entry.set("entryboid", entBIds[bIndex]);
                    bIndex++;
                }
                hisBases.add(sinSurBase);
                // 需要回写原数据
                if (isHisBase &&
                        SITDateTimeUtils.addDay(dbSinSurFileStdVersion.getDate("bsed"), -1L)
                                .compareTo(SITDateTimeUtils.addDay(dbSinSurBaseVersion.getDate("bsed"), -1L)) != 0) {
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                    // The copy takes boid and not id, because in this branch id belongs to the
                    // changed version and boid is the shared business id.
                    copySinSurBase.set("boid", sinSurBase.getLong("boid"));
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("sinsurfile", sinSurFile);
                    copySinSurBase.set("sinsurfilestd", sinSurFileStd);
                    copySinSurBase.set("bsed", dbSinSurFileStdVersion.getDate("bsed"));
                    // This copy closes the gap. It ends the day before the stored base version
                    // begins. For example, a base that starts on 2024-03-01 gives a bsled of
                    // 2024-02-29.
                    copySinSurBase.set("bsled", SITDateTimeUtils.addDay(dbSinSurBaseVersion.getDate("bsed"), -1L));
                    copySinSurBase.set("welfaretype", welfareType);
                    copySinSurBase.set("insured", false);
                    copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                            "SinSurFileBaseHelper_16", "sit-hcsi-business", new Object[0]));
                    DynamicObjectCollection copyEntries = copySinSurBase.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : copyEntries) {
                        entry.set("numvalue", null);
                        entry.set("entryboid", entBIds[bIndex]);
                        bIndex++;
                    }
                    setCreateBaseFiled(copySinSurBase);
                    hisBases.add(copySinSurBase);
                }
            }
        }
        // This list holds the changed and write-back versions. New versions go into
        // saveAndAuditSinSurBasesTemp.
        return hisBases;
    }

    /**
     * 创建档案参保数据的险种分录
     *
     * @param param                            入参
     * @param results                          结果集
     * @param sinSurFileBaseParam              档案参保数据入参
     * @param sinSurFile                       社保档案对象
     * @param sinSurBaseServiceHelper          档案参保数据服务
     * @param sinSurPersonVersion              社保人员信息版本
     * @param sinSurStdVersion                 社保标准版本
     * @param welfareType                      福利类别
     * @param insured                          是否参保
     * @param sinSurBaseEntries                待填充的分录集合
     * @param welfareTypeInsuranceTypeAttrMap  福利类别险种属性MAP
     * @param insuranceItemMap                 险种项目MAP
     * @return 填充后的分录集合，出错时返回null
     */
    private static DynamicObjectCollection createEntry(Map<String, Object> param, List<Map<Object, Object>> results,
                                                       Map<String, Object> sinSurFileBaseParam, DynamicObject sinSurFile,
                                                       HRBaseServiceHelper sinSurBaseServiceHelper, DynamicObject sinSurPersonVersion,
                                                       DynamicObject sinSurStdVersion, DynamicObject welfareType, boolean insured,
                                                       DynamicObjectCollection sinSurBaseEntries, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                       Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        Long welfareTypeId = welfareType.getLong("id");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> insuranceItems = (List<Map<String, Object>>) sinSurFileBaseParam.get("insuranceItem");
        // There is one entry per incoming insurance item. Every item gets an entry, even one that
        // is not insured. Only insured items that are matched to a configured item get
        // insuranceitem and numvalue.
        for (Map<String, Object> insuranceItem : insuranceItems) {
            DynamicObject entry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = Long.valueOf(String.valueOf(insuranceItem.get("insurancePropId")));
            Map<Long, DynamicObject> itemMap = insuranceItemMap.get(welfareTypeId);
            DynamicObject item = null;
            if (itemMap != null) {
                item = itemMap.get(insuranceTypeId);
            }
            entry.set("insuranceprop", insuranceTypeId);
            // The welfare type must be in the attribute map and carry this insurance property.
            // Otherwise the unboxing on the next line throws a NullPointerException.
            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            // 只有参保且存在险种项目时才设置基数值
            if (insuranceTypeAttr.get(insuranceTypeId).booleanValue() && insured && item != null) {
                Long insuranceItemId = item.getLong("id");
                entry.set("insuranceitem", insuranceItemId);
                String truncationCode = null;
                // Truncation applies only when the standard defines it for this item. Otherwise
                // truncationCode stays null and the raw value is stored unchanged.
                if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                    // A dimensioned standard needs the personnel version to pick a unique
                    // truncation code. If the version is missing or the code comes back empty,
                    // both raise error 208 and fail the whole call.
                    if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                        if (sinSurPersonVersion == null) {
                            LOGGER.error("找不到社保人员信息版本");
                            Map<Object, Object> result = new HashMap<>(16);
                            Object uniqueCode = param.get("uniqueCode");
                            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString(
                                    "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                    "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[0]), sinSurFileNumber,
                                    welfareType.getString("name")), 208);
                            results.add(result);
                            return null;
                        }
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true,
                                welfareTypeId, insuranceItemId);
                        if (HRStringUtils.isEmpty(truncationCode)) {
                            Map<Object, Object> result = new HashMap<>(16);
                            Object uniqueCode = param.get("uniqueCode");
                            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString(
                                    "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                    "SinSurFileBaseHelper_8", "sit-hcsi-business", new Object[0]), sinSurFileNumber,
                                    welfareType.getString("name")), 208);
                            results.add(result);
                            return null;
                        }
                    } else {
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false,
                                welfareTypeId, insuranceItemId);
                    }
                }
                Object insurancePropValue = insuranceItem.get("insurancePropValue");
                if (HRStringUtils.isNotEmpty(truncationCode)) {
                    BigDecimal bigDecimalValue =
                            TruncationEnum.getBigDecimalValue(new BigDecimal(String.valueOf(insurancePropValue)), truncationCode);
                    // 整数部分最多11位
                    String[] split = bigDecimalValue.toString().split("\\.");
                    // The integer part is limited to 11 digits. For example, 123456789012.5 has a
                    // 12-digit integer part and is rejected. The check uses toString, so a value
                    // that prints in exponent form might not split as expected.
                    if (split[0].length() > 11) {
                        Map<Object, Object> result = new HashMap<>(16);
                        String insuranceTypeName;
                        // Property id 1010 is reported as the personal contribution base with
                        // errorCode 209. Every other property is reported as the employer base
                        // with errorCode 210. The setErrorInfo call then passes 211 as its own
                        // code.
                        if (insuranceTypeId.longValue() == 1010L) {
                            insuranceTypeName = ResManager.loadKDString("个人缴费基数",
                                    "SinSurFileBaseHelper_9", "sit-hcsi-business", new Object[0]);
                            result.put("errorCode", 209);
                        } else {
                            insuranceTypeName = ResManager.loadKDString("单位缴费基数",
                                    "SinSurFileBaseHelper_10", "sit-hcsi-business", new Object[0]);
                            result.put("errorCode", 210);
                        }
                        Object uniqueCode = param.get("uniqueCode");
                        setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString(
                                "{0}的{1}超出系统限制最大长度11位，输入失败。",
                                "SinSurFileBaseHelper_11", "sit-hcsi-business", new Object[0]),
                                welfareType.getString("name"), insuranceTypeName), 211);
                        results.add(result);
                        return null;
                    }
                    entry.set("numvalue", bigDecimalValue);
                } else {
                    // Without truncation the value is stored as it came in, with no 11-digit limit
                    // check.
                    entry.set("numvalue", insuranceItem.get("insurancePropValue"));
                }
            }
            sinSurBaseEntries.add(entry);
        }
        return sinSurBaseEntries;
    }
}
