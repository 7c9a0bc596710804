/*
 * Validates and saves batches of social-insurance file data that arrive as lists of maps. Each
 * batch covers the link from a file to its standard (sinsurfilestd) and the per-welfare-type base
 * records with their property entries (sinsurbase). Each of the four public entry points runs the
 * same pipeline: required-field checks, bulk queries keyed by id or file number, business
 * validation, building of new or changed DynamicObjects, and one transaction that saves them.
 * Every input map carries a 'success' flag that each stage resets to FALSE on entry and raises
 * again only when the item passes, so later stages see only survivors. Failures are reported as
 * maps of uniqueCode, message and errorCode, and the returned package holds only those error maps.
 */
package kd.sit.hcsi.business.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * All members are static and no field changes after class load, so each call's batch state lives
 * entirely in the maps and lists it passes from method to method.
 */
public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

	private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

	private static final String UNIQUE_CODE = "uniqueCode";

	private static final String ERROR_CODE = "errorCode";

	private static final String MESSAGE = "message";

	/**
	 * Input key of the nested map that carries sinSurFileId, sinSurStdId, bsed and
	 * sinSurFileStdExtparams for each item.
	 */
	private static final String SIN_SUR_FILE_STD = "sinSurFileStd";

	/**
	 * Key of the file id inside the nested sinSurFileStd map; the value is cast straight to Long,
	 * so it must arrive as one.
	 */
	private static final String SIN_SUR_FILE_ID = "sinSurFileId";

	/**
	 * Key of the standard id inside the nested sinSurFileStd map; like the file id, it is cast to
	 * Long without conversion.
	 */
	private static final String SIN_SUR_STD_ID = "sinSurStdId";

	private static final String SIN_SUR_FILE_BASES = "sinSurFileBases";

	private static final String SIN_SUR_FILE_BASE = "sinSurFileBase";

	private static final String WELFARE_TYPE_ID = "welfareTypeId";

	private static final String INSURED = "insured";

	private static final String INSURANCE_ITEM = "insuranceItem";

	private static final String IN_SUR_ANCE_PROP_ID = "insurancePropId";

	private static final String IN_SUR_ANCE_PROP_VALUE = "insurancePropValue";

	private static final String SIN_SUR_FILE_STD_EXT_PARAMS = "sinSurFileStdExtparams";

	private static final String SIN_SUR_FILE_STD_BASE_PARAMS = "sinSurFileBaseExtparams";

	/**
	 * 初始化保存社保档案信息，包括社保档案、社保标准和社保档案基数
	 */
	public static Map<String, Object> saveSinSurFileStdAndBases(List<Map<String, Object>> params) {
		// Only failed items get an entry in results. An item that saves cleanly adds nothing, so
		// the caller treats an item as saved when its uniqueCode is absent from the returned list.
		List<Map<Object, Object>> results = new ArrayList<>(params.size());
		// Must run first: it resets every item's success flag to FALSE and raises it only for
		// items that have all required keys. The loops below cast the nested values without null
		// checks and rely on that.
		mustInputValidate(params, results);
		// Sets collapse repeated ids, so each query's IN list holds each id once. Repeated files
		// in the input are reported per item later by saveValidateParams.
		Set<Object> sinSurFileIds = new HashSet<>(params.size());
		Set<Object> sinSurStdIds = new HashSet<>(params.size());
		for (Map<String, Object> param : params) {
			// The flag is unboxed directly, so every item must have gone through
			// mustInputValidate, which always stores a Boolean there.
			if ((boolean) param.get("success")) {
				sinSurFileIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_FILE_ID));
				sinSurStdIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_STD_ID));
			}
		}
		// 查询社保档案信息
		QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
		// Shared by the file query and the standard query below, so both only see enabled records.
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Only files in status A are loaded here, while the change paths load status C. An id in
		// any other status is missing from sinSurFileMap, and saveValidateParams reports it with
		// code 238.
		QFilter sinSurFileStatusFilter = new QFilter("status", "=", "A");
		HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
		// id，档案编号，社保档案ID，缴纳单位、雇员、社保状态及版本信息
		DynamicObject[] sinSurFiles = fileHelper.query("id,number,personindexid,welfarepayer,employee,sinsurstatus,boid,bsed,bsled,iscurrentversion,status"
				, new QFilter[] { sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter });
		// 档案ID-社保档案
		Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// Payer ids are taken from every loaded file before validation, because validateSinSurStd
		// needs each payer's linked standards while it checks the items.
		Set<Long> beforeValidateWelfarePayerIds = new HashSet<>(sinSurFiles.length);
		// 缴纳单位
		for (DynamicObject sinSurFile : sinSurFiles) {
			beforeValidateWelfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
		}
		// 缴纳单位-社保标准
		Map<Long, List<DynamicObject>> welfarePayerSinSurStd = SinSurFileStdServiceHelper
				.queryWelfarePayerSinSurStd(beforeValidateWelfarePayerIds);
		// 档案ID-任职经历
		Map<String, Date> employeeDateMap = SinSurFileStdImportServiceHelper.queryEmployee(sinSurFileMap.values());
		// 查询社保标准信息
		QFilter sinSurStdIdFilter = new QFilter("id", "in", sinSurStdIds);
		// Only status-C standards are usable. A requested standard id that is unknown or in
		// another status is absent from sinSurStdMap and fails validation with code 202.
		QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
		HRBaseServiceHelper sinSurStdHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
		// 生效日期，方案，参保险种
		DynamicObject[] sinSurStds = sinSurStdHelper.query("bsed,stdentryentity,stdentryentity.insurtype",
				new QFilter[] { sinSurStdIdFilter, sinSurStdStatusFilter, enableFilter });
		// 社保标准ID-社保标准
		Map<Object, DynamicObject> sinSurStdMap = Arrays.stream(sinSurStds)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// 所有的福利类型ID
		Set<Long> allWelfareTypeIds = new HashSet<>(16);
		// Collects every welfare type named by the entries of every loaded standard, not just
		// those the items pass. Attribute settings, welfare type records and insurance items are
		// then preloaded for all of them in one query each.
		getSinSurStdInsurTypeId(allWelfareTypeIds, sinSurStds);
		// 福利类型ID-保险类型ID-保险类型数据属性设置映射
		Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
				.queryInsuranceTypeAttrSetting(allWelfareTypeIds,
						SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
		// Welfare type records are looked up by id during validation and when error messages need
		// a welfare type name.
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
		DynamicObject[] welfareTypes = hrBaseServiceHelper
				.query(new QFilter[] { new QFilter("id", "in", allWelfareTypeIds) });
		Map<Object, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypes).collect(
				Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// Filled only by saveValidateParams, which adds one file and its standard per accepted
		// item. The version and base queries that follow use just these survivors.
		List<DynamicObject> validSinSurFiles = new ArrayList<>(sinSurFiles.length);
		// Holds the accepted standard objects, one per accepted item, so the same standard may
		// appear several times; querySinSurStdVersions reduces them to a set of ids.
		List<DynamicObject> validSinSurStdIds = new ArrayList<>(sinSurFiles.length);
		// 社保标准ID-社保档案
		Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap = new HashMap<>(sinSurFiles.length);
		// 校验参数
		saveValidateParams(params, results, sinSurFileMap, employeeDateMap, sinSurStdMap, validSinSurFiles,
				validSinSurStdIds, sinSurStdSinSurFileMap, welfareTypeInsuranceTypeAttrMap, welfarePayerSinSurStd,
				welfareTypeMap);
		// 社保标准ID-社保标准版本
		Map<Long, List<DynamicObject>> sinSurStdVersions = querySinSurStdVersions(validSinSurStdIds);
		// 档案编号-社保档案标准
		Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds = SinSurFileStdImportServiceHelper
				.querySinSurFileStds(validSinSurFiles);
		// 档案编号-社保档案基数
		Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases = SinSurFileStdImportServiceHelper
				.querySinSurFileBases(validSinSurFiles);
		// 社保档案-保险项目-保险类型ID-社保档案基数
		Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases = queryPersonIndexSinSurBases(
				sinSurStdSinSurFileMap, sinSurStdMap);
		// Employee and payer ids come only from validated files, so person-information versions
		// and places of welfare are fetched only for survivors.
		Set<Long> employeeIds = new HashSet<>(validSinSurFiles.size());
		Set<Long> welfarePayerIds = new HashSet<>(validSinSurFiles.size());
		for (DynamicObject sinSurFile : validSinSurFiles) {
			employeeIds.add(sinSurFile.getLong("employee.id"));
			welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
		}
		// 缴纳单位ID-所在地社保机构
		Map<Long, Long> placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
		// 所在地社保机构ID-档案-任职经历
		Map<Long, Map<Long, List<DynamicObject>>> employeeVersions = querySinSurPersonVersions(employeeIds,
				placeOfWelfareIds);
		// 所有保险类型ID-保险项目ID-基数匹配配置规则
		Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper
				.queryInsuranceItem(allWelfareTypeIds);
		// Collect the new or updated standard-link records and base records of all items. Nothing
		// is written until excuteTransaction, after the in-batch overlap check has pruned these
		// lists.
		List<DynamicObject> saveSinSurFileStds = new ArrayList<>(10);
		List<DynamicObject> saveSinSurBases = new ArrayList<>(10);
		for (Map<String, Object> param : params) {
			if ((boolean) param.get("success")) {
				// The flag is lowered again before building, so dealCreateNewData or
				// dealUpdateData can return early on any error and leave the item failed. Each
				// raises the flag only once its records are in the save lists.
				param.put("success", false);
				// The cast and the map lookups below assume the item passed validation, so
				// sinSurFileMap is known to hold this id.
				Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get(SIN_SUR_FILE_STD);
				// 档案ID
				Long sinSurFileId = (Long) sinSurFileStd.get(SIN_SUR_FILE_ID);
				// 档案对象
				DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
				// 缴纳单位
				long welfarePayerId = sinSurFile.getLong("welfarepayer.id");
				// 所在地社保机构
				Long placeOfWelfareId = placeOfWelfareIds.get(welfarePayerId);
				// 档案编号-生效历史社保标准
				Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFile.getString("number"));
				// 档案编号-生效历史社保标准不存在，走新建流程，否则走覆盖更新流程
				if (sinSurFileStdMap == null || sinSurFileStdMap.get(true) == null) {
					// No TRUE bucket for this file number means the file has no stored current
					// link yet, so a fresh link is built. Otherwise dealUpdateData rewrites the
					// existing current link in place. In both cases employeeVersions is first
					// narrowed to the place of welfare of this file's payer.
					dealCreateNewData(saveSinSurFileStds, saveSinSurBases, param, results, sinSurFileMap, sinSurStdMap,
							welfareTypeMap, personIndexSinSurBases, employeeVersions.get(placeOfWelfareId), sinSurStdVersions,
							welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
				} else {
					dealUpdateData(saveSinSurFileStds, saveSinSurBases, allSinSurFileBases, param, results, sinSurFileMap, sinSurStdMap,
							welfareTypeMap, personIndexSinSurBases, employeeVersions.get(placeOfWelfareId), sinSurStdVersions,
							welfareTypeInsuranceTypeAttrMap, insuranceItemMap, allSinSurFileStds);
				}
			}
		}
		// Checks the records built in this batch against each other for double insurance. The
		// per-item checks ran against stored data and could not see records still being built, and
		// files that clash lose all their records from the save lists here.
		validateCurrentParamsInsuredFile(params,results,sinSurFileMap,personIndexSinSurBases,saveSinSurFileStds,saveSinSurBases, welfareTypeMap);
		// 事务提交
		excuteTransaction(params, results, saveSinSurFileStds, saveSinSurBases);
		// The first argument is true even when every item failed; per-item outcomes are found only
		// in results.
		return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
	}

	/**
	 * 社保调基接口
	 */
	public static Map<String, Object> hisChangeSinSurFileStdAndBases(List<Map<String, Object>> params) {
		// Same shape as saveSinSurFileStdAndBases, but for files that are already approved: each
		// item adds a dated change to the standard link and its bases instead of creating or
		// overwriting them.
		List<Map<Object, Object>> results = new ArrayList<>(params.size());
		mustInputValidate(params, results);
		Set<Object> sinSurFileIds = new HashSet<>(params.size());
		Set<Object> sinSurStdIds = new HashSet<>(params.size());
		for (Map<String, Object> param : params) {
			if ((boolean) param.get("success")) {
				sinSurFileIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_FILE_ID));
				sinSurStdIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_STD_ID));
			}
		}
		// 查询社保档案信息
		QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Together with the current-version filter, this limits the path to the current version of
		// approved files. Other ids fail in validateParams with code 237.
		QFilter sinSurFileStatusFilter = new QFilter("status", "=", "C");
		QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
		HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
		// id，档案编号，社保档案ID，缴纳单位、雇员
		DynamicObject[] sinSurFiles = fileHelper.query("id,number,personindexid,welfarepayer,employee",
				new QFilter[] { sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter, versionFilter });
		// 档案ID-社保档案
		Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		Set<Long> beforeValidateWelfarePayerIds = new HashSet<>(sinSurFiles.length);
		// 缴纳单位
		for (DynamicObject sinSurFile : sinSurFiles) {
			beforeValidateWelfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
		}
		// 缴纳单位-社保标准
		Map<Long, List<DynamicObject>> welfarePayerSinSurStd = SinSurFileStdServiceHelper
				.queryWelfarePayerSinSurStd(beforeValidateWelfarePayerIds);
		// 档案ID-任职经历
		Map<String, Date> employeeDateMap = SinSurFileStdImportServiceHelper.queryEmployee(sinSurFileMap.values());
		// 查询社保标准信息
		QFilter sinSurStdIdFilter = new QFilter("id", "in", sinSurStdIds);
		QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
		HRBaseServiceHelper sinSurStdHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
		// 生效日期，方案，参保险种
		DynamicObject[] sinSurStds = sinSurStdHelper.query("bsed,stdentryentity,stdentryentity.insurtype",
				new QFilter[] { sinSurStdIdFilter, sinSurStdStatusFilter, enableFilter });
		// 所有的福利类型ID
		Set<Long> allWelfareTypeIds = new HashSet<>(16);
		// Welfare type ids are collected here before the standard map is built, the reverse of the
		// save path. Both steps only read sinSurStds, so their order makes no difference.
		getSinSurStdInsurTypeId(allWelfareTypeIds, sinSurStds);
		// 社保标准ID-社保标准
		Map<Object, DynamicObject> sinSurStdMap = Arrays.stream(sinSurStds)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// 福利类型ID-保险类型ID-保险类型数据属性设置映射
		Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
				.queryInsuranceTypeAttrSetting(allWelfareTypeIds,
						SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
		DynamicObject[] welfareTypes = hrBaseServiceHelper
				.query(new QFilter[] { new QFilter("id", "in", allWelfareTypeIds) });
		Map<Object, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypes).collect(
				Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// Filled by the eleven-argument validateParams overload, which also groups accepted files
		// by standard in sinSurStdSinSurFileMap for queryPersonIndexSinSurBases.
		List<DynamicObject> validSinSurFiles = new ArrayList<>(sinSurFiles.length);
		List<DynamicObject> validSinSurStdIds = new ArrayList<>(sinSurFiles.length);
		// 社保标准ID-社保档案
		Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap = new HashMap<>(sinSurFiles.length);
		// 校验参数
		validateParams(params, results, sinSurFileMap, employeeDateMap, sinSurStdMap, validSinSurFiles,
				validSinSurStdIds, sinSurStdSinSurFileMap, welfareTypeInsuranceTypeAttrMap, welfarePayerSinSurStd,
				welfareTypeMap);
		// 社保标准ID-社保标准版本
		Map<Long, List<DynamicObject>> sinSurStdVersions = querySinSurStdVersions(validSinSurStdIds);
		// 档案编号-社保档案标准
		Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds = SinSurFileStdImportServiceHelper
				.querySinSurFileStds(validSinSurFiles);
		// 档案编号-社保档案基数
		Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases = SinSurFileStdImportServiceHelper
				.querySinSurFileBases(validSinSurFiles);
		// 社保档案-保险项目-保险类型ID-社保档案基数
		Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases = queryPersonIndexSinSurBases(
				sinSurStdSinSurFileMap, sinSurStdMap);
		Set<Long> employeeIds = new HashSet<>(validSinSurFiles.size());
		Set<Long> welfarePayerIds = new HashSet<>(validSinSurFiles.size());
		for (DynamicObject sinSurFile : validSinSurFiles) {
			employeeIds.add(sinSurFile.getLong("employee.id"));
			welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
		}
		// 缴纳单位ID-所在地社保机构
		Map<Long, Long> placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
		// 所在地社保机构ID-档案-任职经历
		Map<Long, Map<Long, List<DynamicObject>>> employeeVersions = querySinSurPersonVersions(employeeIds,
				placeOfWelfareIds);
		// 所有保险类型ID-保险项目ID-基数匹配配置规则
		Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper
				.queryInsuranceItem(allWelfareTypeIds);
		// Three output lists: changed standard-link versions, changed or back-filled base
		// versions, and brand-new base records that are saved as approved directly.
		// excuteHisTransaction writes them in that order.
		List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(10);
		List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);
		List<DynamicObject> saveAndAuditSinSurBases = new ArrayList<>(10);
		// Unlike the save path there is no create or update split. Every accepted item goes to
		// dealChangeData, which itself rejects files that lack stored standard and base versions.
		for (Map<String, Object> param : params) {
			if ((boolean) param.get("success")) {
				param.put("success", false);
				Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get(SIN_SUR_FILE_STD);
				// 档案ID
				Long sinSurFileId = (Long) sinSurFileStd.get(SIN_SUR_FILE_ID);
				// 档案对象
				DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
				// 所在地社保机构
				Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
				// Person versions are narrowed to the place of welfare of this file's payer before
				// the call, so dealChangeData only searches that place's versions.
				dealChangeData(hisChangeSinSurFileStds, hisChangeSinSurBases, saveAndAuditSinSurBases, param, results,
						sinSurFileMap, sinSurStdMap, welfareTypeMap, personIndexSinSurBases,
						employeeVersions.get(placeOfWelfareId), sinSurStdVersions, welfareTypeInsuranceTypeAttrMap,
						insuranceItemMap, allSinSurFileStds, allSinSurFileBases);
			}
		}
		// 事务提交
		excuteHisTransaction(params, results, hisChangeSinSurFileStds, hisChangeSinSurBases, saveAndAuditSinSurBases);
		return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
	}


