/*
 * Helpers for declaration display schemes that add two queries to the shared scheme helpers: a
 * lookup by number and a list query bound to the hcsi_dcldisplayscm form.
 */
package kd.sit.hcsi.business.scheme.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 申报方案模板帮助类
 */
public class DclScmHelper extends AbsDisplayScmHelper {

	/**
	 * One shared helper bound to hcsi_dcldisplayscm, reused by every list query in this class.
	 */
	public static final HRBaseServiceHelper DECLARE_DISPLAY_SCM_HELPER = new HRBaseServiceHelper(
			"hcsi_dcldisplayscm");

	private DclScmHelper() {

	}
	
	public static DynamicObject querySchemeColumnInfo(String formId, String number) {
		// An empty form id or number returns null without querying.
		if (HRStringUtils.isEmpty(formId) || HRStringUtils.isEmpty(number)) {
			return null;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
		QFilter filter = new QFilter("number", "=", number);
		return helper.loadDynamicObject(filter);
	}
	
	/**
	 * 根据过滤器，查询申报方案模板
	 * 
	 * @param filter       过滤条件，为空时不过滤
	 * @param selectFields 查询字段
	 * @return 申报方案模板列表
	 */
	public static List<DynamicObject> querySchemeByFilter(QFilter filter, String selectFields) {
		filter = filter != null ? filter : DEFAULT_QFILTER;
		DynamicObject[] scmDys = DECLARE_DISPLAY_SCM_HELPER.query(selectFields, filter.toArray());
		// A null result becomes an empty list; otherwise Arrays.asList wraps the array in a
		// fixed-size list, so callers cannot add or remove entries.
		return scmDys == null ? new ArrayList<>(0) : Arrays.asList(scmDys);
	}
	
}
