/*
 * Drives an edit form for a file record that ties an HR employee to a paying unit and management
 * region, and keeps a second, embedded person form in step with it. In add-new mode an extra form
 * is opened inside the page, and its page id is kept in the page cache under personPageId; every
 * later step reaches that child through this id and skips the child when none is found. Field
 * changes fill derived values, ask for confirmation and reload the child from stored person data.
 * Saving validates both forms first and stores the child afterwards. Closing lists unsaved changes
 * from both forms. Page-cache flags carry state between the change handlers, the confirm callbacks
 * and the save handlers.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.business.file.SinsurPersonServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileEdit extends AbstractBasePlugIn implements SinsurFileConstants, BeforeF7SelectListener {

	private static final Log LOG = LogFactory.getLog(SinsurFileEdit.class);
	private static final String KEY_ADVYOOLBAR = "advtoolbar";
	private static final String KEY_BSED = "bsed";
	/**
	 * Page-cache flag set just before a declined change is rolled back, so the propertyChanged
	 * event raised by the rollback skips the confirm once and removes the flag.
	 */
	private static final String IS_SET_OLD_VALUE = "isSetEmployeeToOldValue";
	/**
	 * Callback ids routed in confirmCallBack: the two change ids reach the accept-or-rollback
	 * handlers, and the region id reaches confirmAfterModify.
	 */
	private static final String CALLBACKID_EMPLOYEECHANGED = "callbackid_employeeChanged";
	private static final String CALLBACKID_WELFAREPAYER = "callbackid_welfarepayerChanged";
	private static final String CALLBACK_REGION = "callbackRegion";
	/**
	 * Page-cache flag, present only after refreshSinsurPersonInfo found an existing person record;
	 * while it is set, save neither validates nor stores the embedded form.
	 */
	private static final String CACHE_ISNOTSAVEPERSON = "isNotSavePersion";

	@Override
	public void beforeBindData(EventObject eventObject) {
		setTipsByHrcs();
		opButtonControl();
		List<Long> empgoupIds =  SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
		QFilter qFilter = new QFilter("id", "in", empgoupIds);
		BasedataEdit empgoupEdit = this.getControl("empgroup");
		empgoupEdit.setQFilter(qFilter);
        getModel().setDataChanged(false);
	}

	private void setTipsByHrcs() {
		// The same tip setup is applied to both the bsed and the bsled fields.
		SinsurFileServiceHelper.setTipsByHrcs(getView(), KEY_BSED);
		SinsurFileServiceHelper.setTipsByHrcs(getView(), "bsled");
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		boolean isescrowstaff = this.getModel().getDataEntity().getBoolean("isescrowstaff");
		setForEscrowstaff(isescrowstaff, "afterBindData");
	}

	/**
	 * The embedded person form exists only in add-new mode: there employeehr becomes required, the
	 * toolbar is hidden, the panel style is set and the child form is opened. In any other mode
	 * the child's container is hidden, so every later personPageId lookup finds no view.
	 */
	private void opButtonControl() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			BasedataEdit employeehr = getView().getControl("employeehr");
			employeehr.setMustInput(true);
			getView().setVisible(false, KEY_ADVYOOLBAR);
			// Encoded style text, passed unchanged as the cstyles metadata of the flexpanelap
			// panel.
			String customeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cblxuJCB7XG7CoMKgbWFyZ2luOiAxMHB4ICFpbXBvcnRhbnQ7XG7CoH1cblxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57SgaG92ZXLmlYjmnpxcbsKgICovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKBcbiovXG4vKipcbiQgPiBkaXYge1xuwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuICovXG4ifQ==";
			setCustomCstyles("flexpanelap",customeStyle);
			embedPersonPage();
		} else {
			getView().setVisible(false,"addtaxfileflex");
			AdvContainer fileAdvconap = getView().getControl("advconap");
			fileAdvconap.setCollapseable(true);
		}
	}


	/**
	 * Builds a two-entry metadata map holding the control id and its style and pushes it to the
	 * client through updateControlMetadata.
	 */
	private void setCustomCstyles(String key,String cstyles) {
		Map<String,Object> ctl = new HashMap<>(2);
		ctl.put("id",key);
		ctl.put("cstyles",cstyles);
		getView().updateControlMetadata(key,ctl);
	}

	private void embedPersonPage() {
		// Opens the hcsi_sinsurperson form inside the addtaxfileflex container. Its page id must
		// be cached because getView(pageId) is the only way other handlers find the child view.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("addtaxfileflex");
		showParameter.setFormId("hcsi_sinsurperson");
		getView().showForm(showParameter);
		getView().getPageCache().put("personPageId",showParameter.getPageId());
	}

	@Override
	public void registerListener(EventObject eventObject) {
		addClickListeners(KEY_ADVYOOLBAR);
		BasedataEdit empgroup = (BasedataEdit) this.getControl("empgroup");
		empgroup.addBeforeF7SelectListener(this);

		BasedataEdit payRollRegion = (BasedataEdit) this.getControl("manageregion");
		payRollRegion.addBeforeF7SelectListener(this);
		BasedataEdit welfarepayer = (BasedataEdit) this.getControl("welfarepayer");
		welfarepayer.addBeforeF7SelectListener(this);
		BasedataEdit welfarepayertheory = (BasedataEdit) this.getControl("welfarepayertheory");
		welfarepayertheory.addBeforeF7SelectListener(this);
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		switch (operate.getOperateKey()) {
		case "save":
			/*先校验档案，再校验社保人员信息*/
			OperateOption fileOption = OperateOption.create();
			OperationResult validatefileResult = getView().invokeOperation("donothing_savevalidator",fileOption);
			if(!validatefileResult.isSuccess()){
				LOG.info("SinsurFileEdit.beforeDoOperation.save.savefile.validator.result.getMessage()= {}", validatefileResult.getMessage());
				args.setCancel(true);
				return;
			}

			String isNotSavePersion = this.getPageCache().get(CACHE_ISNOTSAVEPERSON);
			// Null when the form was not opened in add-new mode, so child validation is skipped.
			IFormView personView = getView().getView(getView().getPageCache().get("personPageId"));
			if(isNotSavePersion == null && personView != null){
				OperateOption option = OperateOption.create();
				DynamicObject fileDy = getModel().getDataEntity();

				option.setVariableValue("employeeId",fileDy.getString("employee.id"));
				option.setVariableValue("placeofwelfare",fileDy.getString("welfarepayer.placeofwelfare.id"));

				// The file's current person, employee and place-of-welfare ids are copied into the
				// child model before it is validated, so the child's validator checks the
				// selection being saved. The employee and place ids also go in as operation
				// variables.
				personView.getModel().setValue("person",fileDy.getString("person.id"));
				personView.getModel().setValue("employee",fileDy.getString("employee.id"));
				personView.getModel().setValue("placeofwelfare",fileDy.getString("welfarepayer.placeofwelfare.id"));

				OperationResult validateResult = personView.invokeOperation("donothing_savevalidator",option);
				if(!validateResult.isSuccess()){
					LOG.info("SinsurFileEdit.beforeDoOperation.save.saveperson.validator.result.getMessage()= {}", validateResult.getMessage());
					getView().showOperationResult(validateResult);
					args.setCancel(true);
				}
			}
			break;
		case "showhisversion":
			args.setCancel(true);
			SinsurFileServiceHelper.showRelatedPage("20010s", getView());
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	private boolean validatePartTimeCombineField() {
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		OperationResult operationResult = args.getOperationResult();
		switch (args.getOperateKey()) {
		case "edit":
			break;
		case "save":
			if (null == operationResult || !operationResult.isSuccess())
				break;
			afterSaveDoOperation();
			String customStatus = (String) this.getView().getFormShowParameter().getCustomParam("customStatus");
			if("ADDNEW".equals(customStatus)){
				this.getView().getParentView().invokeOperation("refresh");
				this.getView().sendFormAction(this.getView().getParentView());
				getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
				this.getView().getPageCache().put("afterconfirm","true");
				this.getView().close();
			}
			break;
		case "modifyafteraudit":
			// After modifyafteraudit the bsled field is made visible.
			setFieldEnable();
			break;
		case "saveafteraudit":
			break;
		case "audit":
			// Removes the marker text from a message once validation has passed; for example "Done
			// sinsurfilecertwarn" becomes "Done ". The case then falls into default, which does
			// nothing.
			String message = operationResult.getMessage();
			if (SITStringUtils.isNotEmpty(message) && message.contains("sinsurfilecertwarn")) {
				ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
				if (validateResult.isSuccess()) {
					String result = message.replace("sinsurfilecertwarn", "");
					operationResult.setMessage(result);
				}
			}
		default:
			break;
		}
	}

	/**
	 * Runs only after the file save has succeeded. The child entity is saved only when the form is
	 * embedded and no stored person record was loaded into it.
	 */
	private void afterSaveDoOperation() {
		LOG.info("SalaryTaxFileRelViewHelper.afterSaveDoOperation...00000......");
		String isNotSavePersion = this.getPageCache().get(CACHE_ISNOTSAVEPERSON);
		IFormView personView = getView().getView(getView().getPageCache().get("personPageId"));
		if(isNotSavePersion == null && personView != null){
			DynamicObject personEntity = personView.getModel().getDataEntity();
			SinsurPersonServiceHelper.savePerson(personEntity);
		}
	}



	private void collectOperationResult(OperationResult validateOperationResult, OperationResult operationResult) {
		if (!operationResult.isSuccess()) {
			validateOperationResult.setSuccess(false);
			List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
			for (IOperateInfo operateInfo : operateInfos) {
				validateOperationResult.addErrorInfo((OperateErrorInfo) operateInfo);
			}
			String msg = operationResult.getMessage();
			if (msg != null) {
				validateOperationResult.setMessage(msg);
			}
		}
	}

	/**
	 * setFieldEnable. 审核后修改时显示bsled字段.
	 *
	 */
	private void setFieldEnable() {
		getView().setVisible(true,"bsled");
	}

	/**
	 * 刷新父页面.
	 *
	 * @param salaryFileVidNew
	 *            salaryFileVidNew.
	 */
	private void updatePreview(Object salaryFileVidNew) {
		IFormView view = this.getView();
		OperateOption opParam = OperateOption.create();
		opParam.setVariableValue("afterSaveOrChange", "true");
		if (salaryFileVidNew != null) {
			opParam.setVariableValue("salaryFileVidNew", String.valueOf(salaryFileVidNew));
		}
		view.getParentView().invokeOperation("refresh",opParam);
		view.sendFormAction(view.getParentView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// 数据更改监听事件.
		String fieldKey = args.getProperty().getName();
		// Only the first entry of the change set is read, as the old and new value of the single
		// changed field.
		ChangeData changeData = args.getChangeSet()[0];
		// 修改前的值
		Object oldValue = changeData.getOldValue();
		// 修改后的值.
		Object newValue = changeData.getNewValue();
		switch (fieldKey) {
		case "employeehr":
			// 设置 人员及档案编码
			setEmployee();
			// 提示框处理
			if(this.getPageCache().get(IS_SET_OLD_VALUE) != null){
				this.getPageCache().remove(IS_SET_OLD_VALUE);
			} else {
				employeePropertyChanged(newValue,oldValue);
			}

			IFormView personView = getView().getView(getView().getPageCache().get("personPageId"));
			// The new employeehr id is passed to the child view and pushed to the client; nothing
			// happens when the field was cleared.
			if(personView != null && newValue != null){
				SinsurFileServiceHelper.setPersonViewPercre(personView,((DynamicObject)newValue).getLong("id"));
				this.getView().sendFormAction(personView);
			}

			break;
		case "welfarepayer":
			//提示框处理
			if(this.getPageCache().get(IS_SET_OLD_VALUE) != null){
				this.getPageCache().remove(IS_SET_OLD_VALUE);
			} else {
				welfarepayerPropertyChanged(newValue,oldValue);
			}

			break;
		case "manageregion":
			// 提示框处理
			checkConfirmPage(oldValue);
			break;
		case "isescrowstaff":
			setForEscrowstaff(newValue, "propertyChanged");
			break;
		case "bsed":
			// Falls into default after the child's bsed has been synced.
			setPersonBsed(oldValue);
		default:
			break;

		}
	}

	/**
	 * 当社保人员的bsed为空或者与档案bsed原值相同时，将档案的bsed赋值给社保人员
	 * @param oldValue 档案bsed原值
	 */
	private void setPersonBsed(Object oldValue) {
		IFormView personView = getView().getView(getView().getPageCache().get("personPageId"));
		if(personView != null){
			DynamicObject personDy = personView.getModel().getDataEntity();
			DynamicObject fileDy = getModel().getDataEntity();
			// The child keeps a bsed the user set separately. Example: file bsed moves from D1 to
			// D2; a child bsed of D1 or empty becomes D2, while a child bsed of D3 stays D3.
			if(personDy.get("bsed") == null || personDy.getDate("bsed").equals(oldValue)){
				personView.getModel().setValue("bsed",fileDy.get("bsed"));
				getView().sendFormAction(personView);
			}
		}
	}

	/**
	 * newValue must be a Boolean. When true, welfarepayertheory is shown and required, and it is
	 * cleared only when the user toggles the flag. When false, it is hidden and set to the current
	 * welfarepayer whenever their ids differ.
	 */
	private void setForEscrowstaff(Object newValue, String callby) {
		if ((Boolean) newValue) {
			this.getView().setVisible(true, "welfarepayertheory");
			BasedataEdit welfarepayertheoryEdit = getView().getControl("welfarepayertheory");
			welfarepayertheoryEdit.setMustInput(true);
			if ("propertyChanged".equals(callby)) {
				this.getModel().setValue("welfarepayertheory", null);
			}
		} else {
			this.getView().setVisible(false, "welfarepayertheory");
			DynamicObject dy = this.getModel().getDataEntity();
			if (dy.getLong("welfarepayertheory.id") != dy.getLong("welfarepayer.id")) {
				this.getModel().setValue("welfarepayertheory", this.getModel().getValue("welfarepayer"));
			}
		}
	}

	private void setEmployee() {
		// The employee, person and number values are set between beginInit and endInit, the
		// model's initialization mode. The number field is then refreshed on the client with
		// updateView.
		this.getModel().beginInit();
		DynamicObject dy = this.getModel().getDataEntity().getDynamicObject("employeehr");
		if (dy != null) {
			this.getModel().setValue("employee", dy.getPkValue());
			this.getModel().setValue("person", dy.getLong("person.id"));
			//设置缴纳档案编码
			DynamicObject fileDy = getModel().getDataEntity();
			// The number is generated by the code rule helper from the current entity and its org
			// id. beforePropertyChanged gives back the previous number before this runs.
			String number = CodeRuleHelper.getNumber(fileDy,fileDy.getString("org.id"));
			this.getModel().setValue("number", number);
			this.getView().updateView("number");
		} else {
			// Clearing employeehr also clears employee and person; the number already generated is
			// kept.
			this.getModel().setValue("employee", null);
			this.getModel().setValue("person", null);
		}
		this.getModel().endInit();
	}

	private void refreshSinsurPersonInfo(){
		// Looks up a stored person record by employee id and place-of-welfare id. If one is found,
		// its six fields are copied into the child, fs_baseinfo is locked and the skip-save flag
		// is set. If none is found, the flag is removed, the fields are emptied, bsed is taken
		// from the file and fs_baseinfo is unlocked.
		IFormView personView = getView().getView(getView().getPageCache().get("personPageId"));
		if(personView != null){
			DynamicObject fileDy = getModel().getDataEntity();
			Long employeeId = fileDy.getLong("employee.id");
			Long placeofwelfareId = fileDy.getLong("welfarepayer.placeofwelfare.id");
			DynamicObject personDy = SinsurPersonServiceHelper.getSinsurPerson(employeeId,placeofwelfareId);
			if(personDy!=null){
				personView.getModel().setValue("registertype",personDy.get("registertype"));
				personView.getModel().setValue("category",personDy.get("category"));
				personView.getModel().setValue("sinsuraccount",personDy.get("sinsuraccount"));
				personView.getModel().setValue("housingfundac",personDy.get("housingfundac"));
				personView.getModel().setValue("bsed",personDy.get("bsed"));
				personView.getModel().setValue("comment",personDy.get("comment"));
				personView.setEnable(false, "fs_baseinfo");
				getPageCache().put(CACHE_ISNOTSAVEPERSON,"true");
				// Reset so that filling the child by code does not count as unsaved changes in
				// beforeClosed.
				personView.getModel().setDataChanged(false);
				this.getView().sendFormAction(personView);
			}else{
				getPageCache().remove(CACHE_ISNOTSAVEPERSON);
				personView.getModel().setValue("registertype",null);
				personView.getModel().setValue("category",null);
				personView.getModel().setValue("sinsuraccount",null);
				personView.getModel().setValue("housingfundac",null);
				personView.getModel().setValue("comment",null);
				personView.getModel().setValue("bsed",fileDy.get("bsed"));
				personView.setEnable(true, "fs_baseinfo");
				personView.getModel().setDataChanged(false);
				this.getView().sendFormAction(personView);
			}
		}
	}

	/**
	 * checkConfirmPage.变更地区确认窗口.
	 *
	 * @param oldValue
	 *            oldValue.
	 */
	private void checkConfirmPage(Object oldValue) {
		// Asks only when a welfarepayer is set and a previous region existed. The old region id
		// goes with the confirm as a string and is restored if the user cancels. Example: region
		// 101 changed to 202 with a payer set; the custom value "101" is restored on Cancel, and
		// on OK the payer is cleared.
		Object payrollgroup = this.getModel().getDataEntity().get("welfarepayer");
		boolean condition = null == payrollgroup || null == oldValue;
		if (condition){
			return;
		}
		Object regionId = ((DynamicObject)oldValue).get("id");
		String customValue = "";
		if(regionId != null){
			customValue = String.valueOf(regionId);
		}
		String tips = ResManager.loadKDString("切换后将清空“实际参保单位”，请确定是否切换。","SinsurFileEdit_0", "sit-hcsi-formplugin");
		this.getView().showConfirm(
				tips, "", MessageBoxOptions.OKCancel, null,
				new ConfirmCallBackListener(CALLBACK_REGION), null,customValue);
	}

	private void employeePropertyChanged(Object newValue,Object oldValue){
		// The old employeehr id is saved in the SIT page cache so that a No answer can restore it.
		// A first selection, with no old value, reloads the child at once without asking.
		if(oldValue != null){
			SITPageCache pageCache = new SITPageCache(this.getView());
			pageCache.put("employeehr",((DynamicObject)oldValue).getLong("id"));
			this.getView().showConfirm(ResManager.loadKDString("更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？","SinsurFileEdit_8", "sit-hcsi-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CALLBACKID_EMPLOYEECHANGED, this));
		} else {
			refreshSinsurPersonInfo();
		}
	}

	private void welfarepayerPropertyChanged(Object newValue,Object oldValue){
		// Same flow as employeePropertyChanged, for welfarepayer and its own callback id.
		if(oldValue != null){
			SITPageCache pageCache = new SITPageCache(this.getView());
			pageCache.put("welfarepayer",((DynamicObject)oldValue).getLong("id"));
			this.getView().showConfirm(ResManager.loadKDString("更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？","SinsurFileEdit_0", "sit-hcsi-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CALLBACKID_WELFAREPAYER, this));
		} else {
			refreshSinsurPersonInfo();
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		switch (messageBoxClosedEvent.getCallBackId()) {
		case CALLBACKID_EMPLOYEECHANGED:
			confirmAfterChangePerson(messageBoxClosedEvent.getResult());
			break;
		case CALLBACKID_WELFAREPAYER:
			confirmAfterChangeWelfarepayer(messageBoxClosedEvent.getResult());
			break;
		// On Yes, afterconfirm is cached and the data-changed flag reset before close is invoked,
		// so beforeClosed takes its early-return path instead of prompting again.
		case "continue_close":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				SITPageCache pageCache = new SITPageCache(this.getView());
				pageCache.put("afterconfirm", true);
				this.getModel().setDataChanged(false);
				this.getView().invokeOperation("close");
			}
			break;
		case CALLBACK_REGION:
			confirmAfterModify(messageBoxClosedEvent);
			break;
		default:
			break;
		}
	}

	private void confirmAfterChangePerson(MessageBoxResult result){
		// Setting the old id back raises propertyChanged again; the flag set just before makes
		// that pass skip the confirm. Any other answer reloads the child from the new selection.
		if(result == MessageBoxResult.No){
			getPageCache().put(IS_SET_OLD_VALUE,"true");
			SITPageCache pageCache = new SITPageCache(this.getView());
			getModel().setValue("employeehr",pageCache.get("employeehr",Long.class));
		} else {
			refreshSinsurPersonInfo();
		}
	}

	private void confirmAfterChangeWelfarepayer(MessageBoxResult result){
		// Same rollback or reload as confirmAfterChangePerson, applied to welfarepayer.
		if(result == MessageBoxResult.No){
			getPageCache().put(IS_SET_OLD_VALUE,"true");
			SITPageCache pageCache = new SITPageCache(this.getView());
			getModel().setValue("welfarepayer",pageCache.get("welfarepayer",Long.class));
		} else {
			refreshSinsurPersonInfo();
		}
	}

	private void confirmAfterModify(MessageBoxClosedEvent event) {
		// Cancel puts back the old region, carried as the confirm's custom value, in init mode.
		// Any other answer sets welfarepayer to null directly on the data entity rather than
		// through the model, and then refreshes that field on the client.
		if (MessageBoxResult.Cancel.equals(event.getResult())) {
			IDataModel model = this.getModel();
			model.beginInit();
			model.setValue("manageregion", event.getCustomVaule());
			model.endInit();
			getView().updateView("manageregion");
		} else {
			this.getModel().getDataEntity().set("welfarepayer", null);
			this.getView().updateView("welfarepayer");
		}
	}

	/**
	 * 为字段过滤数据.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String fieldKey = arg.getProperty().getName();
		switch (fieldKey) {
		case "manageregion":
			// 社保管理属地
			addPayRollRegionFilter(arg);
			break;
		case "welfarepayer":
			//实际参保单位
			addWelfarepayerFilter(arg);
			break;
		default:
			break;
		}
	}

	/**
	 * 维护社保管理属地的过滤数据.
	 *
	 * @param arg
	 *            arg.
	 */
	private void addPayRollRegionFilter(BeforeF7SelectEvent arg) {
		// Users who are not super users are limited to the country ids granted by the given
		// permission item. A null set adds no filter.
		Set<Long> countrySetByPermItem = SITPermissionServiceHelper.getCountrySetByPermItem("2AXKDRPJUQ77", "hcsi_sinsurfile", "47156aff000000ac");
		if (!SITPermissionServiceHelper.isSuperUser() && countrySetByPermItem != null) {
			arg.addCustomQFilter(new QFilter("id", "in", countrySetByPermItem));
		}
	}

	private void addWelfarepayerFilter(BeforeF7SelectEvent arg){
		// Both checks always run, so with both region and org empty the user sees two tips and the
		// lookup is cancelled. getLong gives 0 for an empty reference, which is what the checks
		// compare against. When both are set, payers are filtered by country equal to the region
		// id and by org equal to the org id.
		Long manageregionId = getModel().getDataEntity().getLong("manageregion.id");
		if(manageregionId == 0){
			getView().showTipNotification(ResManager.loadKDString("请先选择社保管理属地。","SinsurFileEdit_7", "sit-hcsi-formplugin"));
			arg.setCancel(true);
		} else {
			arg.addCustomQFilter(new QFilter("country", "=", manageregionId));
		}
		Long orgId = getModel().getDataEntity().getLong("org.id");
		if(orgId == 0){
			getView().showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。","SinsurFileEdit_11", "sit-hcsi-formplugin"));
			arg.setCancel(true);
		} else {
			arg.addCustomQFilter(new QFilter("org", "=", orgId));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		// If afterconfirm is true, it is removed, the current entity's number is recycled and the
		// close goes ahead. Otherwise a change description is built from the file's changes and
		// from the child's changes, the latter only when the child is loaded and changed. The
		// standard header label is renamed for each part and the two parts are joined by a line
		// break.
		IFormView view = this.getView();

		SITPageCache pageCache = new SITPageCache(view);
		Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
		if (null != isContinueClose && isContinueClose) {
			pageCache.remove("afterconfirm");
			List<DynamicObject> fileList = new ArrayList(10);
			fileList.add(getModel().getDataEntity());
			SinsurFileServiceHelper.recycleNumbers(fileList);
			return;
		}
		IDataModel dataModel = this.getModel();
		StringBuilder query = new StringBuilder();
		String titleHeader = ResManager.loadKDString("单据头", "SinsurFileEdit_1", "sit-hcsi-formplugin");
		boolean dataChanged = view.getModel().getDataChanged();
		if (dataChanged) {
			String salaryTitleHeader = ResManager.loadKDString("档案基本信息", "SinsurFileEdit_2", "sit-hcsi-formplugin");
			String changeDesc = dataModel.getChangeDesc().replace(titleHeader, salaryTitleHeader);
			changeDesc = dealChangeDescRemovePerson(changeDesc);
			query.append(changeDesc);
		}
		IFormView personView = view.getView(view.getPageCache().get("personPageId"));
		boolean taxChanged = personView != null && personView.getModel() != null && personView.getModel().isDataLoaded() && personView.getModel().getDataChanged();
		dataChanged = dataChanged || taxChanged;
		if (personView != null  && taxChanged) {
			if (query.length() > 0) {
				query.append("\r\n");
			}
			String taxTitleHeader = ResManager.loadKDString("社保人员信息", "SinsurFileEdit_3", "sit-hcsi-formplugin");
			String changeDesc = personView.getModel().getChangeDesc().replace(titleHeader, taxTitleHeader);
			changeDesc = dealChangeDescRemovePerson(changeDesc);
			query.append(changeDesc);
		}
		// 若数据发生变化并且需要弹出提示框，弹出提示框
		if (event.isCheckDataChange() && dataChanged) {
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
			Map<Integer,String> btnNameMaps = new HashMap<>(4);
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","SinsurFileEdit_4", "sit-hcsi-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","SinsurFileEdit_5", "sit-hcsi-formplugin"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SinsurFileEdit_6", "sit-hcsi-formplugin");
			// Turns the literal backslash-r-backslash-n text in the localized message into real
			// line breaks.
			msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
			view.showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
			event.setCancel(true);
		}
	}

	/**
	 * While the personOne text occurs more than once, its last occurrence is removed, at most
	 * twice; then each personTwo is collapsed to personOne. Example with the default texts:
	 * "A，人员，人员，人员" becomes "A，人员，人员" and then "A，人员".
	 */
	private String dealChangeDescRemovePerson(String changeDesc) {
		String personOne = ResManager.loadKDString("，人员","SinsurFileEdit_9", "sit-hcsi-formplugin");
		String personTwo = ResManager.loadKDString("人员，人员","SinsurFileEdit_10", "sit-hcsi-formplugin");
		if (changeDesc.indexOf(personOne) != changeDesc.lastIndexOf(personOne)) {
			int lastIndex = changeDesc.lastIndexOf(personOne);
			changeDesc = changeDesc.substring(0, lastIndex) + changeDesc.substring(lastIndex + personOne.length());
		}
		if (changeDesc.indexOf(personOne) != changeDesc.lastIndexOf(personOne) ) {
			int lastIndex = changeDesc.lastIndexOf(personOne);
			changeDesc = changeDesc.substring(0, lastIndex) + changeDesc.substring(lastIndex + personOne.length());
		}
		changeDesc = changeDesc.replace(personTwo, personOne);
		return changeDesc;
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		// 数据更改前监听事件.
		String name = e.getProperty().getName();
		switch (name) {
		case "employeehr":
			List<DynamicObject> fileList = new ArrayList(10);
			fileList.add(getModel().getDataEntity());
			SinsurFileServiceHelper.recycleNumbers(fileList);
			break;
		}
	}
}
