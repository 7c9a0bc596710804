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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {

	private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

	private static final String UNIQUE_CODE = "uniqueCode";

	private static final String ERROR_CODE = "errorCode";

	private static final String MESSAGE = "message";

	private static final String SIN_SUR_FILE_STD = "sinSurFileStd";

	private static final String SIN_SUR_FILE_ID = "sinSurFileId";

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
		List<Map<Object, Object>> results = new ArrayList<>(params.size());
		mustInputValidate(params, results);
		Set<Object> sinSurFileIds = new HashSet<>(params.size());
		Set<Object> sinSurStdIds = new HashSet<>(params.size());
		for (Map<String, Object> param : params) {
			// Each entry's "success" flag is read here as a non-null boolean, so the must-input
			// check before this loop has to set it on every param; a missing flag throws on
			// unboxing. Only entries that passed that check feed the ID sets used in the queries
			// below.
			if ((boolean) param.get("success")) {
				sinSurFileIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_FILE_ID));
				sinSurStdIds.add(((Map<String, Object>) param.get(SIN_SUR_FILE_STD)).get(SIN_SUR_STD_ID));
			}
		}
		// 查询社保档案信息
		QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Initial save works only on files still in status A. The adjustment interface below
		// requires status C and the current version, so the two entry points never touch the same
		// file state.
		QFilter sinSurFileStatusFilter = new QFilter("status", "=", "A");
		HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
		// id，档案编号，社保档案ID，缴纳单位、雇员、社保状态及版本信息
		DynamicObject[] sinSurFiles = fileHelper.query("id,number,personindexid,welfarepayer,employee,sinsurstatus,boid,bsed,bsled,iscurrentversion,status"
				, new QFilter[] { sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter });
		// 档案ID-社保档案
		Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// Payer IDs are gathered from every file found, before validation, so that the
		// payer-to-standard lookup covers every file validation may check.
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
		// 社保标准ID-社保标准
		Map<Object, DynamicObject> sinSurStdMap = Arrays.stream(sinSurStds)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		// 所有的福利类型ID
		Set<Long> allWelfareTypeIds = new HashSet<>(16);
		// Welfare type IDs come from the insurance type column on each standard's entries. They
		// drive the attribute settings, the welfare type map and the insurance item rules, so a
		// standard without entries adds none.
		getSinSurStdInsurTypeId(allWelfareTypeIds, sinSurStds);
		// 福利类型ID-保险类型ID-保险类型数据属性设置映射
		Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
				.queryInsuranceTypeAttrSetting(allWelfareTypeIds,
						SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
		DynamicObject[] welfareTypes = hrBaseServiceHelper
				.query(new QFilter[] { new QFilter("id", "in", allWelfareTypeIds) });
		// toMap throws on a duplicate key. Each of these maps relies on the query returning each
		// primary key only once.
		Map<Object, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypes).collect(
				Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
		List<DynamicObject> validSinSurFiles = new ArrayList<>(sinSurFiles.length);
		// Despite its name, this list holds standard objects, not IDs. Validation fills it,
		// together with validSinSurFiles and sinSurStdSinSurFileMap, and later queries read only
		// what validation added.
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
		// Employee and payer IDs are taken only from files that passed validation. This keeps the
		// version and institution lookups to the rows that will be saved.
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
		List<DynamicObject> saveSinSurFileStds = new ArrayList<>(10);
		List<DynamicObject> saveSinSurBases = new ArrayList<>(10);
		for (Map<String, Object> param : params) {
			if ((boolean) param.get("success")) {
				// The flag is reset to false before processing. A param stays marked successful
				// only if the create or update path sets it back to true, so an exception or early
				// return in those paths leaves it counted as failed.
				param.put("success", false);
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
					// The create path runs when the file number has no standards at all, or none
					// under the true key of the returned grouping. Any existing standard under
					// true routes the file to the update path instead.
					dealCreateNewData(saveSinSurFileStds, saveSinSurBases, param, results, sinSurFileMap, sinSurStdMap,
							welfareTypeMap, personIndexSinSurBases, employeeVersions.get(placeOfWelfareId), sinSurStdVersions,
							welfareTypeInsuranceTypeAttrMap, insuranceItemMap);
				} else {
					// The update path also needs allSinSurFileStds and allSinSurFileBases, so it
					// can overwrite the standards and bases that already exist for the file
					// number.
					dealUpdateData(saveSinSurFileStds, saveSinSurBases, allSinSurFileBases, param, results, sinSurFileMap, sinSurStdMap,
							welfareTypeMap, personIndexSinSurBases, employeeVersions.get(placeOfWelfareId), sinSurStdVersions,
							welfareTypeInsuranceTypeAttrMap, insuranceItemMap, allSinSurFileStds);
				}
			}
		}
		// This runs after every param has built its records and before the transaction. It can
		// still reject entries, using the full lists of records that are about to be saved.
		validateCurrentParamsInsuredFile(params,results,sinSurFileMap,personIndexSinSurBases,saveSinSurFileStds,saveSinSurBases, welfareTypeMap);
		// 事务提交
		excuteTransaction(params, results, saveSinSurFileStds, saveSinSurBases);
		// The top-level result is always success. Per-entry outcomes are reported only through the
		// results list.
		return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
	}

	/**
	 * 社保调基接口
	 */
	public static Map<String, Object> hisChangeSinSurFileStdAndBases(List<Map<String, Object>> params) {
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
		// Base adjustment only applies to files in status C that are the current version. This is
		// the reverse of the status A filter used by the initial save.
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
		// Here the welfare type IDs are collected before sinSurStdMap is built. The order does not
		// matter, because both read the same sinSurStds array.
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
		List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(10);
		List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);
		// Adjustment keeps three lists. Changed standards and changed bases are kept apart from
		// bases that are saved and audited, and all three go to the history transaction together.
		List<DynamicObject> saveAndAuditSinSurBases = new ArrayList<>(10);
		for (Map<String, Object> param : params) {
			if ((boolean) param.get("success")) {
				// As in the initial save, the flag is cleared and only dealChangeData can restore
				// it.
				param.put("success", false);
				Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get(SIN_SUR_FILE_STD);
				// 档案ID
				Long sinSurFileId = (Long) sinSurFileStd.get(SIN_SUR_FILE_ID);
				// 档案对象
				DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
				// 所在地社保机构
				Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
				// Every valid param goes through the change path, whatever standards already
				// exist. The existing standards and bases are passed in so the change can be made
				// against them.
				dealChangeData(hisChangeSinSurFileStds, hisChangeSinSurBases, saveAndAuditSinSurBases, param, results,
						sinSurFileMap, sinSurStdMap, welfareTypeMap, personIndexSinSurBases,
						employeeVersions.get(placeOfWelfareId), sinSurStdVersions, welfareTypeInsuranceTypeAttrMap,
						insuranceItemMap, allSinSurFileStds, allSinSurFileBases);
			}
		}
		// 事务提交
		excuteHisTransaction(params, results, hisChangeSinSurFileStds, hisChangeSinSurBases, saveAndAuditSinSurBases);
		// The call always returns an overall success. Failures are reported per param in results.
		return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
	}

}
