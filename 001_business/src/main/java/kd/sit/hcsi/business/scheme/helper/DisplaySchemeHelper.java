/*
 * Builds the tree of column nodes offered when configuring display schemes, and manages the
 * default-template flag of hcsi_displayscheme records. queryItemNodeList joins two branches:
 * insurance items grouped under their welfare types, and sum items filtered with the
 * organisation's base-data permission filter. Leaves carry the item number as field value, with
 * source type "3" for insurance items or "4" for sum items. countDefaultTpl and cleanDefaultTpl
 * share one filter, so the count and the clearing cover the same other default templates.
 */
package kd.sit.hcsi.business.scheme.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

public class DisplaySchemeHelper {
	
	/**
	 * Resource system type passed to ResManager when loading the localized root node texts.
	 */
	private static final String SYSTEM_TYPE = "sit-hcsi-business";
	
	public static List<RptDisplayColumnEntity> queryItemNodeList(Long orgId) {
		// The result always holds exactly two root nodes, insurance items then sum items, even
		// when a branch has no children.
		List<RptDisplayColumnEntity> itemNodeList = new ArrayList<>(2);
		List<RptDisplayColumnEntity> insuranceItemList = queryInsuranceItemList();
		List<RptDisplayColumnEntity> sumItemList = querySumItemList(orgId);
		
		RptDisplayColumnEntity insuranceItem = new RptDisplayColumnEntity();
		insuranceItem.setFieldValue("insuranceitem");
		insuranceItem.setFieldTreeNodeText(ResManager.loadKDString(
				"险种项目", "DisplaySchemeHelper_0", SYSTEM_TYPE));
		insuranceItem.setChildren(insuranceItemList);
		RptDisplayColumnEntity sumItem = new RptDisplayColumnEntity();
		sumItem.setFieldValue("sumitem");
		sumItem.setFieldTreeNodeText(ResManager.loadKDString(
				"合计项目", "DisplaySchemeHelper_1", SYSTEM_TYPE));
		sumItem.setChildren(sumItemList);
		
		itemNodeList.add(insuranceItem);
		itemNodeList.add(sumItem);
		
		return itemNodeList;
	}

	public static List<RptDisplayColumnEntity> querySumItemList(Long orgId) {
		PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_sumitem", new String[] {"number","name"});
		QFilter filter = new QFilter("areatype", "=", "1");
		// Sum items match when areatype is "1" or country equals
		// SinsurFileConstants.MANAGEREGION_CHN; the org permission filter, when the service
		// returns one, is then combined into this filter.
		filter.or("country", "=", SinsurFileConstants.MANAGEREGION_CHN);
		QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_sumitem", orgId);
		if (useOrgFilter != null) {
			filter.and(useOrgFilter);
		}
		// Only records with status "C" that are enabled and are current versions are offered.
		QFilter validFilter = new QFilter("status", "=", "C");
		validFilter.and("enable", "=", "1");
		validFilter.and("iscurrentversion", "=", Boolean.TRUE);
		DynamicObject[] sumItemObjs = SitDataServiceHelper.commonQuery(info, new QFilter[] {filter, validFilter});
		if (sumItemObjs == null || sumItemObjs.length == 0) {
			return new ArrayList<>(0);
		}
		
		List<RptDisplayColumnEntity> sumItemList = new ArrayList<>(sumItemObjs.length);
		for (DynamicObject sumItemObj : sumItemObjs) {
			RptDisplayColumnEntity singleEntity = new RptDisplayColumnEntity();
			singleEntity.setFieldValue(sumItemObj.getString("number"));
			singleEntity.setFieldTreeNodeText(sumItemObj.getString("name"));
			singleEntity.setFieldSourceType("4");
			sumItemList.add(singleEntity);
		}
		
		return sumItemList;
	}

	
	public static List<String> querySumitemNumberList(Long orgId) {
		// Uses the same filters as querySumItemList, so the numbers returned match the field
		// values of the sum-item nodes.
		PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_sumitem", new String[] {"number","name"});
		QFilter filter = new QFilter("areatype", "=", "1");
		filter.or("country", "=", SinsurFileConstants.MANAGEREGION_CHN);
		QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_sumitem", orgId);
		if (useOrgFilter != null) {
			filter.and(useOrgFilter);
		}
		QFilter validFilter = new QFilter("status", "=", "C");
		validFilter.and("enable", "=", "1");
		validFilter.and("iscurrentversion", "=", Boolean.TRUE);
		DynamicObject[] sumItemObjs = SitDataServiceHelper.commonQuery(info, new QFilter[] {filter, validFilter});
		if (sumItemObjs == null || sumItemObjs.length == 0) {
			return new ArrayList<>(0);
		}
		
		List<String> sumItemNumberList = new ArrayList<>(sumItemObjs.length);
		for (DynamicObject sumItemObj : sumItemObjs) {			
			sumItemNumberList.add(sumItemObj.getString("number"));
		}
		
		return sumItemNumberList;
	}
	
