/*
 * Static helpers that read, delete and re-flag versioned scheme records through
 * HRBaseServiceHelper, for whatever form identifier the caller passes in. Records carry a boid
 * shared by their versions and an iscurrentversion flag, so lookups pick either the current
 * version by boid or one row by id. Switching the default clears isdefaultscheme on the other
 * records and then sets it on the chosen boid. isRef checks every version of a base-data record
 * for references from other bills.
 */
package kd.sit.hcsi.business.scheme.helper;

import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;

/**
 * 方案模板帮助类
 */
public abstract class AbsDisplayScmHelper implements RptDisplayConstants {
	

	/**
	 * Fallback condition 1 = 1, which matches every row; the querySchemeByFilter overloads use it
	 * when the caller passes a null filter.
	 */
	public static final QFilter DEFAULT_QFILTER = new QFilter("1", "=", 1);

	/**
	 * 根据报表标识，查询报表个人方案
	 * 
	 * @param currRptFormId 报表标识
	 * @return 当前版本的个人方案
	 */
	public static DynamicObject[] queryPersonalScheme(String currRptFormId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(currRptFormId);
		QFilter filter = new QFilter("iscurrentversion", "=", "1");
		// Only current versions are returned, with default schemes first and the newest created
		// first within each group.
		DynamicObject[] personalSchemeObj = serviceHelper.query("id, name, isdefaultscheme, isshowinbase", filter.toArray(), "isdefaultscheme desc,createtime desc");
		
		return personalSchemeObj;
	}

	/**
	 * 根据过滤器，查询单个方案模板
	 * 
	 * @param currRptFormId 表单标识
	 * @param filter        过滤条件，为空时不过滤
	 * @return 方案模板
	 */
	public static DynamicObject querySchemeByFilter(String currRptFormId, QFilter filter) {
		return querySchemeByFilter(currRptFormId, filter, "id,isdefaultscheme,issyspreset");
	}

	/**
	 * 根据过滤器，查询单个方案模板
	 * 
	 * @param currRptFormId 表单标识
	 * @param filter        过滤条件，为空时不过滤
	 * @param selectFields  查询字段
	 * @return 方案模板
	 */
	public static DynamicObject querySchemeByFilter(String currRptFormId, QFilter filter, String selectFields) {
		// A null filter becomes DEFAULT_QFILTER, so the query then runs over the whole form.
		filter = filter != null ? filter : DEFAULT_QFILTER;
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(currRptFormId);
		return serviceHelper.queryOne(selectFields, filter.toArray());
	}
	
	/**
	 * 根据BOID，构建默认方案模板的过滤器
	 * 
	 * @param currScmId 当前方案模板BOID
	 * @return 排除当前方案模板的默认方案模板过滤器
	 */
	public static QFilter getDefaultScmWithoutCurrScmId(Object currScmId) {
		getScmId(currScmId);
		QFilter filter = new QFilter("isdefaultscheme", "=", Boolean.TRUE);
		// The exclusion is on boid, not id, so every version of the current scheme is left out and
		// only defaults of other boids match.
		filter.and("boid", "!=", currScmId);
		return filter;
	}

	/**
	 * 将方案模板BOID转换为Long
	 * 
	 * @param currScmId 当前方案模板BOID
	 * @return 方案模板BOID，无法识别的类型返回0
	 */
	public static Long getScmId(Object currScmId) {
		Long currScmIdLong;
		// A String is parsed as a decimal long, so "123" gives 123 and a non-numeric string throws
		// NumberFormatException; an Integer, any other type and null all fall through to 0.
		if (currScmId instanceof String) {
			currScmIdLong = Long.parseLong((String)currScmId);
		} else if (currScmId instanceof Long) {
			currScmIdLong = (Long)currScmId;
		} else {
			currScmIdLong = 0L;
		}
		return currScmIdLong;
	}


