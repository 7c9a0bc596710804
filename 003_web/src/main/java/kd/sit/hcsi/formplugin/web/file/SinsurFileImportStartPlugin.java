/*
 * Import start page that sets its import mode from the "keyfields" value passed by the list
 * plugin. For each mode it sets the target form id, the single key-field choice and which of three
 * radio controls is shown. The same rebuild runs on property changes, and a click must pass a
 * permission check before the base import handling runs.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SinsurFileImportStartPlugin extends ImportStartPlugin {
	private static final String VAL_OVERRIDE = "new";
	private static final String VAL_OVERRIDEFILE = "overridefile";
	private static final String VAL_OVERRIDEPERSON = "overrideperson";
	private static final String KEY_RADIONEW = "radionew";
	private static final String KEY_RADIOFILE = "radiofile";
	private static final String KEY_RADIOPERSON = "radioperson";

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		// The mode passed by SinsurFileImportListPlugin is written into importtype and then
		// applied to the controls.
		String keyfields = (String) this.getView().getFormShowParameter().getCustomParam("keyfields");
		this.getModel().setValue("importtype",keyfields);
		refreshKeyfields(keyfields);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Every property change is handled as an import type change, using only the first change
		// in the set. A cleared or non-text value is left alone.
		ChangeData changeData = args.getChangeSet()[0];
		if (!(changeData.getNewValue() instanceof String)) {
			return;
		}
		String newValue = (String)changeData.getNewValue();
		refreshKeyfields(newValue);
	}

	/**
	 * For each of the three mode values, this sets BillFormId, re-caches the show parameter and
	 * offers one key-field option, which it also selects. It shows only the matching radio
	 * control. For example, "overrideperson" targets hcsi_sinsurperson, keys on placeofwelfare and
	 * leaves only radioperson visible.
	 */
	private void refreshKeyfields(String value) {
		ComboEdit combo = (ComboEdit) getControl("keyfields");
		List<ComboItem> items = new ArrayList<>();
		LocaleString placeofwelfare = ResManager.getLocaleString("人员+参保地","SinsurFileImportStartPlugin_0", "sit-hcsi-formplugin");
		LocaleString number = ResManager.getLocaleString("档案编号","SinsurFileImportStartPlugin_1", "sit-hcsi-formplugin");
		switch (value) {
			case VAL_OVERRIDE:
				this.getView().getFormShowParameter().setCustomParam("BillFormId","hcsi_sinsurfile_imp");
				// The show parameter is re-cached so the changed BillFormId is kept with the view.
				this.getView().cacheFormShowParameter();
				items.add(new ComboItem(number,"number"));
				combo.setComboItems(items);
				this.getModel().setValue("keyfields", "number");
				this.getView().setVisible(Boolean.TRUE, new String[]{KEY_RADIONEW});
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIOFILE});
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIOPERSON});
				break;
			case VAL_OVERRIDEFILE:
				this.getView().getFormShowParameter().setCustomParam("BillFormId","hcsi_sinsurfile");
				this.getView().cacheFormShowParameter();
				items.add(new ComboItem(number,"number"));
				combo.setComboItems(items);
				this.getModel().setValue("keyfields", "number");
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIONEW});
				this.getView().setVisible(Boolean.TRUE, new String[]{KEY_RADIOFILE});
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIOPERSON});
				break;
			case VAL_OVERRIDEPERSON:
				this.getView().getFormShowParameter().setCustomParam("BillFormId","hcsi_sinsurperson");
				this.getView().cacheFormShowParameter();
				items.add(new ComboItem(placeofwelfare,"placeofwelfare"));
				combo.setComboItems(items);
				this.getModel().setValue("keyfields", "placeofwelfare");
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIONEW});
				this.getView().setVisible(Boolean.FALSE, new String[]{KEY_RADIOFILE});
				this.getView().setVisible(Boolean.TRUE, new String[]{KEY_RADIOPERSON});
				break;
			// Other strings, such as "number" or "placeofwelfare" from a change to keyfields
			// itself, match no case and leave the page unchanged.
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		// The permission is checked against hcsi_sinsurfile with fixed app and permission ids on
		// every click. Without it an error is shown and the base click handling is skipped.
		boolean hasperm = SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77","hcsi_sinsurfile","4730fc9f000003ae");
		if(!hasperm) {
			this.getView().showErrorNotification(ResManager.loadKDString("无“人员社保档案”的“引入”权限，请联系管理员。", "SinsurFileImportStartPlugin_2", "sit-hcsi-formplugin"));
			return;
		}
		super.click(evt);
	}
}
