/*
 * Parameter dialog for exporting social insurance details. The user picks a social insurance
 * period and one or more welfare payers, and both F7 lists are filtered when opened. On the
 * donothing_ok operation it checks that both fields are filled and that the export-detail
 * permission still holds. It then queries hcsi_sinsurtask for tasks matching the payers and the
 * period. The matching task ids are serialized to Base64 and returned to the parent before the
 * dialog closes; any failed check cancels the operation instead.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceConstants;

/**
 * 
 * 描述: 参保单位申报界面参数录入界面
 *
 */
public class InsuranceTaskConfirmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final String KEY_SINSURPERIOD = "sinsurperiod";
	private static final String KEY_WELFAREPAYER = "welfarepayer";

	private static final String DONOTHING_OK = "donothing_ok";
	private static final String PERMISSION_EXPORT_DETAIL = "2M772PSQF9=L";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		BasedataEdit SinsurPeriodEdit = (BasedataEdit)this.getControl(KEY_SINSURPERIOD);
		// The plugin itself listens to both fields, so beforeF7Select tells them apart by property
		// name.
		SinsurPeriodEdit.addBeforeF7SelectListener(this);
		
		MulBasedataEdit WelfarePayperEdit = (MulBasedataEdit)this.getControl(KEY_WELFAREPAYER);
		WelfarePayperEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		ListShowParameter param = (ListShowParameter)event.getFormShowParameter();

		switch (fieldKey) {
		case KEY_SINSURPERIOD:
			//社保期间过滤,类型为周期
			QFilter qFilter = new QFilter("periodtype", "=", SocialInsuranceConstants.PERIOD_TYPE_ID_CHINA);
            param.getListFilterParameter().setFilter(qFilter);
            break;
		case KEY_WELFAREPAYER:
			//参保单位过滤
			SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, "hcsi_sinsurtask");
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (DONOTHING_OK.equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
			DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);

			//没有填期间时
			if (HRObjectUtils.isEmpty(periodDy)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“社保期间”。", "InsuranceTaskConfirmPlugin_2", "sit-hcsi-formplugin", new Object[0]));
			}
			//没有填参保单位时
			if (CollectionUtils.isEmpty(dyColl)) {
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“实际参保单位”。", "InsuranceTaskConfirmPlugin_3", "sit-hcsi-formplugin", new Object[0]));
			}
			//权限校验引出明细
			if (!SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77",
					"hcsi_sinsurtask",
					PERMISSION_EXPORT_DETAIL)) {
				this.getView().showErrorNotification(ResManager.loadKDString("对不起，您的“社保计算”的“引出社保明细”权限已发生变更，无法继续操作，请重新打开页面。", "InsuranceTaskConfirmPlugin_0", "sit-hcsi-formplugin", new Object[0]));
            }
			//检查参数是否缺失及权限
			if (HRObjectUtils.isEmpty(periodDy) || CollectionUtils.isEmpty(dyColl) || !SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", PERMISSION_EXPORT_DETAIL) || SITPermissionServiceHelper.checkCancelDataRight(this.getView())) {
				args.setCancel(true);
				return;
			}

			Set<Long> welfarePayerIds = new HashSet<>(16);

			long periodId = periodDy.getLong("id");

			for (DynamicObject dyObj: dyColl) {
				// fbasedataid_id holds the selected payer's id in each row of the multi-basedata
				// collection; the set drops duplicates.
				welfarePayerIds.add(dyObj.getLong("fbasedataid_id"));
			}

			// 按参保单位和社保期间查询社保任务
			HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
			QFilter qFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
			qFilter.and("sinsurperiod", "=", periodId);

			// Only the id column is queried, because the ids alone are returned.
			DynamicObjectCollection taskDys = taskHelper.queryOriginalCollection("id", qFilter.toArray());
			List<Long> taskIds = taskDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());

			if (taskIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("所选社保期间和参保单位没有对应的社保明细，请重新选择参数。", "InsuranceTaskConfirmPlugin_1", "sit-hcsi-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
			Map<String, String> returnData = new HashMap<>(1);
			// The id list is sent as a Base64 string because the returned map holds only strings.
			returnData.put("taskIds", SerializationUtils.serializeToBase64(taskIds));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}
}
