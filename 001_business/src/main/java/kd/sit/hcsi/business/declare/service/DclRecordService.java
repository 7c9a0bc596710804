/*
 * Builds the parameters for opening declaration pages: the person lists, modal dialogs with a
 * close callback, and the calculation progress dialog. It also writes a declaration record's
 * status back from the statuses of its person rows. Both view methods build a DclRecordType for
 * the given period and company sets. They then stamp each of its record DTOs with the op key for
 * the action, and the person-update view also sets its rule and business data. All shown methods
 * are static.
 */
package kd.sit.hcsi.business.declare.service;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.service.type.DclRecordType;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * description: 申报记录表服务
 */
public class DclRecordService implements SocialInsuranceDeclareConstants {
	private static final Log logger = LogFactory.getLog(DclRecordService.class);

	private DclRecordService() {

	}


	/**
	 * Each call returns a new object, even though every shown method is static.
	 */
	public static DclRecordService createInstance() {
		return new DclRecordService();
	}


	/**
	 * 获取人员信息列表
	 * @param taskId taskId
	 * @return  ListShowParameter
	 */
	public static ListShowParameter getDcPersonListForm(Long taskId) {
		// Opens the generic bos_list form over hcsi_dclperson in a new main tab and passes the
		// task id as "sinsurdclrecordId".
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("hcsi_dclperson");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("sinsurdclrecordId", taskId);
		return showParameter;
	}
	/**
	 * 获取人员信息列表
	 * @param dclRecordId dclRecordId
	 * @return  ListShowParameter
	 */
	public static ListShowParameter getDclPersonListForm(Long dclRecordId) {
		ListShowParameter showParameter = new ListShowParameter();
		// Unlike getDcPersonListForm, this uses the dedicated list form and passes the id as
		// "dclRecordId".
		showParameter.setFormId("hcsi_dclpersonlist");
		showParameter.setBillFormId("hcsi_dclperson");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("dclRecordId", dclRecordId);
		return showParameter;
	}

	/**
	 * 获取引入各业务信息窗口
	 * @param pluginName pluginName
	 * @param formId formId
	 * @return  FormShowParameter
	 */
	public static FormShowParameter getFormShowParam(String pluginName, String formId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The form id is used as the callback action id, so the plugin named pluginName can tell
		// which dialog closed.
		formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, formId));
		formShowParameter.setHasRight(true);
		return formShowParameter;
	}

	/**
	 * 计算触发窗口
	 * @param recordId recordId
	 * @param isLaunchCalculate isLaunchCalculate
	 * @param pluginName pluginName
	 * @return  FormShowParameter
	 */
	public static FormShowParameter getLoadingRecordProgressForm(String recordId, boolean isLaunchCalculate, String pluginName) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hcsi_loadingcalculation");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("RECORD_ID", recordId);
		// The record id is passed as text, together with a flag for whether calculation should
		// start.
		formShowParameter.setCustomParam("IS_LAUNCH_CALCULATE", isLaunchCalculate);
		formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "hcsi_loadingcalculation"));
		return formShowParameter;
	}

	/**
	 * 回写申报记录的申报状态
	 * @param dclRecordId dclRecordId
	 * @param opNumber opNumber
	 */
	public static void writeBackDclRecordStatus(Long dclRecordId, String opNumber) {
		// 更新申报记录状态。即 本次申报记录(人员明细) 总数 与 已申报(人员明细) 记录数的关系判定。
		//申报人员总数
		HRBaseServiceHelper helper =new HRBaseServiceHelper("hcsi_dclperson");
		// Counts the person rows of this record, first in total and then with the target status.
		QFilter idFilter = new QFilter("dclrecord","=",dclRecordId);
		String declareStatus = "";
		//标记已申报按钮，则更新状态为 已申报
		if("donothing_mark_declare".equals(opNumber)){
			declareStatus="A";
		}
		//标记没申报按钮，则更新状态为 没申报
		else if("donothing_undeclare".equals(opNumber)){
			declareStatus="C";
		}
		QFilter statusFilter =  new QFilter("dclstatus","=",declareStatus);

		int totalCount = helper.count("hcsi_dclperson",new QFilter[]{idFilter});
		int declaredCount = helper.count("hcsi_dclperson",new QFilter[]{idFilter,statusFilter});

		// The helper is switched to the record entity for the read and the save that follow.
		helper = new HRBaseServiceHelper("hcsi_dclrecord");
		DynamicObject dclRecordDy = helper.queryOne("id, dclstatus", new QFilter(
				"id", "=", dclRecordId).toArray());
		//标记已申报按钮，则更新状态为 已申报
		if("donothing_mark_declare".equals(opNumber)){
			// The record becomes A only if every person row is A, otherwise B. For example, 10
			// persons with 7 in A gives B.
			dclRecordDy.set("dclstatus", totalCount==declaredCount? "A":"B");
		}
		//标记没申报按钮，则更新状态为 没申报
		else if("donothing_undeclare".equals(opNumber)){
			// Undeclare works the same way: C only if all person rows are C, otherwise B. For any
			// other op number the record is saved unchanged.
			dclRecordDy.set("dclstatus", totalCount==declaredCount? "C":"B");
		}
		helper.saveOne(dclRecordDy);
	}

	/**
	 * 获取申报记录列表
	 * @param pageId 页面id
	 * @param periodIds 期间集合
	 * @param companyIds 单位集合
	 * @param recordType 记录类型
	 * @param extendMaps 批量携带参数
	 * @return IDclRecordType
	 */
	public static IDclRecordType getDclRecordListView(String pageId,Set<Long> periodIds,
			Set<Long> companyIds, String recordType,Map<String, Object> extendMaps){
		IDclRecordType dclRecordType = new DclRecordType(pageId,periodIds,
				companyIds,recordType,extendMaps);
		// Every record DTO of the view gets the op key "donothing_gendcrecord".
		dclRecordType.getDclRecordDTOS().forEach(dclRecordDTO -> dclRecordDTO.setOpKey("donothing_gendcrecord"));
		return dclRecordType;
	}

	/**
	 * 更新申报人员数据
	 * @param pageId pageId
	 * @param dclPersonCacheDTO dclPersonCacheDTO
	 * @return IDclRecordType
	 */
	public static Optional<IDclRecordType> getDclPersonListView(String pageId, DclPersonCacheDTO dclPersonCacheDTO){
		// Both sets hold a single element, the period and the insured company from the cached
		// person data.
		Set<Long> periodIds = Collections.singleton(dclPersonCacheDTO.getPeriodId());
		Set<Long> companyIds = Collections.singleton(dclPersonCacheDTO.getInsuredCompanyId());
		// Record type "2" is used, with no extend map.
		IDclRecordType dclRecordType = new DclRecordType(pageId,periodIds,
				companyIds, "2",null);
		// Each DTO is flagged as an update and carries the cached business name, the rule id and
		// the rule version id.
		for (DclRecordDTO dclRecordDTO : dclRecordType.getDclRecordDTOS()) {
			dclRecordDTO.setUpdate(Boolean.TRUE);
			dclRecordDTO.setDclBizName(dclPersonCacheDTO.getDclBizName());
			dclRecordDTO.setDclRecordRuleId(dclPersonCacheDTO.getDclRuleId());
			dclRecordDTO.setDclRecordRuleVId(dclPersonCacheDTO.getDclRuleVId());
			dclRecordDTO.setOpKey("donothing_update_person");
		}
		// Optional.of is used, so the result is never empty.
		return Optional.of(dclRecordType);
	}
}
