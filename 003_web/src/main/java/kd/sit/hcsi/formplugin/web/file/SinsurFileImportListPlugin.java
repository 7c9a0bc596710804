/*
 * Takes over three list import operations, cancels each one and opens the import start page as a
 * modal configured for one target entity. The "keyfields" parameter tells that page which import
 * mode to preselect, and the list refreshes when the page closes.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

public class SinsurFileImportListPlugin extends HRDataBaseList implements SinsurFileConstants {
	private static final Log logger = LogFactory.getLog(SinsurFileImportListPlugin.class);
	/**
	 * These three values must match the constants in SinsurFileImportStartPlugin, where they
	 * select the import mode, target entity and key field.
	 */
	private static final String VAL_OVERRIDE = "new";
	private static final String VAL_OVERRIDEFILE = "overridefile";
	private static final String VAL_OVERRIDEPERSON = "overrideperson";
	private static final String CALLBACK_IMPORT = "callBack_import";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		long startTime = System.currentTimeMillis();
		super.beforeDoOperation(args);
		FormOperate fo = (FormOperate) args.getSource();
		String operateKey = fo.getOperateKey();
		switch (operateKey) {
		case "importdatafile":
			args.setCancel(true);
			showSinsurfileImpView("hcsi_sinsurfile_imp");
			break;
		case "donothing_importfile":
			args.setCancel(true);
			showSinsurfileImpView("hcsi_sinsurfile");
			break;
		case "donothing_importperson":
			args.setCancel(true);
			showSinsurfileImpView("hcsi_sinsurperson");
			break;
		default:
			break;
		}
		logger.info(" SinsurFileImportListPlugin run time: {}", System.currentTimeMillis() - startTime);
	}
	/**
	 * 引入界面
	 */
	private void showSinsurfileImpView(String formId) {
		// The list's own show parameter supplies the app ids and caption passed on to the import
		// page.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_file_importstart");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("ServiceAppId",formShowParameter.getServiceAppId());
		showParameter.setCustomParam("CheckRightAppId",formShowParameter.getCheckRightAppId());
		// Both the form id to import into and the entity used for permission checks are set to the
		// chosen target entity.
		showParameter.setCustomParam("BillFormId",formId);
		showParameter.setCustomParam("RealPermissionEntityId",formId);
		showParameter.setCustomParam("ListName",this.getView().getFormShowParameter().getCaption());
		showParameter.setCustomParam("ImportPlugin","kd.sit.hcsi.formplugin.web.file.SinsurFileBatchImportPlugin");
		// The hcsi_sinsurfile_imp import falls through to "new", hcsi_sinsurfile gets
		// "overridefile" and hcsi_sinsurperson gets "overrideperson".
		String keyfields = VAL_OVERRIDE;
		if("hcsi_sinsurfile".equals(formId)) {
			keyfields = VAL_OVERRIDEFILE;
		}else if("hcsi_sinsurperson".equals(formId)) {
			keyfields = VAL_OVERRIDEPERSON;
		}
		showParameter.setCustomParam("keyfields",keyfields);
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_IMPORT));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// Only the import page's callback refreshes the list, so imported rows appear; any other
		// closed dialog leaves the list as it is.
		if (StringUtils.equals(actionId, CALLBACK_IMPORT)) {
			BillList billlist = (BillList) this.getView().getControl("billlistap");
			billlist.refresh();
		}
	}
}
