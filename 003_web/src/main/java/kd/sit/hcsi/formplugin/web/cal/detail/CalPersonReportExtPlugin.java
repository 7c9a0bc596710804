/*
 * Hosts the calculation-person list in container "flexpanelap" and feeds it the report's filter
 * values. After binding, it expands the filter panel and opens the list with an empty parameter
 * map. showList records the child page id and seeds the child's cache with an init flag, this
 * report's page id as "parentpageid" and the parameter JSON. Each query runs beforeQuery, which
 * turns the five filter items into id lists, caches the JSON under "currentPageParam" and pushes
 * it into the child's "queryParamMap" before invoking refresh. A change to the insurance-item
 * field reopens the list from the cached parameters using the current item selection.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 社保计算人员报表扩展插件，嵌入列表的创建在showList方法中
 * 
 * 
 */
public class CalPersonReportExtPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final Log LOGGER = LogFactory.getLog(CalPersonReportExtPlugin.class);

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

	/**
	 * 过滤区id
	 */
	private static final String KEY_REPORTFILTERAP = "reportfilterap";
	
	/**
	 * 查询返回参数的key
	 */
	private static final String ParamMap = "currentPageParam";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册各级f7的之前事件，用于判断各级F7中的内容
		BasedataEdit periodEdit = (BasedataEdit) this.getControl(KEY_PERIOD);
		// All five filter F7s get this listener, but beforeF7Select changes only the period
		// picker.
		periodEdit.addBeforeF7SelectListener(this);

		BasedataEdit actWelFareEdit = (BasedataEdit) this.getControl(KEY_ACTWELFAREPAYER);
		actWelFareEdit.addBeforeF7SelectListener(this);

		BasedataEdit theWelFareEdit = (BasedataEdit) this.getControl(KEY_THEORYWELFAREPAYER);
		theWelFareEdit.addBeforeF7SelectListener(this);

		BasedataEdit sinsurFileEdit = (BasedataEdit) this.getControl(KEY_SINSURFILE);
		sinsurFileEdit.addBeforeF7SelectListener(this);

		BasedataEdit sinsurItemEdit = (BasedataEdit) this.getControl(KEY_SINSURITEM);
		sinsurItemEdit.addBeforeF7SelectListener(this);

	}

	/**
	 * 报表过滤项F7选择前的控制
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String fieldName = args.getProperty().getName();
		switch (fieldName) {
		// 期间
		case KEY_PERIOD:
			ListShowParameter taxFileParameter = (ListShowParameter) args.getFormShowParameter();
			// The condition "1" = 1 matches every row.
			taxFileParameter.getListFilterParameter().setFilter(new QFilter("1", "=", 1));
			break;

		case KEY_ACTWELFAREPAYER:
			break;

		case KEY_THEORYWELFAREPAYER:
			break;

		case KEY_SINSURFILE:

			break;

		case KEY_SINSURITEM:
			break;

		default:
			break;
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		// 默认展开过滤条件
		ReportFilter reportFilter = this.getView().getControl(KEY_REPORTFILTERAP);
		// Runs before showList so the filter area is expanded when the embedded list first
		// appears.
		reportFilter.setCollapse(false);
		// 展示交互列表
		showList(Maps.newHashMapWithExpectedSize(5));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String paramStr = null;
		Map<String, Object> queryParamMap;
		// 为了实现多选效果，需单独监听参保项目的变化
		if ("sinsuritem".equals(e.getProperty().getName())) {
			// 重新赋值,先获取当前的所有参数
			paramStr = this.getView().getPageCache().get(ParamMap);
			// If no query has run yet, nothing is cached, so the map stays empty and the new item
			// selection is not recorded before the list is reopened.
			queryParamMap = Maps.newHashMapWithExpectedSize(5);
			if (!StringUtils.isEmpty(paramStr)) {
				// JSON字符串转化成Map
				queryParamMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, HashMap.class);
				// 获取参保项目
				MulBasedataDynamicObjectCollection dyColl = (MulBasedataDynamicObjectCollection) this.getModel()
						.getValue("sinsuritem");
				// A null selection is stored as a null list, which CalPersonBaseExtList treats as
				// no item restriction.
				if (dyColl != null) {
					List<Long> itemIds = Lists.newArrayListWithExpectedSize(dyColl.size());
					for (DynamicObject dy : dyColl) {
						// Each multi-basedata row holds the referenced item's id under
						// "fbasedataid_id", not "id".
						itemIds.add(dy.getLong("fbasedataid_id"));
					}
					queryParamMap.put("sinsuritem", itemIds);
				} else
				// 标识为null的情况
				{
					queryParamMap.put("sinsuritem", null);
				}
			}
			// 重新展示交互列表
			showList(queryParamMap);
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Every query is accepted, even with all filter items empty.
		return true;
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		// Built fresh on each query, so the cached JSON reflects only the current filter values;
		// missing items become empty lists.
		Map<String, Object> queryParamMap = Maps.newHashMapWithExpectedSize(5);

		// 获取参数
		FilterItemInfo periodFilterItem = filterInfo.getFilterItem(KEY_PERIOD);
		FilterItemInfo actFilterItem = filterInfo.getFilterItem(KEY_ACTWELFAREPAYER);
		FilterItemInfo theFilterItem = filterInfo.getFilterItem(KEY_THEORYWELFAREPAYER);
		FilterItemInfo fileFilterItem = filterInfo.getFilterItem(KEY_SINSURFILE);
		FilterItemInfo itemFilterItem = filterInfo.getFilterItem(KEY_SINSURITEM);
		// 设置各个过滤项的信息

		setQueryParamMap(periodFilterItem, queryParamMap, KEY_PERIOD);
		setQueryParamMap(actFilterItem, queryParamMap, KEY_ACTWELFAREPAYER);
		setQueryParamMap(theFilterItem, queryParamMap, KEY_THEORYWELFAREPAYER);
		setQueryParamMap(fileFilterItem, queryParamMap, KEY_SINSURFILE);
		setQueryParamMap(itemFilterItem, queryParamMap, KEY_SINSURITEM);
		// 添加过滤参数到页面缓存中
		// 1.map转JSON
		String paramStr = SerializationUtils.toJsonString(queryParamMap);
		// 2.放入缓存中
		this.getView().getPageCache().put(ParamMap, paramStr);
		// The id was recorded by showList; if that page has closed, getView returns null and the
		// push and refresh are skipped.
		String pageId = this.getPageCache().get("calPersonPageId");
		IFormView calPersonPage = this.getView().getView(pageId);
		if (calPersonPage != null) {
			calPersonPage.getPageCache().put("queryParamMap", paramStr);
			// Refresh makes the child rerun setFilter with the new "queryParamMap", and
			// sendFormAction delivers the child's update to the client.
			calPersonPage.invokeOperation("refresh");
			this.getView().sendFormAction(calPersonPage);
			// 默认展开过滤条件
			ReportFilter reportFilter = this.getView().getControl(KEY_REPORTFILTERAP);
			reportFilter.setCollapse(false);
		}

	}

	/**
	 * Each call opens a new list form in the same container and overwrites "calPersonPageId". The
	 * child id is read only after showForm, and its cache is written through a PageCache built on
	 * that id. Example: showList with {period: [5]} leaves the child's "queryParamMap" as that
	 * JSON.
	 */
	private void showList(Map<String, Object> queryParamMap) {
		// 构造交互列表
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
		formShowParameter.setBillFormId("hcsi_calperson_jh");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// 打开动态表单页面
		this.getView().showForm(formShowParameter);
		String subPageId = formShowParameter.getPageId();
		// 记录pageid
		this.getPageCache().put("calPersonPageId", subPageId);
		IPageCache accResultPageCache = new PageCache(subPageId);
		// 此处为初始化参数
		accResultPageCache.put("init", "1");
		// 记录父页面id，供列表关闭页面时使用
		accResultPageCache.put("parentpageid", this.getView().getPageId());
		accResultPageCache.put("queryParamMap", SerializationUtils.toJsonString(queryParamMap));

	}

	/**
	 * 将过滤项中的内容转换出来
	 */
	private void setQueryParamMap(FilterItemInfo filterItem, Map<String, Object> queryParamMap, String fieldKey) {

		// A missing filter item becomes an empty list, so the list applies no condition for that
		// key.
		if (filterItem == null) {
			queryParamMap.put(fieldKey, Lists.newArrayListWithExpectedSize(0));
			return;
		}
		Object taxFileValue = filterItem.getValue();
		if (Objects.nonNull(taxFileValue)) {
			// The value is cast as a multi-select base-data collection, and each element's "id" is
			// collected; selecting periods 5 and 7 stores [5, 7].
			DynamicObjectCollection taxFileList = (DynamicObjectCollection) taxFileValue;
			List<Long> list = Lists.newArrayListWithExpectedSize(taxFileList.size());
			if (!CollectionUtils.isEmpty(taxFileList)) {
				for (DynamicObject dynamicObject : taxFileList) {
					list.add(dynamicObject.getLong("id"));
				}
			}
			queryParamMap.put(fieldKey, list);
		} else {
			queryParamMap.put(fieldKey, Lists.newArrayListWithExpectedSize(0));
		}
	}

}