/**
 * 社保档案相关接口帮助类
 */
    /**
     * 社保档案社保标准变更
     *
     * @param params 调整详情
     * @return 执行结果
     */
    public static Map<String, Object> hisChangeSinSurFileStds(List<Map<String, Object>> params) {

        // region 参数校验-必填及重复校验
        List<Map<Object, Object>> results = new ArrayList<>(params.size());
        // Iteration runs from the last item back, so the last item naming a file wins. With items
        // A and B both naming file 7, B (the later index) is seen first and accepted; A then fails
        // the add and gets code 241.
        Set<Object> sinSurFileIds = new HashSet<>(params.size());
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            // Every item starts failed; only the final else branch raises the flag.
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
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // This path has no current-version filter, unlike the other change paths: any enabled
        // status-C record with the id is loaded, and a missing one yields code 218.
        QFilter sinSurFileStatusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = fileHelper.query("id,personindexid,number,welfarepayer,employee",
                new QFilter[]{sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter});
        // Files by id. The standard links queried next are keyed by file number, and their TRUE
        // bucket is what this method treats as the current link; a file without it fails with code
        // 226.
        Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles).collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));
        // 档案编号对应的社保标准
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFileMap.values());
        // endregion

        // region 业务校验
        for (Map<String, Object> param : params) {
            // Items that passed the required-field stage are checked against the loaded data. On
            // either failure the flag stays FALSE after the reset below.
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
                Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                if (sinSurStds == null || sinSurStds.get(Boolean.TRUE) == null) {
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
        // Count the survivors so that exactly that many ids are drawn from the id sequence in one
        // call.
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                size++;
            }
        }
        List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(10);
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        // One id per surviving item, handed out in list order through index, so the ids are
        // fetched in a single batch rather than one call per record.
        long[] sinSurFileStdIds = DB.genLongIds("t_hcsi_sinsurfilestd", size);
        int index = 0;
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                Object uniqueCode = param.get("uniqueCode");
                Map<Object, Object> result = new HashMap<>(16);
                Object sinSurFileId = param.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                // The check above ensures the TRUE bucket; the current standard is its first element.
                List<DynamicObject> dynamicObjects = sinSurStds.get(Boolean.TRUE);
                // The TRUE bucket's first record is the current link, and
                // createChangedDynamicObject builds the changed version from it.
                DynamicObject currentSinSurFileStd = dynamicObjects.get(0);
                DynamicObject sinSurFileStdDynamicObject = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper,
                        currentSinSurFileStd);
                // The start date is kept from the current link. The keys bsed and sinsurstd are
                // skipped in the copy below, so neither the start date nor the standard can be
                // changed through this method.
                sinSurFileStdDynamicObject.set("bsed", currentSinSurFileStd.getDate("bsed"));
                try {
                    // 将入参中的其余字段赋值到新版本上
                    for (Map.Entry<String, Object> entrySet : param.entrySet()) {
                        String key = entrySet.getKey();
                        // Every other top-level key, apart from the control keys listed here, is
                        // treated as a field name of the standard-link entity. Keys that match no
                        // property are ignored without error.
                        if (!HRStringUtils.equals(key, "bsed") && !HRStringUtils.equals(key, "sinsurstd")
                                && !HRStringUtils.equals(key, "success") && !HRStringUtils.equals(key, "sinSurFileId")
                                && !HRStringUtils.equals(key, "uniqueCode")) {
                            DataEntityPropertyCollection properties = sinSurFileStdDynamicObject.getDataEntityType().getProperties();
                            for (IDataEntityProperty property : properties) {
                                if (property.getName().equals(entrySet.getKey())) {
                                    // Basedata fields receive a stub object of the referenced
                                    // entity that holds only the given id, instead of the raw id
                                    // value.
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
                    // The id is assigned only after all fields are set, so an item whose copy
                    // throws does not use up an id and the next survivor takes it.
                    sinSurFileStdDynamicObject.set("id", sinSurFileStdIds[index++]);
                    hisChangeSinSurFileStds.add(sinSurFileStdDynamicObject);
                    // PkValue lets dealOperationResult map per-record save errors back to this
                    // item.
                    param.put("PkValue", sinSurFileStdDynamicObject.getLong("id"));
                } catch (Exception exception) {
                    // A failing field assignment records code 500 with the exception's message.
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
        // Ids are gathered from items that passed the required-field checks, so the welfare type,
        // attribute and file queries each run once for the whole batch.
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                // sinSurFileId must arrive as a Long because it is cast directly. welfareTypeId is
                // parsed from its string form, so it may be any number type or a numeric string.
                Long sinSurFileId = (Long) ((Map<String, Object>) param.get("sinSurFileBase")).get("sinSurFileId");
                Long welfareTypeId = Long.valueOf(String.valueOf(((Map<String, Object>) param.get("sinSurFileBase")).get("welfareTypeId")));
                sinSurFileIds.add(sinSurFileId);
                welfareTypeIds.add(welfareTypeId);
            }
        }

        // region 批量查询数据
        // 险种
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        // Loaded by the ids the items name. An id with no record makes validateParams fail that
        // item with code 219.
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(new QFilter[]{new QFilter("id", "in", welfareTypeIds)});
        Map<Object, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, x -> x));

        // 险种属性配置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        // 社保档案
        QFilter fileIdFilter = new QFilter("id", "in", sinSurFileIds);
        QFilter fileEnableFilter = new QFilter("enable", "=", "1");
        // Only enabled, status-C records that are the current version are loaded. Any other id
        // fails validation with code 218.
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
        // The eight-argument overload. It fills validSinSurFiles and validWelfareTypeIds in step,
        // one pair per accepted item, so one file can appear once per welfare type.
        validateParams(params, results, welfareTypeMap, sinSurFileMap, employeeDateMap, validSinSurFiles, validWelfareTypeIds, welfareTypeInsuranceTypeAttrMap);
        // endregion


        // region 组装有效数据
        List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);
        // Builds one changed base record per surviving item into hisChangeSinSurBases. Items that
        // fail at this stage get their flag lowered and an error entry added.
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
        // Runs from the last item to the first, so when two items name the same file and welfare
        // type, the later one is kept and the earlier one gets code 242.
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            param.put("success", Boolean.FALSE);

            Map<Object, Object> result = new HashMap<>(16);
            // 唯一标识
            Object uniqueCode = param.get("uniqueCode");
            // 社保基数详情
            Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
            // Each check stops at the first missing key, so an item reports only one
            // required-field error.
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
            // The set is written back to the map only after the add succeeds. The pair then stays
            // recorded even if a later check on this item fails, so an earlier item with the same
            // pair is still rejected as a duplicate.
            Set<Long> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileId, new HashSet<>(16));
            // 判断是否重复变更社保项目
            if (!sinSurFileWelfareTypeIds.add(welfareTypeId)) {
                setErrorInfo(result, uniqueCode,
                        ResManager.loadKDString("档案下的险种不能重复", "SinSurFileBaseHelper_42", "sit-hcsi-business"),
                        242);
                results.add(result);
                continue;
            }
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
            // A list that is present must give every property an insurancePropId; an absent list
            // is its own error (code 234). An empty list passes here and is compared with the
            // attribute settings later.
            if (inSurAnceProps != null) {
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

    /**
     * Second pass over the base-change items. It loads everything keyed by the validated files and
     * welfare types, then for each item finds the current base and the stored version in force at
     * the new start date, and hands off to dealSinSurFileBaseData.
     */
    private static void dealSinSurFileBaseDatas(List<Map<String, Object>> params, List<Map<Object, Object>> results,
                                               Map<Object, DynamicObject> welfareTypeMap, Map<Object, DynamicObject> sinSurFileMap,
                                               List<DynamicObject> validSinSurFiles, List<Long> validWelfareTypeIds, List<DynamicObject> hisChangeSinSurBases) {
        // Sets are used because validSinSurFiles holds the same file once per accepted welfare
        // type.
        Set<Long> personIndexIds = new HashSet<>(validSinSurFiles.size());
        Set<Long> welfarePayerIds = new HashSet<>(validSinSurFiles.size());
        for (DynamicObject sinSurFile : validSinSurFiles) {
            personIndexIds.add(sinSurFile.getLong("personindexid"));
            welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }
        // Reloaded for the validated welfare types only; the map built in hisChangeSinSurBases
        // covered every id the items named.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(validWelfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(validWelfareTypeIds);
        // Other stored bases of the same person index. dealSinSurFileBaseData uses them to stop
        // one welfare type from being insured twice over the same period.
        Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases = SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, validWelfareTypeIds);
        // Queried for every loaded file, not only the validated ones; the lookups below go by file
        // number.
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFileMap.values());
        Map<Long, Long> placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
        Set<Long> sinSurStdIds = new HashSet<>(16);
        // Standard ids come from the stored base versions (FALSE bucket) of each surviving file,
        // because the new version takes its standard from the version it splits.
        querySinSurStdIds(params, sinSurFileMap, allSinSurFileBases, sinSurStdIds);
        Map<Long, List<DynamicObject>> sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
        // Cache shared by all items, so repeated employee and date pairs query the person version
        // only once.
        Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap = new HashMap<>(16);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                // Lowered before the lookups; dealSinSurFileBaseData raises it again only when the
                // record is built.
                param.put("success", Boolean.FALSE);
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                Map<String, Object> sinSurFileBase = (Map<String, Object>) param.get("sinSurFileBase");
                Long sinSurFileId = (Long) sinSurFileBase.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                String sinSurFileNumber = sinSurFile.getString("number");
                DynamicObject welfareType = welfareTypeMap.get(HRJSONUtils.getLongValOfCustomParam(sinSurFileBase.get("welfareTypeId")));
                Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFileNumber);
                // Three checks share code 223: no stored bases for the file number, no TRUE
                // bucket, or no current base for this welfare type in that bucket.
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
                // The new start must not come before firstbsed of the current base. For example, a
                // current base whose firstbsed is day 10 rejects a bsed of day 9 and accepts day
                // 10.
                if (bsed.compareTo(currentSinSurFileBase.getDate("firstbsed")) < 0) {
                    setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("填入的生效日期不能早于档案可参保该险种的最早生效日期{0}", "SinSurFileBaseHelper_21", "sit-hcsi-business", new Object[0]),
                            HRDateTimeUtils.format(currentSinSurFileBase.getDate("firstbsed"), "yyyy-MM-dd")), 221);
                    results.add(result);
                    continue;
                }
                List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);
                // Finds the stored version of this welfare type in force at bsed within the FALSE
                // bucket; the change splits that version.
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
     * Collects the standard ids referenced by every stored base version (FALSE bucket) of each
     * surviving item's file. Versions without a standard are skipped, and a file without stored
     * bases adds nothing.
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
        // Builds one changed base version that starts at the item's bsed and ends where the stored
        // version in force ends. For a stored version from day 1 to day 90 and a bsed of day 30,
        // the new record covers day 30 to day 90. Any failure records an error and returns with
        // the flag still FALSE.
        Map<Object, Object> result = new HashMap<>(16);
        Object uniqueCode = param.get("uniqueCode");
        Map<String, Object> sinSurFileBaseParam = (Map<String, Object>) param.get("sinSurFileBase");
        Long sinSurFileId = (Long) sinSurFileBaseParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        String sinSurFileNumber = sinSurFile.getString("number");
        DynamicObject welfareType = welfareTypeMap.get(HRJSONUtils.getLongValOfCustomParam(sinSurFileBaseParam.get("welfareTypeId")));
        // insured is unboxed directly; changeSinSurBaseMustInputValidate has already rejected a
        // null value.
        boolean insured = (Boolean) sinSurFileBaseParam.get("insured");
        long welfareTypeId = welfareType.getLong("id");
        String welfareTypeName = welfareType.getString("name");
        Date bsed = (Date) sinSurFileBaseParam.get("bsed");
        Date bsled = sinSurFileBaseVersion.getDate("bsled");
        // Only insured changes are checked. A hit is an insured base of this welfare type for the
        // same person within bsed to bsled, reported with code 225.
        if (insured) {
            DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed, sinSurFile, personIndexSinSurBases, welfareTypeId, bsled);
            if (insuredSinSurBase != null) {
                setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，不可重复参保。", "SinSurFileBaseHelper_25", "sit-hcsi-business", new Object[0])
                        , welfareType.getString("name"), insuredSinSurBase.getString("number")), 225);
                results.add(result);
                return;
            }
        }
        // A stored version with no standard means the welfare type has no standard at that date,
        // reported with code 222.
        DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
        if (sinSurStd == null) {
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：在填入的生效时间点使用的参保标准中无{1}，不能进行更新险种基数操作。", "SinSurFileBaseHelper_22", "sit-hcsi-business", new Object[0])
                    , sinSurFileNumber, welfareType.getString("name")), 222);
            results.add(result);
            return;
        }
        // 查询参保标准
        DynamicObject sinSurStdVersion = querySinSurStdVersion(bsed, sinSurStdVersions, sinSurStd.getLong("id"));
        // The payer's place of welfare selects which person-information version is looked up for
        // this employee and date.
        Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
        // 获取社保人员信息
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, sinSurFile.getLong("employee.id"), placeOfWelfareId, sinSurPersonBsedVersionMap);
        // 创建新的社保标准信息变更中间态数据
        DynamicObject sinSurBase = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurBaseServiceHelper, sinSurFileBaseVersion);
        // bsled comes from the split version, not the far end date, so stored versions after it
        // are left as they are.
        sinSurBase.set("bsed", bsed);
        sinSurBase.set("bsled", bsled);
        sinSurBase.set("insured", insured);
        sinSurBase.set("description", sinSurFileBaseParam.get("description"));
        // Only the modifier fields are stamped, since this is a change to an existing record.
        setUpdateBaseFiled(sinSurBase);
        // 设置扩展参数
        if (setSinSurFileStdExtparams(sinSurBase, (Map<String, Object>) sinSurFileBaseParam.get("sinSurFileBaseExtparams"), param, results)) {
            // A failing extension param has already added code 500; the item ends with its flag
            // FALSE and no record added.
            return;
        }
        DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBaseParam.get("insuranceItem");
        // Entries are rebuilt from the item's property list. Every listed property gets an entry,
        // even when no insurance item is configured for it.
        for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
            // 生成空数据实体体对象
            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = Long.valueOf(String.valueOf(inSurAnceProp.get("insurancePropId")));
            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            // insuranceitem is set whenever the welfare type has an item for this property. The
            // value is filled only when the attribute setting is true and the change is insured.
            Map<Long, DynamicObject> insuranceItems = insuranceItemMap.get(welfareTypeId);
            if (insuranceItems != null) {
                DynamicObject insuranceItem = insuranceItems.get(insuranceTypeId);
                if (insuranceItem != null) {
                    Long insuranceItemId = insuranceItem.getLong("id");
                    sinSurBaseEntry.set("insuranceitem", insuranceItemId);
                    // The attribute map is unboxed directly, so it must hold an entry for every
                    // property id the item lists.
                    Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                    // 险种属性设置
                    if (insuranceTypeAttr.get(insuranceTypeId) && insured) {
                        // 截位规则对应的码
                        String truncationCode = null;
                        // 判断是否设置了截位规则
                        if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                            // 判断参保标准是否启用了标准维度
                            if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                                // When the standard enables dimensions, the truncation rule
                                // depends on the person-information version at bsed. A missing
                                // version or an empty code is reported with code 208.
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
                                // Without dimensions the rule is looked up with the dimension flag
                                // false, and the person version is passed on as is, even when it
                                // is null.
                                truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                            }
                        }
                        Object insurancePropValue = inSurAnceProp.get("insurancePropValue");
                        // Truncation applies only when a rule was found; otherwise the raw value
                        // is stored without the length check.
                        if (HRStringUtils.isNotEmpty(truncationCode)) {
                            // The value is converted through its string form, so it may arrive as
                            // a number or a numeric string; a non-numeric value throws
                            // NumberFormatException.
                            BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(String.valueOf(insurancePropValue)), truncationCode);
                            String[] split = bigDecimalValue.toString().split("\\.");
                            // Counts the characters before the decimal point of the truncated
                            // value. For example, 123456789012.5 gives 123456789012, which is
                            // twelve characters and exceeds the eleven allowed.
                            if (split[0].length() > 11) {
                                String insuranceTypeName = null;
                                // Property id 1010 picks the personal contribution base label for
                                // the message; any other id picks the employer contribution base
                                // label.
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
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBaseEntries.size());
        // Each rebuilt entry gets a fresh entryboid from one batch of ids sized to the entry
        // count.
        for (int i = 0; i < sinSurBaseEntries.size(); i++) {
            sinSurBaseEntries.get(i).set("entryboid", sinSurBaseEntIds[i]);
        }
        // Only at this point is the item counted as successful;
        // executeHisSinSurFileBasesTransaction saves the record later.
        param.put("success", Boolean.TRUE);
        hisChangeSinSurBases.add(sinSurBase);
    }

    /**
     * Looks up the person-information version of an employee at bsed and caches results per
     * employee and exact date, so items that share both reuse one query.
     */
    private static DynamicObject querySinSurPersonVersion(Date bsed, Long employeeId, Long placeOfWelfareId, Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap) {
        Map<Date, DynamicObject> sinSurPersonBsedVersions = sinSurPersonBsedVersionMap.get(employeeId);
        if (sinSurPersonBsedVersions == null) {
            sinSurPersonBsedVersions = new HashMap<>(16);
        }
        DynamicObject sinSurPersonVersion = sinSurPersonBsedVersions.get(bsed);
        if (sinSurPersonVersion == null) {
            sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(bsed, employeeId, placeOfWelfareId);
            sinSurPersonBsedVersions.put(bsed, sinSurPersonVersion);
        }
        // The inner map is stored back on every call, so a newly created one is kept.
        sinSurPersonBsedVersionMap.put(employeeId, sinSurPersonBsedVersions);
        return sinSurPersonVersion;
    }

    /**
     * Returns the first standard version whose bsed and bsled include the date, with both ends
     * inclusive. With versions for days 1–30 and 31–60, day 31 gives the second; a missing list or
     * no match gives null.
     */
    private static DynamicObject querySinSurStdVersion(Date bsed, Map<Long, List<DynamicObject>> sinSurStdVersions, Long sinSurStdId) {
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStdId);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurStdBsed = dynamicObject.getDate("bsed");
                Date sinSurStdBsled = dynamicObject.getDate("bsled");
                if (sinSurStdBsed.compareTo(bsed) <= 0 && sinSurStdBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * Business checks for base changes, run over items that passed the required-field checks. Each
     * failing check adds one error and moves on to the next item, and accepted items append their
     * file and welfare type id to the two output lists in step.
     */
    private static void validateParams(List<Map<String, Object>> params, List<Map<Object, Object>> results, Map<Object, DynamicObject> welfareTypeMap, Map<Object, DynamicObject> sinSurFileMap, Map<String, Date> employeeDateMap, List<DynamicObject> validSinSurFiles, List<Long> validWelfareTypeIds, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap) {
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
                // Code 218 covers both an unknown id and a file outside the enabled, status-C,
                // current-version records that the query kept.
                if (sinSurFile == null) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("未匹配到档案，可能的原因是：档案不存在或档案非已审核状态", "SinSurFileBaseHelper_18", "sit-hcsi-business", new Object[0]), 218);
                    results.add(result);
                    continue;
                }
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
                // A file number with no employment start date is rejected the same way as a bsed
                // before that date.
                if (employeeDate == null || bsed.compareTo(employeeDate) < 0) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("填入的生效日期不能早于档案人员用工开始日期", "SinSurFileBaseHelper_1", "sit-hcsi-business", new Object[0]), 201);
                    results.add(result);
                    continue;
                }
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                // Returns null, after adding code 240, when a property required by the attribute
                // settings is missing from the list.
                List<Map<String, Object>> inSurAnceProps = validateInSurAnceProp(results, result, uniqueCode, sinSurFileBase, insuranceTypeAttr);
                if (inSurAnceProps == null) {
                    continue;
                }
                boolean insured = (boolean) sinSurFileBase.get("insured");
                //校验必填的险种险种+险项
                if (insured) {
                    // Insured items must give a value for each property whose attribute setting is
                    // true.
                    if (validateMustInputInSurAnceProp(results, result, uniqueCode, insuranceTypeAttr, inSurAnceProps, welfareTypeDynamicObject)) {
                        continue;
                    }
                }
                // 校验备注长度
                String description = (String) sinSurFileBase.get("description");
                // Length is measured after trimming, so leading and trailing spaces do not count
                // toward the 100-character limit.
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
     * Builds a dated change for one approved file: a new standard-link version starting at bsed,
     * plus the matching base versions and back-filled records. Any failure adds an error and
     * returns with the flag still FALSE, and nothing is added to the output lists.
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
        // Both maps need a FALSE bucket, because the source version and the stored base versions
        // are searched there; otherwise the item fails with code 214.
        if (sinSurFileStdMap == null || sinSurFileBaseMap == null || sinSurFileStdMap.get(Boolean.FALSE) == null || sinSurFileBaseMap.get(Boolean.FALSE) == null) {
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失", "SinSurFileBaseHelper_14", "sit-hcsi-business", new Object[0]), sinSurFileNumber), 214);
            results.add(result);
            return;
        }
        // Rejects with code 215 when a stored version covering bsed already references the
        // requested standard.
        boolean isChanged = isChanged(bsed, sinSurFileStdMap, sinSurStd);
        if (!isChanged) {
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
        // The stored standard-link version the new one is derived from; getSourceVersion picks it
        // from the FALSE bucket by bsed.
        DynamicObject DBSinSurFileStdVersion = SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStdVersions);
        if (DBSinSurFileStdVersion == null) {
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorInfo(result, uniqueCode, MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失", "SinSurFileBaseHelper_14", "sit-hcsi-business", new Object[0]), sinSurFileNumber), 214);
            results.add(result);
            return;
        }

        //拼接增量记录
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        // End date of the new version, worked out by getBsled; the overlap check below uses it as
        // the end of the period.
        Date sinSurFileStdBsled = getBsled(bsed, DBSinSurFileStdVersion, sinSurStd);
        // A non-empty number means an insured welfare type in the item overlaps an insured base
        // elsewhere for the same person; the error (code 212) has already been added.
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFile, welfareTypeMap, param, sinSurFileStdBsled, personIndexSinSurBases, results);
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        //获取源参保标准d版本拷贝一份，ID变更，bsed，生效为bse，bsled = sinSurFileStdBsled
        DynamicObject sinSurFileStdDynamicObject = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper, DBSinSurFileStdVersion);

        // A fresh id makes the copy a new record; bsed, bsled and the standard are then
        // overwritten to describe the new period.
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
        // New base records go into a temporary list first and join saveAndAuditSinSurBases only if
        // the whole item succeeds, so a failure part-way through leaves none of them behind.
        List<DynamicObject> saveAndAuditSinSurBasesTemp = new ArrayList<>(10);
        List<DynamicObject> changeSinSurBases = createChangeSinSurBases(param, results, sinSurFile, sinSurStd, bsed, sinSurPersonVersion, sinSurStdVersion, sinSurFileBases, sinSurFileStdDynamicObject, saveAndAuditSinSurBasesTemp, DBSinSurFileStdVersion, welfareTypeMap, sinSurFileBaseMap, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        // null means createChangeSinSurBases has already added an error; an empty list also
        // returns, with the flag still FALSE.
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
     * Builds a first standard link and its bases for a file with no current link. The link runs
     * from bsed to the far end date, and every welfare type of the standard gets a base: those the
     * item passes get its values, and the rest get uninsured defaults.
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
        // The overlap check spans bsed to the far end date because the new records are open-ended.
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
        // Uses the person and standard versions in force at bsed for truncation. A null list means
        // an error was added, and an empty one also leaves the item failed.
        List<DynamicObject> sinSurBases = createSinSurBases(param, results, sinSurFile, sinSurStd, welfareTypeMap, sinSurFileStdId, sinSurPersonVersion, sinSurStdVersion, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        if (sinSurBases == null || sinSurBases.size() == 0) {
            return;
        }
        // Uninsured default bases for the standard's welfare types that the item leaves out go
        // straight into saveSinSurBases.
        createDefaultSinSurBases(saveSinSurBases, param, insuranceItemMap, bsed, sinSurFile, sinSurStd, sinSurFileStdId);
        //修改整体状态为true
        param.put("success", Boolean.TRUE);
        //数据合法，需要保存
        saveSinSurBases.addAll(sinSurBases);
        saveSinSurFileStds.add(sinSurFileStdDynamicObject);
    }

    /**
     * Copies extension params onto the record by matching each key to a property name of the
     * record's entity type; basedata properties get a stub object holding only the id. Returns
     * true after adding code 500 when an assignment throws. Otherwise it returns false, including
     * when extparams is null or a key matches no property.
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

/**
 * 社保档案数据参保数据Helper
 *
 */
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
        // Every new base ends where the new standard-link version ends, as worked out by getBsled.
        Date sinSurFileStdBsled = sinSurFileStd.getDate("bsled");
        // 回写历史数据
        List<DynamicObject> hisBases = new ArrayList<>(10);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        List<Map<String, Object>> sinSurBaseList = (List<Map<String, Object>>) param.get("sinSurFileBases");
        // Entry ids are drawn in one batch of three times the count of item bases plus stored base
        // versions. For example, 2 item bases and 4 stored versions draw 18 ids, and bIndex hands
        // them out in order across all records built below.
        long[] entBIds = DB.genLongIds("t_hcsi_sinsurbaseent", (sinSurBaseList.size() + dbSinSurBases.size()) * 3);
        int bIndex = 0;
        // 是否回写原数据
        boolean isHisBase = false;
        // 流转的业务开始日期小于档案标准中的业务开始日期，则需要回写历史数据
        if (bsed.before(dbSinSurFileStdVersion.getDate("bsed"))) {
            // isHisBase selects the branches below that add uninsured copies starting at the
            // source version's start. When it is false, afterBsedUpdateReduceSinSurBase closes off
            // the source standard's other welfare types instead.
            isHisBase = true;
        } else {
            // The int bIndex is passed by value, so the entry ids used in this call are counted
            // from the entries it added to hisBases, and bIndex moves past them before the loop
            // below.
            afterBsedUpdateReduceSinSurBase(sinSurBaseList, bsed, sinSurBaseMap, sinSurFileStdBsled, dbSinSurFileStdVersion, entBIds, bIndex,
                    welfareTypeMap, hisBases);
            for (DynamicObject hisBase : hisBases) {
                bIndex += hisBase.getDynamicObjectCollection("entryentity").size();
            }
        }
        // One record id per item base, used only in the branch where no stored version exists;
        // idIndex advances only there.
        long[] ids = DB.genLongIds("t_hcsi_sinsurbase", sinSurBaseList.size());
        int idIndex = 0;
        for (Map<String, Object> map : sinSurBaseList) {
            Long welfareTypeId = Long.valueOf(String.valueOf(map.get("welfareTypeId")));
            DynamicObject welfareType = welfareTypeMap.get(welfareTypeId);
            // The stored version of this welfare type in force at bsed, or null if the file had
            // none at that date.
            DynamicObject dbSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed, dbSinSurBases, welfareTypeId);
            boolean insured = (Boolean) map.get("insured");

            // 数据库中没有此福利类别的参保数据版本，需要新建
            if (dbSinSurBaseVersion == null) {
                // 需要回写原数据
                if (isHisBase) {
                    // The new base covers bsed to the new link's end and goes to the temp list
                    // that is saved and approved directly.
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

                    // A copy whose boid points at the new base marks the welfare type uninsured
                    // from the source version's start to the far end date, with each entry's value
                    // cleared and a new entryboid.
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
                    // Same new base as in the branch above, built when bsed is not before the
                    // source version's start.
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
                    // When the source version ends before the far end date, an uninsured copy
                    // covers the time after it. For example, a source ending on day 60 gets a copy
                    // from day 61 to the far end date.
                    if (dbSinSurFileStdVersion.getDate("bsled").compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
                        DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                        copySinSurBase.set("boid", sinSurBase.getLong("id"));
                        copySinSurBase.set("sinsurstd", null);
                        copySinSurBase.set("sinsurfile", sinSurFile);
                        copySinSurBase.set("sinsurfilestd", sinSurFileStd);
                        copySinSurBase.set("bsed",
                                SITDateTimeUtils.addDay(dbSinSurFileStdVersion.getDate("bsled"), 1L));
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
                // A stored version exists, so a changed copy is moved onto the new standard and
                // period, and entries from the item are added to it through createEntry.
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
                // Every entry now on the record gets a fresh entryboid from the shared batch.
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
                    // When the source version's start differs from the stored version's start, an
                    // uninsured copy runs from the source start to the day before the stored
                    // version's start. It keeps the changed record's boid, with values cleared.
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                    copySinSurBase.set("boid", sinSurBase.getLong("boid"));
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("sinsurfile", sinSurFile);
                    copySinSurBase.set("sinsurfilestd", sinSurFileStd);
                    copySinSurBase.set("bsed", dbSinSurFileStdVersion.getDate("bsed"));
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
        // Holds the changed stored versions and the uninsured copies; records created from nothing
        // are in saveAndAuditSinSurBasesTemp instead.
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
        // Appends one entry per listed property to the given collection and returns it. A null
        // return means an error was added and the caller must abandon the item.
        Long welfareTypeId = welfareType.getLong("id");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> insuranceItems = (List<Map<String, Object>>) sinSurFileBaseParam.get("insuranceItem");
        for (Map<String, Object> insuranceItem : insuranceItems) {
            DynamicObject entry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = Long.valueOf(String.valueOf(insuranceItem.get("insurancePropId")));
            Map<Long, DynamicObject> itemMap = insuranceItemMap.get(welfareTypeId);
            DynamicObject item = null;
            if (itemMap != null) {
                item = itemMap.get(insuranceTypeId);
            }
            entry.set("insuranceprop", insuranceTypeId);
            // insuranceitem is set only when the value is filled too: the attribute setting is
            // true, the base is insured and an item is configured for the property. Otherwise the
            // entry carries only the property id.
            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            // 只有参保且存在险种项目时才设置基数值
            if (insuranceTypeAttr.get(insuranceTypeId).booleanValue() && insured && item != null) {
                Long insuranceItemId = item.getLong("id");
                entry.set("insuranceitem", insuranceItemId);
                String truncationCode = null;
                if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                    if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                        // Dimension-based truncation needs the person version at bsed. Without it,
                        // or with no matching code, code 208 is added.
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
                // With no rule, the raw value is stored without the eleven-digit check.
                if (HRStringUtils.isNotEmpty(truncationCode)) {
                    BigDecimal bigDecimalValue =
                            TruncationEnum.getBigDecimalValue(new BigDecimal(String.valueOf(insurancePropValue)), truncationCode);
                    // 整数部分最多11位
                    String[] split = bigDecimalValue.toString().split("\\.");
                    // For example, a truncated 98765432101.25 has an integer part of eleven
                    // characters and passes; one more digit fails with code 211.
                    if (split[0].length() > 11) {
                        Map<Object, Object> result = new HashMap<>(16);
                        String insuranceTypeName;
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
                    entry.set("numvalue", insuranceItem.get("insurancePropValue"));
                }
            }
            sinSurBaseEntries.add(entry);
        }
        return sinSurBaseEntries;
    }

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
        // Uses the standard of the source version, not the requested one. Each welfare type it
        // covers that the item does not pass gets an uninsured copy of its stored version, running
        // from bsed to the new link's end.
        DynamicObjectCollection stdentryentity = DBSinSurStd.getDynamicObjectCollection("stdentryentity");
        // Keyed by welfare type so that a type listed in several standard entries is handled only
        // once.
        Map<Long, DynamicObject> welfareTypeIds = new HashMap<>(16);
        for (DynamicObject dynamicObject : stdentryentity) {
            long welfareTypeId = dynamicObject.getLong("insurtype.id");
            welfareTypeIds.put(welfareTypeId, dynamicObject);
        }
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        for (Map.Entry<Long, DynamicObject> welfareTypeEntry : welfareTypeIds.entrySet()) {
            Long welfareTypeId = welfareTypeEntry.getKey();
            // A type counts as passed only if the item's welfareTypeId resolves in welfareTypeMap
            // to the same id.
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
                if (DBSinSurBaseVersion != null) {
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
                    // Keeps the stored version's boid, so the copy carries on that record's
                    // history.
                    copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("bsed", bsed);
                    copySinSurBase.set("bsled", sinSurFileStdBsled);
                    copySinSurBase.set("welfaretype", SinSurFileStdServiceHelper.getWelfareType(welfareTypeId));
                    copySinSurBase.set("insured", Boolean.FALSE);
                    copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。", "SinSurFileBaseHelper_16", "sit-hcsi-business", new Object[0]));// 该时间段内档案使用的参保标准不存在此险种。
                    DynamicObjectCollection dynamicObjectCollection = copySinSurBase.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        dynamicObject.set("numvalue", null);
                        // Ids are taken from sinSurBaseEntIds one per entry, starting at the index
                        // the caller passed.
                        dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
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
        // For example, take a source version from day 10 to day 40 with standard S. A bsed of day
        // 5 with S ends on day 40, extending the source; day 5 with another standard ends on day
        // 9, just before the source. A bsed of day 15 ends on day 40 whatever the standard.
        Date bsled;
        boolean flag = false;
        if (bsed.before(DBDynamicObject.getDate("bsed"))) {
            flag = true;
        }
        if (flag) {
            // Compares the requested standard with the source version's standard by id.
            if (sinSurStd.getLong("id") == DBDynamicObject.getLong("sinsurstd.id")) {
                bsled = DBDynamicObject.getDate("bsled");
            } else {
                bsled = SITDateTimeUtils.addDay(DBDynamicObject.getDate("bsed"), -1L);
            }
        } else {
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
        // Looks only at stored versions covering bsed, with both ends inclusive. If any of them
        // already uses the same standard, the method returns false.
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);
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
        // Tracks the files accepted so far. It is checked last, so only an item that passes every
        // other check claims its file.
        Set<Long> groupByFileMap = new HashSet<>(params.size());
        // Runs from the last item back, so with two valid items for one file the later one is kept
        // and the earlier one gets code 241.
        paramLoop:
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            if ((Boolean) param.get("success")) {
                param.put("success", Boolean.FALSE);
                Map<Object, Object> result = new HashMap<>(16);
                Object uniqueCode = param.get("uniqueCode");
                Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
                Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                if (sinSurFile == null) {
                    // The query kept only enabled, status-C current versions, so any other id
                    // lands here with code 237.
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不存在或不为已审核状态", "SinSurFileBaseHelper_37", "sit-hcsi-business", new Object[0]), 237);// 档案不存在或不为已审核状态
                    results.add(result);
                } else {
                    Date bsed = (Date) sinSurFileStd.get("bsed");
                    if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                        setErrorInfo(result, uniqueCode, ResManager.loadKDString("生效日期超出限制2999-12-31", "SinSurFileBaseHelper_20", "sit-hcsi-business", new Object[0]), 220);// 生效日期超出限制2999-12-31
                        results.add(result);
                        continue;
                    }
                    Date employeeDate = employeeDateMap.get(sinSurFile.getString("number"));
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
                            // add returns true only when the id was absent, so this catches a
                            // welfare type outside the standard (code 236). The change to the set
                            // does not matter, because the item is abandoned.
                            if (sinSurStdWelfareTypeIds.add(welfareTypeId)) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("不能传递参保标准中不存在的险种", "SinSurFileBaseHelper_36", "sit-hcsi-business", new Object[0]), 236);// 不能传递参保标准中不存在的险种
                                results.add(result);
                                continue paramLoop;
                            }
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
                            // Date.equals compares to the millisecond, so each base's bsed must
                            // match the link's bsed exactly.
                            if (!bsed.equals(sinSurFileBaseBsed)) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种的生效日期要与档案关联参保标准的生效日期相同", "SinSurFileBaseHelper_4", "sit-hcsi-business", new Object[0]), 204);// 险种的生效日期要与档案关联参保标准的生效日期相同
                                results.add(result);
                                continue paramLoop;
                            }
                            String description = (String) sinSurFileBase.get("description");
                            if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                                setErrorInfo(result, uniqueCode, ResManager.loadKDString("备注字段超出长度(100)限制", "SinSurFileBaseHelper_5", "sit-hcsi-business", new Object[0]), 205);// 备注字段超出长度(100)限制
                                results.add(result);
                                continue paramLoop;
                            }
                            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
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
                        // Together with the per-base checks, these two comparisons require the
                        // item's welfare types to equal the standard's. For example, a standard
                        // with {A,B,C} and item bases {A,B} fails with code 206.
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
                        // Groups accepted files by standard for queryPersonIndexSinSurBases.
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
        // Returns true after adding code 213 at the first property that the attribute settings
        // mark as required and that has no value. The attribute map is unboxed directly, so every
        // listed id needs an entry in it.
        for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
            Long insuranceTypeId = Long.valueOf(String.valueOf(inSurAnceProp.get("insurancePropId")));
            if (insuranceTypeAttr.get(insuranceTypeId) && inSurAnceProp.get("insurancePropValue") == null) {
                String insuranceTypeName;
                // Property id 1010 picks the personal contribution base label; any other id picks
                // the employer contribution base label.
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

/**
 * 档案附表帮助类
 */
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
        // Same rules as the eleven-argument validateParams, applied to the first save. Files
        // missing from the status-A query get code 238, and membership in the standard is tested
        // with contains, so the standard's set stays unchanged.
        Set<Long> groupByFileMap = new HashSet<>(params.size());
        paramLoop:
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            if (!(Boolean) param.get("success")) {
                continue;
            }
            param.put("success", Boolean.FALSE);
            Map<Object, Object> result = new HashMap<>(16);
            Object uniqueCode = param.get("uniqueCode");
            Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
            Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
            DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
            if (sinSurFile == null) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不为暂存状态",
                        "SinSurFileBaseHelper_38", "sit-hcsi-business"), 238);
                results.add(result);
                continue;
            }
            Date bsed = (Date) sinSurFileStd.get("bsed");
            if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("生效日期超出限制2999-12-31",
                        "SinSurFileBaseHelper_20", "sit-hcsi-business"), 220);
                results.add(result);
                continue;
            }
            Date employeeDate = employeeDateMap.get(sinSurFile.getString("number"));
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
            if (!validateSinSurStd(sinSurFileStd, sinSurFile, welfarePayerSinSurStd)) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("此生效日期对应的参保标准与参保单位关联参保标准中的不一致",
                        "SinSurFileBaseHelper_17", "sit-hcsi-business"), 217);
                results.add(result);
                continue;
            }
            // Welfare types of the standard's entries; every base in the item must name one of
            // them.
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
            for (DynamicObject dynamicObject : stdentryentity) {
                sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
            List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>) param.get("sinSurFileBases");
            Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBases.size());
            for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
                Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
                if (!sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("不能传递参保标准中不存在的险种",
                            "SinSurFileBaseHelper_36", "sit-hcsi-business"), 236);
                    results.add(result);
                    continue paramLoop;
                }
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
                // Exact Date equality with the link's bsed, down to the millisecond.
                if (!bsed.equals(sinSurFileBaseBsed)) {
                    setErrorInfo(result, uniqueCode, ResManager.loadKDString("险种的生效日期要与档案关联参保标准的生效日期相同",
                            "SinSurFileBaseHelper_4", "sit-hcsi-business"), 204);
                    results.add(result);
                    continue paramLoop;
                }
                String description = (String) sinSurFileBase.get("description");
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
                if (inSurAnceProps == null) {
                    continue paramLoop;
                }
                if ((Boolean) sinSurFileBase.get("insured")) {
                    // 返回 true 表示必录险种属性校验未通过
                    if (validateMustInputInSurAnceProp(results, result, uniqueCode, insuranceTypeAttr, inSurAnceProps,
                            welfareTypeDynamicObject)) {
                        continue paramLoop;
                    }
                }
            }
            // Reached only after every base row passes; a second valid param for an already
            // accepted archive is rejected, with its success flag left FALSE and an error entry
            // added.
            if (!groupByFileMap.add(sinSurFileId)) {
                setErrorInfo(result, uniqueCode, ResManager.loadKDString("档案不能重复",
                        "SinSurFileBaseHelper_41", "sit-hcsi-business"), 241);
                results.add(result);
                continue;
            }
            validSinSurFiles.add(sinSurFile);
            validSinSurStdIds.add(sinSurStd);
            List<DynamicObject> sinSurStdSinSurFiles =
                    sinSurStdSinSurFileMap.computeIfAbsent(sinSurStdId, k -> new ArrayList<>(10));
            sinSurStdSinSurFiles.add(sinSurFile);
            param.put("success", Boolean.TRUE);
        }
    }

    /**
     * For every property id in FILED_INSURANCE_TYPE_ATTR_MAP whose attribute setting is true,
     * requires the item's property list to contain that id. Ids are compared through their string
     * form, so 7, 7L and "7" all match. Returns the list on success, or null after adding code
     * 240.
     */
    private static List<Map<String, Object>> validateInSurAnceProp(List<Map<Object, Object>> results,
            Map<Object, Object> result, Object uniqueCode, Map<String, Object> sinSurFileBase,
            Map<Long, Boolean> insuranceTypeAttr) {
        List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBase.get("insuranceItem");
        for (Map.Entry<String, Long> entrySet : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            Long insurancePropId = entrySet.getValue();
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
        // All saves of the batch share one transaction: standard links first, then bases, which
        // reference the links by id.
        TXHandle txHandle = TX.required();
        try {
            OperationResult operationResult = SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurFileStds, null);
            // Save errors for individual links are reported per item through PkValue; on their own
            // they do not roll back the transaction.
            dealOperationResult(params, results, operationResult);
            // The base save's result goes through checkBaseResult. An exception from it or from
            // either save lands in the catch and rolls back everything.
            SinSurFileStdServiceHelper.checkBaseResult(SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurBases, null));
            txHandle.commit();
        } catch (Exception exception) {
            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();
            // Every item still flagged successful gets the exception's message with code 500,
            // since none of its records were kept.
            for (Map<String, Object> param : params) {
                if ((Boolean) param.get("success")) {
                    Map<Object, Object> result = new HashMap<>(16);
                    Object uniqueCode = param.get("uniqueCode");
                    setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                    results.add(result);
                }
            }
        } finally {
            // close runs on both paths and ends the transaction scope after the commit or the
            // rollback.
            txHandle.close();
        }
    }

    private static void deleteSinSurFileStds(List<Long> deleteSinSurFileStds) {
        if (deleteSinSurFileStds == null || deleteSinSurFileStds.size() <= 0) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter sinSurBaseIdFilter = new QFilter("sinsurfilestd", "in", deleteSinSurFileStds);
        hrBaseServiceHelper.deleteByFilter(new QFilter[] {sinSurBaseIdFilter });
    }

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

    private static void dealOperationResult(List<Map<String, Object>> params, List<Map<Object, Object>> results,
            OperationResult operationResult) {
        // Indexes items by the PkValue set when their link record was built. Items that never got
        // one all share the null key, and the last of them overwrites the others.
        Map<Long, Map<String, Object>> paramsMap = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            paramsMap.put((Long) param.get("PkValue"), param);
        }
        // Nothing is reported when the result is null or successful. Otherwise each error or
        // validation message is matched to its item by primary key and added with code 500.
        if (operationResult != null && !operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                Map<String, Object> param = paramsMap.get(iOperateInfo.getPkValue());
                // Items that already failed are skipped, so they do not get a second error.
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
        // Returns whether the standard is among those linked to the file's payer in the payer's
        // reference version covering bsed. Only the first covering version is consulted, and a
        // payer with no versions or none covering bsed fails.
        Date bsed = (Date) sinSurFileStd.get("bsed");
        long welfarePayerId = sinSurFile.getLong("welfarepayer.id");
        Long sinSurStdId = (Long) sinSurFileStd.get("sinSurStdId");
        List<DynamicObject> coandDimRefVersions = welfarePayerSinSurStd.get(welfarePayerId);
        if (coandDimRefVersions == null) {
            return false;
        }
        for (DynamicObject coandDimRefVersion : coandDimRefVersions) {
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

    private static void dealUpdateData(List<DynamicObject> saveSinSurFileStds, List<DynamicObject> saveSinSurBases,
            Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, Map<String, Object> param,
            List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap,
            Map<Object, DynamicObject> sinSurStdMap, Map<Object, DynamicObject> welfareTypeMap,
            Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
            Map<Long, List<DynamicObject>> employeeVersions, Map<Long, List<DynamicObject>> sinSurStdVersions,
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
            Map<Long, Map<Long, DynamicObject>> insuranceItemMap, Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds) {
        // Rewrites a file's current standard link in place on the first-save path. The TRUE
        // bucket's first record keeps its id, takes the new bsed and standard, and gets fresh
        // bases for the item's welfare types.
        Map<String, Object> sinSurFileStdParam = (Map<String, Object>) param.get("sinSurFileStd");
        Date bsed = (Date) sinSurFileStdParam.get("bsed");
        Long sinSurFileId = (Long) sinSurFileStdParam.get("sinSurFileId");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
        String sinSurFileNumber = sinSurFile.getString("number");
        Long sinSurStdId = (Long) sinSurFileStdParam.get("sinSurStdId");
        DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        // Checked again here even though the caller only takes this path when the bucket exists;
        // code 214 otherwise.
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

        // The overlap check runs to the far end date, because the rewritten link stays open-ended.
        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFile, welfareTypeMap, param, bsledDate, personIndexSinSurBases, results);
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        List<DynamicObject> sinSurFileStds = sinSurFileStdMap.get(Boolean.TRUE);
        DynamicObject sinSurFileStd = sinSurFileStds.get(0);
        DynamicObject sinSurPersonVersion =
                querySinSurPersonVersion(bsed, Long.valueOf(sinSurFile.getLong("employee.id")), employeeVersions);
        DynamicObject sinSurStdVersion = querySinSurStdVersion(sinSurStd, bsed, sinSurStdVersions);
        // The new bases point at the existing link's id.
        List<DynamicObject> sinSurBases =  createSinSurBases(param, results, sinSurFile, sinSurStd, welfareTypeMap, sinSurFileStd.getLong("id"), sinSurPersonVersion, sinSurStdVersion, welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
        if (sinSurBases == null || sinSurBases.size() == 0) {
            return;
        }
        // Dates are compared as formatted days, so different times on the same day count as equal.
        // A changed day or standard adds uninsured defaults for the standard's other welfare
        // types; an unchanged pair copies the stored current bases of those types instead.
        if (!HRDateTimeUtils.format(bsed, "yyyy-MM-dd")
                .equals(HRDateTimeUtils.format(sinSurFileStd.getDate("bsed"), "yyyy-MM-dd"))
                || sinSurFileStd.getLong("sinsurstd.id") != sinSurStdId.longValue()) {
            //修改生效日期或参保标准时，直接覆盖
            createDefaultSinSurBases(saveSinSurBases, param, insuranceItemMap, bsed, sinSurFile, sinSurStd, sinSurFileStd.getLong("id"));
        } else {
            updateDBSinSurBases(saveSinSurBases, allSinSurFileBases, param, sinSurFileNumber, sinSurStd);
        }
        // PkValue is the existing link's id, so save errors map back to this item.
        param.put("PkValue", sinSurFileStd.getLong("id"));
        sinSurFileStd.set("bsed", bsed);
        sinSurFileStd.set("sinsurstd", sinSurStd);
        setUpdateBaseFiled(sinSurFileStd);
        if (setSinSurFileStdExtparams(sinSurFileStd, (Map<String, Object>) sinSurFileStdParam.get("sinSurFileStdExtparams"),
                param, results)) {
            return;
        }
        param.put("success", Boolean.TRUE);
        saveSinSurBases.addAll(sinSurBases);
        saveSinSurFileStds.add(sinSurFileStd);
    }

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
        // Works out which of the standard's welfare types the item leaves out, then re-creates
        // each stored current base of those types as a new record with the same values.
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
        sinSurStdWelfareTypeIds.removeAll(welfareTypeIds);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Expects the file number to have a TRUE bucket of stored bases.
        List<DynamicObject> dynamicObjects = allSinSurFileBases.get(sinSurFileNumber).get(Boolean.TRUE);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long welfareTypeId = dynamicObject.getLong("welfaretype.id");
            if (sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    String propertyName = property.getName();
                    // id and boid are left out so the new record gets its own, and
                    // multilanguagetext is skipped. Any property whose name contains entryentity
                    // is skipped as well, so entries are rebuilt below with only property, item
                    // and value.
                    if (!HRStringUtils.equals(propertyName, "id") && !HRStringUtils.equals(propertyName, "boid") && !HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.contains("entryentity")) {
                        sinSurBase.set(propertyName, dynamicObject.get(propertyName));
                    }
                }
                DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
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
        // Reduces the validated standards to a set of ids, so a standard shared by several items
        // is queried only once.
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
        // Queries once per payer entry with the whole employee set and keys the result by place of
        // welfare. Payers that share a place query it again, and the last result is kept.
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
        // Builds one new base per item welfare type, running from bsed to the far end date and
        // linked to sinSurFileStdId. Returns null after adding an error, so callers drop the item.
        List<DynamicObject> saveSinSurBases = new ArrayList<>(16);
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        Map<String, Object> sinSurFileStd = (Map<String, Object>)param.get("sinSurFileStd");
        Date bsed = (Date)sinSurFileStd.get("bsed");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> sinSurFileBaseParams = (List<Map<String, Object>>)param.get("sinSurFileBases");

        Object uniqueCode = param.get("uniqueCode");

        // One result map serves the whole item, since the first error ends the method.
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
            // welfaretype and sinsurfilestd are set from ids rather than from loaded objects.
            sinSurBase.set("welfaretype", welfareTypeId);
            boolean insured = (boolean)sinSurFileBaseParam.get("insured");
            sinSurBase.set("insured", insured);
            sinSurBase.set("description", sinSurFileBaseParam.get("description"));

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
                // Value and item are filled only when the attribute setting is true, the base is
                // insured and an item is configured. An uninsured base keeps entries that hold
                // only the property id.
                if (insuranceTypeAttr.get(insuranceTypeId) && insured && insuranceItem != null) {
                    // 分录险种是维护到福利待遇上属于参保档案分录需要录入的险种
                    Long insuranceItemId = insuranceItem.getLong("id");
                    sinSurBaseEntry.set("insuranceitem", insuranceItemId);

                    String truncationCode = null;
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
                        String[] split = bigDecimalValue.toString().split("\\.");
                        // An integer part longer than eleven characters fails the item; for
                        // example, 100000000000 has twelve digits and is rejected.
                        if (split[0].length() > 11) {
                            // 整数部分超过11位
                            String insuranceTypeName;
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
                        sinSurBaseEntry.set("numvalue", insurancePropValue);
                    }
                }
                // Set outside the branches, so every entry carries the property id whichever
                // branch ran.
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
        // For example, a standard with welfare types {A,B,C} and an item with {A} gives uninsured
        // bases for B and C. Each has one empty entry per property id in
        // FILED_INSURANCE_TYPE_ATTR_MAP.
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
        // removeAll leaves only the standard's welfare types that the item did not pass.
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
            sinSurBase.set("insured", Boolean.FALSE);

            setCreateBaseFiled(sinSurBase);

            DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
            for (Map.Entry<String, Long> entry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                Long insuranceTypeId = entry.getValue();
                DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
                // insuranceitem is set when one is configured for the type and property; numvalue
                // is never set here.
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
        // Same inclusive date match as the id-based overload, keyed by the standard's id.
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStd.getLong("id"));
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurStdBsed = dynamicObject.getDate("bsed");
                Date sinSurStdBsled = dynamicObject.getDate("bsled");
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
        // Returns the first person version of the employee whose bsed and bsled include the date,
        // with both ends inclusive; null when the employee has none or none covers the date.
        List<DynamicObject> dynamicObjects = employeeVersions.get(employeeId);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurPersonBsed = dynamicObject.getDate("bsed");
                Date sinSurPersonBsled = dynamicObject.getDate("bsled");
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
        // Asks SinSurFileStdServiceHelper, for each insured base of the item, for an insured base
        // of the same welfare type and person over bsed to bsledDate. The first hit adds code 212
        // and returns that record's number; otherwise the method returns null.
        Map<String, Object> sinSurFileStd = (Map<String, Object>)param.get("sinSurFileStd");
        Date bsed = (Date)sinSurFileStd.get("bsed");
        String sinSurFileNumber = sinSurFile.getString("number");
        List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>)param.get("sinSurFileBases");
        for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
            Long welfareTypeId = Long.valueOf(String.valueOf(sinSurFileBase.get("welfareTypeId")));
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

	/**
	 * 参数校验
	 *
	 * @param params
	 *            参数
	 * @param results
	 *            结果集
	 */
	// 参数校验
	private static void mustInputValidate(List<Map<String, Object>> params, List<Map<Object, Object>> results) {
		// Forward pass that resets every item's flag to FALSE. It raises the flag again only when
		// sinSurFileStd has a file id, standard id and bsed, and every base has welfareTypeId,
		// bsed, insured and a property list whose entries all carry insurancePropId.
		loop: for (Map<String, Object> param : params) {
			param.put("success", Boolean.FALSE);
			Map<Object, Object> result = new HashMap<>(16);
			Object uniqueCode = param.get("uniqueCode");
			// 参保标准
			Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
			if (sinSurFileStd == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写档案关联参保标准信息", "SinSurFileBaseHelper_27", "sit-hcsi-business", new Object[0]),
						227);
				results.add(result);
				continue;
			}
			if (sinSurFileStd.get("sinSurFileId") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写社保档案ID字段", "SinSurFileBaseHelper_28", "sit-hcsi-business", new Object[0]),
						228);
				results.add(result);
				continue;
			}

			if (sinSurFileStd.get("sinSurStdId") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写参保标准ID字段", "SinSurFileBaseHelper_29", "sit-hcsi-business", new Object[0]),
						229);
				results.add(result);
				continue;
			}

			if (sinSurFileStd.get("bsed") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写生效日期字段", "SinSurFileBaseHelper_30", "sit-hcsi-business", new Object[0]),
						230);
				results.add(result);
				continue;
			}
			// 参保信息
			List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>) param.get("sinSurFileBases");
			if (sinSurFileBases == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写社保基数设置信息", "SinSurFileBaseHelper_31", "sit-hcsi-business", new Object[0]),
						231);
				results.add(result);
				continue;
			} else {
				// An empty base list passes here; validation later compares it with the standard's
				// welfare types.
				for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
					if (sinSurFileBase.get("welfareTypeId") == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写险种字段", "SinSurFileBaseHelper_32",
								"sit-hcsi-business", new Object[0]), 232);
						results.add(result);
						continue loop;
					}
					if (sinSurFileBase.get("bsed") == null) {
						setErrorInfo(result, uniqueCode,
								ResManager.loadKDString("请填写生效日期字段", "SinSurFileBaseHelper_30", "sit-hcsi-business",
										new Object[0]),
								230);
						results.add(result);
						continue loop;
					}
					if (sinSurFileBase.get("insured") == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写是否参保字段",
								"SinSurFileBaseHelper_33", "sit-hcsi-business", new Object[0]), 233);
						results.add(result);
						continue loop;
					}
					List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBase.get("insuranceItem");
					if (inSurAnceProps == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写险种项目信息字段",
								"SinSurFileBaseHelper_34", "sit-hcsi-business", new Object[0]), 234);
						results.add(result);
						continue loop;
					} else {
						for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
							if (inSurAnceProp.get("insurancePropId") == null) {
								String loadKDString = ResManager.loadKDString("请填写险种属性ID字段", "SinSurFileBaseHelper_35", "sit-hcsi-business",
										new Object[0]);
								setErrorInfo(result, uniqueCode, loadKDString, 235);
								results.add(result);
								// continue loop skips the rest of this item, so only the first
								// missing field is reported.
								continue loop;
							}
						}
					}
				}
			}
			param.put("success", Boolean.TRUE);
		}

	}

	// 设置错误信息
	private static void setErrorInfo(Map<Object, Object> result, Object uniqueCode, String message, int errorCode) {
		// Fills the three keys that callers read from each error map; uniqueCode is copied from
		// the item so the caller can match errors to items.
		result.put("uniqueCode", uniqueCode);
		result.put("message", message);
		result.put("errorCode", errorCode);
	}

	// 设置字段信息
	private static void setCreateBaseFiled(DynamicObject dynamicObject) {
		// Stamps creator and modifier with the current user. Two separate Date objects are made,
		// so create and modify times may differ by a few milliseconds.
		long currUserId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creator", currUserId);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
	}

	// 社保档案修改信息
	private static void setUpdateBaseFiled(DynamicObject dynamicObject) {
		// Leaves the creator fields alone and touches only modifier and modify time.
		long currUserId = RequestContext.get().getCurrUserId();
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
	}

	private static void excuteHisTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results,
			List<DynamicObject> hisChangeSinSurFileStds, List<DynamicObject> hisChangeSinSurBases,
			List<DynamicObject> saveAndAuditSinSurBases) {
		// Writes in this order: changed standard-link versions, with per-item errors mapped
		// through PkValue; new bases saved with status C; then changed and back-filled bases,
		// whose result is not inspected.
		TXHandle txHandle = TX.required();
		try {
			dealOperationResult(params, results, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurFileStds));
			SinSurFileStdServiceHelper.saveDynamicObject(saveAndAuditSinSurBases, "C");
			SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases);
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			// On failure, every item still flagged successful gets code 500.
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			txHandle.close();
		}
	}

	private static void executeHisSinSurFileBasesTransaction(List<Map<String, Object>> params,
			List<Map<Object, Object>> results, List<DynamicObject> hisChangeSinSurBases) {
		// Only base changes are written on this path. Their operation result is not mapped back to
		// items, so only an exception marks them failed.
		TXHandle txHandle = TX.required();
		try {
			SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases);
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			txHandle.close();
		}
	}

	private static void excuteHisTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results,
			List<DynamicObject> hisChangeSinSurFileStds) {
		// Writes standard-link changes only; per-record errors map back to items through PkValue.
		TXHandle txHandle = TX.required();
		try {
			dealOperationResult(params, results, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurFileStds));
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			txHandle.close();
		}

	}

	/**
	 * Checks the records built in this batch against each other for double insurance, which the
	 * per-item checks against stored data could not see. It replaces the contents of the shared
	 * personIndexSinSurBases with batch-only data, so it must run after every item has been built.
	 * Files that clash lose all their records, and the save lists are rebuilt from what remains.
	 */
	private static void validateCurrentParamsInsuredFile(List<Map<String, Object>> params,
			List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap,
			Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, List<DynamicObject> saveSinSurFileStds,
			List<DynamicObject> saveSinSurBases, Map<Object, DynamicObject> welfareTypeMap) {
		// 按照不同的人员任职经历Id匹配不同的参保信息
		personIndexSinSurBases.clear();
		// Files grouped by person index, taken from the links about to be saved.
		Map<Long, List<DynamicObject>> sinSurFileByPersonIndexId = new HashMap<>();
		for (DynamicObject dynamicObject : saveSinSurFileStds) {
			List<DynamicObject> sinSurFilesTemp = sinSurFileByPersonIndexId.computeIfAbsent(dynamicObject.getLong(
					"sinsurfile.personindexid"),
					k -> new ArrayList<>());

			sinSurFilesTemp.add(sinSurFileMap.get(dynamicObject.getLong("sinsurfile.id")));

		}
		// Bases and links are both grouped by file id, so a clash can drop all of a file's records
		// together.
		Map<Long, List<DynamicObject>> sinSurBaseMaps = new HashMap<>(saveSinSurBases.size());
		for (DynamicObject dynamicObject : saveSinSurBases) {
			List<DynamicObject> sinSurBases = sinSurBaseMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"),
					k -> new ArrayList<>());
			sinSurBases.add(dynamicObject);
		}
		Map<Long, List<DynamicObject>> sinSurFileStdMaps = new HashMap<>(saveSinSurFileStds.size());
		for (DynamicObject dynamicObject : saveSinSurFileStds) {
			List<DynamicObject> sinSurFileStds = sinSurFileStdMaps.computeIfAbsent(dynamicObject.getLong(
					"sinsurfile.id"),
					k -> new ArrayList<>());
			sinSurFileStds.add(dynamicObject);
		}
		// 不同的任职经历id存放不同的参保信息，将参保信息，按照不同的人员任职经历进行分组。
		for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileByPersonIndexId.entrySet()) {
			Long personIndexId = entry.getKey();
			Map<String, List<DynamicObject>> map = new HashMap<>();
			List<DynamicObject> sinSurFilesTemp = entry.getValue();
			if (sinSurFilesTemp != null) {
				for (DynamicObject dynamicObject : sinSurFilesTemp) {
					// Only current-version files add bases to the person's map, and the bases are
					// looked up by the file's boid.
					if (dynamicObject.getBoolean("iscurrentversion")) {
						List<DynamicObject> sinSurBases = sinSurBaseMaps.get(dynamicObject.getLong("boid"));
						if (sinSurBases == null) {
							sinSurBases = new ArrayList<>(10);
						}
						// 社保档案参保信息
						List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase",
								k -> new ArrayList<>());
						allSinSurFileSinSurBases.addAll(sinSurBases);
					}
				}
				// 社保档案
				map.put("hcsi_sinsurfile", sinSurFilesTemp);
			}
			// Each person gets a map from entity name to records: the files under hcsi_sinsurfile
			// and their batch bases under hcsi_sinsurbase.
			personIndexSinSurBases.put(personIndexId, map);
		}
		// 险种校验，筛选出可用的参保基数，得到最终可入库的对象
		Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurBaseMaps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<DynamicObject>> next = iterator.next();
			List<DynamicObject> value = next.getValue();
			for (DynamicObject dynamicObject : value) {
				Date bsed = dynamicObject.getDate("bsed");
				Date bsled = dynamicObject.getDate("bsled");
				// Each base's own period and welfare type are checked against the batch data of
				// its file's person.
				DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed,
						dynamicObject.getDynamicObject("sinsurfile"), personIndexSinSurBases,
						dynamicObject.getLong("welfaretype.id"), bsled);
				// On a clash, the iterator removes this file's bases and its links are dropped,
				// and the matching successful item gets code 216. The inner loop then stops, since
				// the file is already out.
				if (insuredSinSurBase != null) {
					// 移除参保信息
					iterator.remove();
					// 移除该社保档案的参保标准
					sinSurFileStdMaps.remove(next.getKey());
					Map<Object, Object> result = new HashMap<>(16);
					for (Map<String, Object> param : params) {
						if (!(boolean) param.get("success")) {
							continue;
						}
						Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
						Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
						if (sinSurFileId.equals(next.getKey())) {
							Object uniqueCode = param.get("uniqueCode");
							setErrorInfo(result, uniqueCode,
									MessageFormat.format(
											ResManager.loadKDString("档案编号{0}：{1}在社保档案{2}同时间段内已传入参保信息，不可重复参保",
													"SinSurFileBaseHelper_43", "sit-hcsi-business", new Object[0]),
											dynamicObject.getString("sinsurfile.number"),
											welfareTypeMap.get(dynamicObject.getLong("welfaretype")).getString("name"),
											insuredSinSurBase.getString("number")),
									216);
							results.add(result);
							break;
						}
					}
					break;
				}
			}
		}
		// The two lists are refilled in place, so the caller's references see the pruned contents.
		saveSinSurFileStds.clear();
		saveSinSurBases.clear();
		for (List<DynamicObject> value : sinSurFileStdMaps.values()) {
			saveSinSurFileStds.addAll(value);
		}
		for (List<DynamicObject> value : sinSurBaseMaps.values()) {
			saveSinSurBases.addAll(value);
		}
	}

	/**
	 * Adds the welfare type of every entry of every given standard to the set.
	 */
	private static void getSinSurStdInsurTypeId(Set<Long> allWelfareTypeIds, DynamicObject[] sinSurStds) {
		for (DynamicObject sinSurStd : sinSurStds) {
			DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdentryentity) {
				allWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
		}
	}

	/**
	 * For each standard, queries the stored bases of its accepted files limited to that standard's
	 * welfare types, and merges the per-person results into one map.
	 */
	private static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(
			Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap, Map<Object, DynamicObject> sinSurStdMap) {
		Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(sinSurStdSinSurFileMap.size());
		for (Map.Entry<Long, List<DynamicObject>> entrySet : sinSurStdSinSurFileMap.entrySet()) {
			Long sinSurStdId = entrySet.getKey();
			DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
			List<Long> welfareTypeIds = new ArrayList<>(10);
			DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdentryentity) {
				welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
			List<DynamicObject> sinSurFiles = entrySet.getValue();
			result.putAll(SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(sinSurFiles, welfareTypeIds));
		}
		return result;
	}
}
