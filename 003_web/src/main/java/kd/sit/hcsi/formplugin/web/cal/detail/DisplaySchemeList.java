/*
 * Restricts this list and its filter pickers to welfare payers the current user has permission
 * for. setFilter adds a welfare-payer "in" condition using the ids returned by the permission
 * helper. For the welfare payer id and name fields only, the container-filter and column-filter
 * hooks add an org.id "in" condition unless the user has permission for all orgs. All three calls
 * pass the same permission item, entity and app identifiers, so any change must be made in all
 * three.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 列表插件，按福利支付单位权限过滤
 * 
 * 
 */
public class DisplaySchemeList extends AbstractListPlugin {
	/**
	 * 过滤列表中的记录
	 */
	@Override
	public void setFilter(SetFilterEvent event) {
		super.setFilter(event);
		List<QFilter> qFilters = event.getQFilters();
		Long userId = RequestContext.get().getCurrUserId();
		Set<Long> welfarepayerIds = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(userId,
				"2AXKDRPJUQ77", "sitbs_welfarepayer", "47150e89000000ac");
		// A null set from the helper adds no condition, leaving the list unrestricted by welfare
		// payer.
		if (welfarepayerIds != null) {
			qFilters.add(new QFilter("welfarepayer.fbasedataid.id", "in", welfarepayerIds));
		}
	}

	/**
	 * 限制F7列表可见福利支付单位的范围
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQfilters();
		switch (fieldName) {
		case "welfarepayer.fbasedataid.id":
		case "welfarepayer.fbasedataid.name":
			// 当前字段均为福利支付单位级联字段，获取当前用户对应福利支付权限
			HasPermOrgResult permOrgs = SITPermissionServiceHelper
					.getPermOrgs("31", "2AXKDRPJUQ77",
					"sitbs_welfarepayer", "47150e89000000ac");
			// The org condition is skipped when permOrgs is null or grants all orgs, so the F7
			// shows every welfare payer in those cases.
			if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
				filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 只对福利支付单位列进行过滤
	 */
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQFilters();
		// Repeats the logic of filterContainerBeforeF7Select for the column filter, so the two
		// switches must list the same field names.
		switch (fieldName) {
		case "welfarepayer.fbasedataid.id":
		case "welfarepayer.fbasedataid.name":
			// 当前字段均为福利支付单位级联字段，获取当前用户对应福利支付权限
			HasPermOrgResult permOrgs = SITPermissionServiceHelper
					.getPermOrgs("31", "2AXKDRPJUQ77",
							"sitbs_welfarepayer", "47150e89000000ac");
			if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
				filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
			}
			break;

		default:
			break;
		}
	}

}