	public static List<RptDisplayColumnEntity> queryInsuranceItemList() {
		// The same country and validity filters are applied to both the welfare types and the
		// insurance items.
		QFilter filter = new QFilter("country", "=", SinsurFileConstants.MANAGEREGION_CHN);
		QFilter validFilter = new QFilter("status", "=", "C");
		validFilter.and("enable", "=", "1");
		PropertiesQueryInfo welfaretype = PropertiesQueryInfo.special("sitbs_welfaretype", new String[] {"number","name","id"});
		DynamicObject[] welfareTypeObjs = SitDataServiceHelper.commonQuery(welfaretype, new QFilter[] {filter, validFilter}, "number asc");
		if (welfareTypeObjs == null || welfareTypeObjs.length == 0) {
			return new ArrayList<>(0);
		}
		
		PropertiesQueryInfo item = PropertiesQueryInfo.special("sitbs_insuranceitem",
				new String[] {"number", "name", "group"});
		DynamicObject[] itemObjs = SitDataServiceHelper.commonQuery(item, new QFilter[] {filter, validFilter}, "number asc");
		// If either query finds nothing, the branch is empty rather than holding types without
		// items.
		if (itemObjs == null || itemObjs.length == 0) {
			return new ArrayList<>(0);
		}
		
		// 按险种类型分组险种项目
		Map<Long, List<DynamicObject>> itemMap = Arrays.stream(itemObjs).collect(
				Collectors.groupingBy(single -> single.getLong("group.id")));
		
		List<RptDisplayColumnEntity> insuranceItemList = new ArrayList<>(welfareTypeObjs.length);
		for (DynamicObject typeObj : welfareTypeObjs) {
			RptDisplayColumnEntity typeEntity = new RptDisplayColumnEntity();
			// Type nodes get a type_ prefix while item leaves keep bare item numbers; for example,
			// type number 01 becomes type_01.
			typeEntity.setFieldValue("type_" + typeObj.getString("number"));
			typeEntity.setFieldTreeNodeText(typeObj.getString("name"));
			
			// groupingBy keeps encounter order, so items stay sorted by number within each type; a
			// type with no items gets null here and is left out of the tree.
			List<DynamicObject> itemList = itemMap.get(typeObj.getLong("id"));
			if (!SITListUtil.isEmpty(itemList)) {
				List<RptDisplayColumnEntity> itemChildList = new ArrayList<>(itemList.size());
				for (DynamicObject itemObj : itemList) {
					RptDisplayColumnEntity itemEntity = new RptDisplayColumnEntity();
					itemEntity.setFieldValue(itemObj.getString("number"));
					itemEntity.setFieldTreeNodeText(itemObj.getString("name"));
					itemEntity.setFieldSourceType("3");
					itemChildList.add(itemEntity);
				}
				
				typeEntity.setChildren(itemChildList);
				insuranceItemList.add(typeEntity);
			}
		}
		
		return insuranceItemList;
	}


	/**
	 * Counts, on the id field, the other default templates selected by getQueryDefaultTplFilter.
	 */
	public static int countDefaultTpl(Long id, String number, long orgId, List<Long> welfareIdList) {
		List<QFilter> filters = getQueryDefaultTplFilter(id, number, orgId, welfareIdList);
		int count = SitDataServiceHelper.count("hcsi_displayscheme", filters, new String[] {"id"});
		return count;
	}
	
	public static void cleanDefaultTpl(Long id, String number, Long orgId, List<Long> welfareIdList) {
		PropertiesQueryInfo queryInfo = PropertiesQueryInfo.special("hcsi_displayscheme",
				new String[] {"id", "isdefaulttpl"});
		// The Long orgId is unboxed when passed to the long parameter here, so a null orgId throws
		// NullPointerException.
		List<QFilter> filters = getQueryDefaultTplFilter(id, number, orgId, welfareIdList);
		DynamicObject[] displaySchemeObjs = SitDataServiceHelper.commonQuery(queryInfo, filters.toArray(new QFilter[0]));
		// With no other defaults, the method returns without saving.
		if (displaySchemeObjs == null || displaySchemeObjs.length <= 0) {
			return;
		}
		for (DynamicObject displaySchemeObj : displaySchemeObjs) {
			// Only the isdefaulttpl flag changes; the records are loaded with just id and that
			// flag and saved back through a helper for hcsi_displayscheme.
			displaySchemeObj.set("isdefaulttpl", Boolean.FALSE);
		}
		HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_displayscheme");
		helper.save(displaySchemeObjs);
	}
	
	// 同组织、同缴纳单位下的其他默认模板；无ID时按编码排除当前模板
	private static List<QFilter> getQueryDefaultTplFilter(Long id, String number, long orgId, List<Long> welfareIdList) {
		QFilter filter = new QFilter("org", "=", orgId);
		// Matches records whose welfarepayer entries include any id in welfareIdList.
		filter.and("welfarepayer.fbasedataid_id", "in", welfareIdList);
		filter.and("isdefaulttpl", "=", Boolean.TRUE);
		// When id is null, the current template is excluded by number instead; for example, id
		// null with number T01 leaves out defaults numbered T01.
		if (id != null) {
			filter.and("id", "!=", id);
		} else {
			filter.and("number", "!=", number);
		}
		
		// Returns an immutable one-element list, which the count and toArray calls only read.
		return Collections.singletonList(filter);
	}

}