	/**
	 * 查询显示方案模板
	 * 
	 * @param dispFormId              表单标识
	 * @param pkId                    历史版本时为ID，否则为BOID
	 * @param isOpenHistoryDetailView 是否查看历史版本
	 * @return 显示方案模板
	 */
	public static DynamicObject queryDisplayScheme(String dispFormId, Long pkId,
			boolean isOpenHistoryDetailView) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dispFormId);
		QFilter filter;
		// pkId means different things per branch: the history view needs the id of one non-current
		// version row, while the normal view needs the boid and takes its current version.
		if (isOpenHistoryDetailView) {
			filter = new QFilter("iscurrentversion", "=", "0");
			filter.and("id", "=", pkId);
		} else {
			filter = new QFilter("iscurrentversion", "=", "1");
			filter.and("boid", "=", pkId);
		}
		return serviceHelper.queryOne("id,name,isdefaultscheme", filter.toArray());
	}

	/**
	 * 根据BOID，删除方案模板
	 * 
	 * @param scmFormId 表单标识
	 * @param scmBoId   方案模板BOID
	 */
	public static void deleteRptDisplaySchemeById(String scmFormId, Long scmBoId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(scmFormId);
		// Filtering on boid removes every version row of the scheme, not just the current one.
		QFilter filter = new QFilter("boid", "=", scmBoId);
		serviceHelper.deleteByFilter(filter.toArray());
	}

	/**
	 * 取消其他默认方案模板，用于切换默认方案模板
	 * 
	 * @param currRptFormId 表单标识
	 * @param filter        过滤条件
	 */
	public static void cancelOtherDefaultScheme(String currRptFormId, QFilter filter) {
		QFilter qFilter = new QFilter("isdefaultscheme", "=", "1");
		// The caller's filter narrows which defaults are cleared; when no rows match, the update
		// receives an empty array.
		qFilter.and(filter);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(currRptFormId);
		DynamicObject[] dynamicObjects = serviceHelper.query("id, isdefaultscheme", new QFilter[] {qFilter});
		for (DynamicObject dyObj : dynamicObjects) {
			dyObj.set("isdefaultscheme", 0);
		}
		// 保存
		serviceHelper.update(dynamicObjects);
	}
	
	/**
	 * 取消其他默认方案模板，用于切换默认方案模板
	 * 
	 * @param currRptFormId 表单标识
	 * @param selectedScmId 默认方案模板BOID
	 */
	public static void cancelOtherDefaultScheme(String currRptFormId, Long selectedScmId) {
		// 取消其他默认方案模板
		cancelOtherDefaultScheme(currRptFormId, new QFilter("boid", "!=", selectedScmId));
		// 唯一默认方案模板
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(currRptFormId);
		// Clearing runs first and the two filters split on the same boid, so afterwards only rows
		// of selectedScmId carry the flag; if that boid has no rows, no scheme is left as default.
		QFilter qFilter = new QFilter("boid", "=", selectedScmId);
		DynamicObject[] dynamicObjects = serviceHelper.query("id, isdefaultscheme", new QFilter[] {qFilter});
		for (DynamicObject dyObj : dynamicObjects) {
			dyObj.set("isdefaultscheme", 1);
		}
		// 保存
		serviceHelper.update(dynamicObjects);
	}

	/**
	 * 判断方案模板是否对应数据库中已有的方案模板
	 * 
	 * @param scmFormId 表单标识
	 * @param boId      方案模板的数据标识
	 * @return boolean
	 */
	public static boolean isDisplayScmInDb(String scmFormId, Long boId) {
		// Returns false without querying when either argument is missing.
		if (HRStringUtils.isEmpty(scmFormId) || boId == null) {
			return false;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(scmFormId);
		return helper.isExists(new QFilter("boid", "=", boId).toArray());
	}

	/**
	 * 判断基础数据是否被其他单据引用（引用类型：base类型）
	 * 
	 * @param baseDataEntityType 基础数据实体类型
	 * @param pkId               基础数据BOID
	 * @return 任一版本被引用时返回true
	 */
	public static boolean isRef(BasedataEntityType baseDataEntityType, long pkId) {
		QFilter filter = new QFilter("boid", "=", pkId);
		HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataEntityType.getName());
		// Every version sharing the boid is read, because a reference to any version counts.
		DynamicObjectCollection entityDys = helper.queryOriginalCollection("id", filter.toArray());
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		for (DynamicObject entityDy : entityDys) {
			List<BaseDataRefenceKey> allRefsForCurrBaseData = checker.getAllRefs(baseDataEntityType,
					entityDy.getLong("id"));
			// Stops at the first version that has references; an empty reference list moves on to
			// the next version.
			if (!CollectionUtils.isEmpty(allRefsForCurrBaseData)) {
				return true;
			}
		}
		return false;
	}
	
}
