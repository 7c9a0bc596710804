/*
 * Filters the embedded calculation-person list with values its host report leaves in this page's
 * cache. setFilter always adds the data-rule filter. When the cache holds "queryParamMap" JSON, it
 * also adds one "in" condition per id list for period, actual welfare payer, theoretical welfare
 * payer and insured file; the insurance-item list is not applied here. The close toolbar item
 * closes the report whose page id is cached as "parentpageid". CalPersonReportExtPlugin writes
 * both cache entries.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;

/**
 * 社保计算人员列表扩展插件
 *
 */
public class CalPersonBaseExtList extends AbstractListPlugin {

	/**
	 * 参数Map中，\期间id的key
	 */
	private static final String KEY_PERIOD = "period";

	/**
	 * 参数Map中：实际福利支付单位id的key
	 */
	private static final String KEY_ACTWELFAREPAYER = "actwelfarepayer";

	/**
	 * 参数Map中：理论福利支付单位id的key
	 */
	private static final String KEY_THEORYWELFAREPAYER = "theorywelfarepayer";

	/**
	 * 参数Map中：参保档案id的key
	 */
	private static final String KEY_SINSURFILE = "sinsurfile";

	/**
	 * 参数Map中：参保项目id的key
	 */
	private static final String KEY_SINSURITEM = "sinsuritem";

	@Override
	public void setFilter(SetFilterEvent e) {
		// 创建数据规则过滤条件
		e.addCustomQFilter(SocialInsuranceCalHelper.getDataRuleQFilter(""));
		String queryParamMapStr = this.getPageCache().get("queryParamMap");
		// 当初始化数据时，首先通过pageCache取出查询数据
		if (!Strings.isNullOrEmpty(queryParamMapStr)) {
			// Ids come back from JSON as generic numbers or strings, which is why addQFilterByMap
			// converts each one through String to Long.
			Map<String, Object> queryParamMap = (Map) SerializationUtils.fromJsonString(queryParamMapStr, HashMap.class);
			// 添加报表的过滤项
			addQFilterByMap(e, queryParamMap, KEY_PERIOD, "sinsurperiod.id");
			addQFilterByMap(e, queryParamMap, KEY_ACTWELFAREPAYER, "welfarepayer.id");
			addQFilterByMap(e, queryParamMap, KEY_THEORYWELFAREPAYER, "sinsurfilev.welfarepayertheory.id");
			addQFilterByMap(e, queryParamMap, KEY_SINSURFILE, "sinsurfilev.id");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "close":
			this.closePage();
			break;
		default:
			break;
		}

	}

	/**
	 * 关闭页面
	 */
	private void closePage() {
		String parentPageId = this.getPageCache().get("parentpageid");
		// Returns null if the parent report page is no longer found, in which case nothing is
		// closed.
		IFormView reportView = this.getView().getView(parentPageId);
		if (reportView != null) {
			reportView.close();
			// Sends the parent view's pending close action to the client from this view.
			this.getView().sendFormAction(reportView);
		}
	}

	/**
	 * An absent key or an empty list adds no condition, so an empty selection means unrestricted.
	 * For example, [1001, "1002"] becomes [1001L, 1002L] and yields fieldKey in (1001, 1002). A
	 * non-numeric entry makes Long.valueOf throw NumberFormatException.
	 */
	private void addQFilterByMap(SetFilterEvent e, Map<String, Object> queryParamMap, String paramKey, String fieldKey) {
		List<?> periodList = (List) queryParamMap.get(paramKey);
		if (periodList == null) {
			return;
		}

		List<Long> periodIdList = Lists.newArrayListWithExpectedSize(periodList.size());
		for (Object o : periodList) {
			periodIdList.add(Long.valueOf(String.valueOf(o)));
		}
		if (!CollectionUtils.isEmpty(periodIdList)) {
			e.getQFilters().add(new QFilter(fieldKey, "in", periodIdList));
		}
	}

}
