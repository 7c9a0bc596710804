/*
 * Creates or changes a social insurance file (hcsi_sinsurfile) and its social insurance person
 * record (hcsi_sinsurperson) for one employee, using data from a collaboration task. synchroInfo
 * takes the employee and person from the first entries of the task's "apiDataList" and looks up
 * the current file for that welfare payer and employee. It also looks up the current person for
 * that employee at the payer's place of welfare. With flowType "1" and no file,
 * createFileAndPerson validates and saves a new file, and a person if none exists; in every other
 * case an existing file goes through exsitFile to changeFile. Every path returns the same map,
 * with "code" 200 or 500 and an "errorMsg" on failure.
 */
package kd.sit.hcsi.business.file;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SyncPersonServiceHelper {

	private static final Log logger = LogFactory.getLog(SyncPersonServiceHelper.class);

	/**
	 * Never throws: any exception, including an empty or missing "hsas_employee" or
	 * "hsas_personhr" list or an unknown welfare payer id, is logged and returned as code 500 with
	 * the exception message. Only the first entry of each list is used.
	 */
	public static Map<String, Object> synchroInfo(DynamicObject data, Map<String, Object> commonDataMap,
			Map<String, Object> taskDataMap) {
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("code", 200);
		try {
			String flowType = (String) commonDataMap.get("flowType");

			long welfarepayerId = data.getLong("welfarepayer.id");
			HRBaseServiceHelper welfarepayerhelper = new HRBaseServiceHelper("sitbs_welfarepayer");
			DynamicObject welfarePayer = welfarepayerhelper.queryOne(welfarepayerId);

			DynamicObject welfarepayertheory = data.getDynamicObject("welfarepayertheory");

			Map<String, Object> apiDataListMap = (Map<String, Object>) taskDataMap.get("apiDataList");
			List<DynamicObject> employees = (List<DynamicObject>) apiDataListMap.get("hsas_employee");
			long employeeId = employees.get(0).getLong("boid");// 员工上层业务id
			Date startdate = employees.get(0).getDate("startdate");// 任职经历 - 生效日期
			// These empty hrpi_employee and hrpi_person objects carry only an id (and, for the
			// employee, startdate and empnumber), so they can be set as references on the new file
			// and person.
			DynamicObject employee = welfarepayerhelper.generateEmptyDynamicObject("hrpi_employee");
			List<DynamicObject> personhrs = (List<DynamicObject>) apiDataListMap.get("hsas_personhr");
			long personId = personhrs.get(0).getLong("boid");
			DynamicObject person = welfarepayerhelper.generateEmptyDynamicObject("hrpi_person");
			employee.set("id", employeeId);
			employee.set("startdate", startdate);
			person.set("id", personId);
			String name = personhrs.get(0).getString("name");
			String empnumber = employees.get(0).getString("empnumber");
			employee.set("empnumber", empnumber);

			logger.info("employee:{},flowType:{},welfarepayer:{},sinsurstatus:{},bsed:{},name{}", employeeId, flowType,
					welfarepayerId, data.getString("sinsurstatus"), data.getDate("bsed"), name);

			// Matches files for this payer and employee whose status is not "E", limited to the
			// current history version by addHisCurrFilter.
			QFilter filter = new QFilter("welfarepayer", "=", welfarepayerId);
			filter.and("employee", "=", employeeId);
			filter.and("status", "!=", "E");
			BaseDataHisHelper.addHisCurrFilter(filter);
			HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
			DynamicObject exsitFile = fileHelper.queryOne(filter.toArray());

			HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
			// The person is matched by employee and place of welfare, not by welfare payer, so two
			// payers with the same place of welfare find the same person record.
			QFilter personFilter = new QFilter("employee", "=", employeeId);
			personFilter.and("placeofwelfare", "=", welfarePayer.getLong("placeofwelfare.id"));
			BaseDataHisHelper.addHisCurrFilter(personFilter);
			DynamicObject exsitperson = personHelper.queryOne(personFilter.toArray());

			// 人的社保关系默认同福利发放地
			if (SITStringUtils.equals(flowType, "1")) {
				// 如果新建流程，已经存在档案则变更
				if (exsitFile != null) {
					return exsitFile(data, resultMap, welfarepayerId, welfarePayer, welfarepayertheory, name, empnumber,
							exsitFile);
				}
				return createFileAndPerson(data, resultMap, welfarepayerId, welfarePayer, welfarepayertheory, employeeId,
						employee, person, name, fileHelper, personHelper, exsitperson);
			}

			// For any flowType other than "1", including null, only a change is possible, so an
			// employee without a file gets code 500 here.
			if (exsitFile != null) {
				return exsitFile(data, resultMap, welfarepayerId, welfarePayer, welfarepayertheory, name, empnumber,
						exsitFile);
			}
			resultMap.put("code", 500);
			resultMap.put("errorMsg", ResManager.loadKDString("{0}({1})未创建社保档案，无法进行变更。",
					"SyncPersonServiceHelper_2", "sit-hcsi-business", name, empnumber));
		} catch (Exception e) {
			logger.error("社保协作接口报错", e);
			resultMap.put("code", 500);
			resultMap.put("errorMsg", e.getMessage());
		}
		return resultMap;
	}

	/**
	 * Reloads the file by primary key, and the change goes ahead only when its status is "C"; any
	 * other status returns code 500 naming the file number.
	 */
	private static Map<String, Object> exsitFile(DynamicObject data, Map<String, Object> resultMap,
			long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarepayertheory, String name,
			String empnumber, DynamicObject exsitFile) {
		HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
		exsitFile = fileHelper.queryOne(exsitFile.getPkValue());
		String fileStatus = exsitFile.getString("status");
		if (SITStringUtils.equals(fileStatus, "C")) {
			return changeFile(data, resultMap, welfarepayerId, welfarePayer, welfarepayertheory, exsitFile);
		}
		resultMap.put("code", 500);
		resultMap.put("errorMsg",
				ResManager.loadKDString("{0}({1})的社保档案({2})不是已审核，无法进行变更。", "SyncPersonServiceHelper_1",
						"sit-hcsi-business", name, empnumber, exsitFile.getString("number")));
		return resultMap;
	}

	/**
	 * Overwrites the payer, the theoretical payer, the management region (taken from the payer's
	 * country), the status, the start date and the employee group, clears the end date bsled, and
	 * runs the "saveafteraudit" operation. On success the code is left at the 200 that synchroInfo
	 * set first.
	 */
	private static Map<String, Object> changeFile(DynamicObject data, Map<String, Object> resultMap,
			long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarepayertheory, DynamicObject exsitFile) {
		exsitFile.set("welfarepayertheory", welfarepayertheory);
		exsitFile.set("manageregion", welfarePayer.get("country"));
		exsitFile.set("welfarepayer", welfarePayer);
		// Escrow staff means a theoretical payer is present and differs from the actual payer:
		// payer 100 with theoretical payer 200 gives TRUE, while theoretical payer 100 or null
		// gives FALSE.
		if (welfarepayertheory != null && welfarepayertheory.getLong("id") != welfarepayerId) {
			exsitFile.set("isescrowstaff", Boolean.TRUE);
		} else {
			exsitFile.set("isescrowstaff", Boolean.FALSE);
		}
		exsitFile.set("welfarepayertheory", welfarepayertheory);
		exsitFile.set("sinsurstatus", data.getString("sinsurstatus"));
		exsitFile.set("bsed", data.getDate("bsed"));
		exsitFile.set("bsled", null);
		exsitFile.set("empgroup", data.get("empgroup"));
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		// Every operation in this class is invoked with these same three variables, which turn off
		// the right and data-permission checks for the call.
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("skipCheckDataPermission", "true");
		operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
		OperationResult saveafteraudit = opImpl.localInvokeOperation("saveafteraudit",
				new DynamicObject[] { exsitFile }, operateOption);
		if (!saveafteraudit.isSuccess()) {
			resultMap.put("code", 500);
			putErrMsg(resultMap, saveafteraudit);
		}
		return resultMap;
	}

	/**
	 * 如果已经存在人员，则只保存档案，不保存人员信息
	 */
	private static Map<String, Object> createFileAndPerson(DynamicObject data, Map<String, Object> resultMap,
			long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarepayertheory, long employeeId,
			DynamicObject employee, DynamicObject person, String name, HRBaseServiceHelper fileHelper,
			HRBaseServiceHelper personHelper, DynamicObject exsitperson) {
		// Order matters: the file and then, if needed, the person are checked with
		// "donothing_savevalidator", and nothing is saved until both checks pass. The person is
		// saved only after the file save succeeds, so a failed check never leaves a file without
		// its person.
		DynamicObject newFile = getNewFileDy(data, welfarepayerId, welfarePayer, welfarepayertheory, employeeId,
				employee, person, name, fileHelper);
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("skipCheckDataPermission", "true");
		operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
		// 同时创建人员
		DynamicObject newPerson = personHelper.generateEmptyDynamicObject();
		OperationServiceImpl fileOpImpl = new OperationServiceImpl();
		OperateOption fileOperateOption = OperateOption.create();
		fileOperateOption.setVariableValue("ishasright", "true");
		fileOperateOption.setVariableValue("skipCheckDataPermission", "true");
		fileOperateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
		OperationResult fileValidator = fileOpImpl.localInvokeOperation("donothing_savevalidator",
				new DynamicObject[] { newFile }, fileOperateOption);
		if (!fileValidator.isSuccess()) {
			resultMap.put("code", 500);
			putErrMsg(resultMap, fileValidator);
			return resultMap;
		}
		// When a person already exists it is reused as is; only the file is created.
		if(exsitperson ==null) {
			newPerson.set("employee", employee);
			newPerson.set("placeofwelfare", welfarePayer.get("placeofwelfare"));
			newPerson.set("person", person);
			newPerson.set("org", welfarePayer.get("org"));
			newPerson.set("bsed", data.getDate("bsed"));
			newPerson.set("bsled", null);
			// The creator is the user of the current request, the same as on the new file.
			newPerson.set("creator", RequestContext.get().getCurrUserId());
			OperationServiceImpl personOpService = new OperationServiceImpl();
			OperateOption personOption = OperateOption.create();
			personOption.setVariableValue("ishasright", "true");
			personOption.setVariableValue("skipCheckDataPermission", "true");
			personOption.setVariableValue("skipCheckSpecialDataPermission", "true");
			OperationResult validator = personOpService.localInvokeOperation("donothing_savevalidator",
					new DynamicObject[] { newPerson }, personOption);
			if (!validator.isSuccess()) {
				resultMap.put("code", 500);
				putErrMsg(resultMap, validator);
				return resultMap;
			}
		}
		// 档案和人员一并校验完毕，如果信息没有问题的话则保存

		OperationResult saveResult = opImpl.localInvokeOperation("save", new DynamicObject[] { newFile },
				operateOption);
		if (saveResult.isSuccess()) {
			// The returned code depends only on the file save; the OperationResult of this person
			// save is not read.
			if(exsitperson ==null) {
				OperationServiceImpl personOpService = new OperationServiceImpl();
				OperateOption personOption = OperateOption.create();
				personOption.setVariableValue("ishasright", "true");
				personOption.setVariableValue("skipCheckDataPermission", "true");
				personOption.setVariableValue("skipCheckSpecialDataPermission", "true");
				personOpService.localInvokeOperation("save", new DynamicObject[] { newPerson }, personOption);
			}
			resultMap.put("code", 200);
		} else {
			resultMap.put("code", 500);
			putErrMsg(resultMap, saveResult);
		}
		return resultMap;
	}

	/**
	 * Uses the message of the first error or validation entry. If there is none, the
	 * OperationResult object itself is stored as errorMsg instead of a string.
	 */
	private static void putErrMsg(Map<String, Object> resultMap, OperationResult saveResult) {
		List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
		if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
			resultMap.put("errorMsg", allErrorOrValidateInfo.get(0).getMessage());
		} else {
			resultMap.put("errorMsg", saveResult);
		}
	}

	/**
	 * Builds an unsaved file with a fresh id from ID.genLongId and a number from the code rule.
	 * The number is generated for the org id in data, while the file's org is taken from the
	 * welfare payer. The name comes from the personhr entry, and the file status is left to the
	 * new object's defaults.
	 */
	private static DynamicObject getNewFileDy(DynamicObject data, long welfarepayerId, DynamicObject welfarePayer,
			DynamicObject welfarepayertheory, long employeeId, DynamicObject employee, DynamicObject person,
			String name, HRBaseServiceHelper fileHelper) {
		DynamicObject newFile = fileHelper.generateEmptyDynamicObject();

		// The employee is set before CodeRuleHelper.getNumber receives newFile.
		newFile.set("employee", employee);
		long newId = ID.genLongId();
		String number = CodeRuleHelper.getNumber(newFile, data.getString("org.id"));
		newFile.set("id", newId);
		newFile.set("number", number);
		newFile.set("name", name);
		newFile.set("org", welfarePayer.get("org"));
		newFile.set("person", person);
		newFile.set("welfarepayer", welfarePayer);
		newFile.set("welfarepayertheory", welfarepayertheory);
		newFile.set("manageregion", welfarePayer.get("country"));
		newFile.set("creator", RequestContext.get().getCurrUserId());
		// Same escrow rule as in changeFile: TRUE only when the theoretical payer exists and its
		// id differs from welfarepayerId.
		if (welfarepayertheory != null && welfarepayertheory.getLong("id") != welfarepayerId) {
			newFile.set("isescrowstaff", Boolean.TRUE);
		} else {
			newFile.set("isescrowstaff", Boolean.FALSE);
		}
		newFile.set("sinsurstatus", data.getString("sinsurstatus"));
		newFile.set("bsed", data.getDate("bsed"));
		// The end date is left empty so the new file has no end date.
		newFile.set("bsled", null);
		newFile.set("empgroup", data.get("empgroup"));
		return newFile;
	}

}
