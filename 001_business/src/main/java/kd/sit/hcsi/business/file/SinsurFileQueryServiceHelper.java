/*
 * Answers an open query for social insurance files by employee. querySinsurFileBoByEmp first calls
 * validateParam, which rewrites the employee ids in place as Longs and signals rejection by
 * putting "success" into the result map. It then calls queryFileBoByEmpCore, which builds the
 * filter, runs the query through the shared FILE_HELPER and turns each file into a map without the
 * fields in IGNOR_ELIST. Any exception ends in success false with the exception message.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.DynamicTransformUtil;

/**
 * @description: 社保档案开放接口
 */
public class SinsurFileQueryServiceHelper {

    private static final Log LOG = LogFactory.getLog(SinsurFileQueryServiceHelper.class);
    /**
     * A single static helper bound to hcsi_sinsurfile, used both for its entity name and for the
     * query.
     */
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    /**
     * Field names left out of every returned map.
     */
    private static final List<String> IGNOR_ELIST = Arrays.asList("enable", "simplename", "index", "issyspreset", "disabler", "disabledate", "boid", "iscurrentversion", "datastatus", "bred", "brled", "bsed", "bsled", "ismodify", "salaryfile");

    /**
     * 根据人员查询社保档案。<br>
     * &nbsp;&nbsp;　　入参说明：<br>
     * &nbsp;&nbsp;　　　　　　　　　　employees: 人员ID集合， <span style='color:red'>必填</span><br>
     * &nbsp;&nbsp;　　　　　　　　　　 status：状态集合，不传时默认 C<br>
     * &nbsp;&nbsp;　　　　　　　　　　selectProperties： 查询字段，不传时查询全部字段，例：<br>
     * &nbsp;&nbsp;　　　　　　　　　　　　　　selectProperties="employee.id,employee.number,employee.name"
     * </p>
     *
     * @param param 查询过滤条件
     * @return 返回数据
     * <p><strong>result说明</strong></p>
     * result 的返回为Map<String, Object>。
     * <p>例如 key为success，返回为boolean ,服务处理结果： true 处理成功,false 处理失败</p>
     * <p>例如 key为data，返回为List<Map<String, Object>>,返回结果数据集合</p>
     * <p>例如 key为message，返回为String，错误信息</p>
     */
    public static Map<String, Object> querySinsurFileBoByEmp(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            validateParam(param, result);
            // validateParam writes "success" only when it rejects the input, so the presence of
            // that key means rejection.
            if (result.containsKey("success")) {
                return result;
            }
            List<Map<String, Object>> datas = queryFileBoByEmpCore(param);
            result.put("success", Boolean.TRUE);
            result.put("data", datas);
        } catch (Exception ex) {
            // Any failure, including an unparsable or invalid filter, comes back as success false
            // with the exception's message instead of being thrown.
            LOG.error("FileQueryServiceHelper...queryFile.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ex.getMessage());
        }
        return result;
    }

    private static void validateParam(Map<String, Object> param, Map<String, Object> result) {
        try {
            // "employees" must be a non-empty List; null or any other type is rejected.
            if (!(param.get("employees") instanceof List) || ((List<?>) param.get("employees")).size() == 0) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("参数错误。", "SinsurFileQueryServiceHelper_1", "sit-hcsi-business", new Object[0]));
                return;
            }
            List<?> employees = (List<?>) param.get("employees");
            List<Long> employeesNew = new ArrayList<Long>(10);
            for (Object empId : employees) {
                // Going through String.valueOf and then parseLong accepts Long, Integer or numeric
                // strings. A value such as "x" throws NumberFormatException and ends in the catch
                // below.
                employeesNew.add(Long.parseLong(String.valueOf(empId)));
            }
            // Replaces the list in the caller's map, so the core query always gets Long ids.
            param.put("employees", employeesNew);
            List<String> status = (List<String>) param.get("status");
            String selectProperties = (String) param.get("selectProperties");
        } catch (Exception ex) {
            LOG.error("FileQueryServiceHelper...validateParam.error：", ex);
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("参数错误。", "SinsurFileQueryServiceHelper_1", "sit-hcsi-business", new Object[0]));
            return;
        }
    }

    private static List<Map<String, Object>> queryFileBoByEmpCore(Map<String, Object> param) {

        // Starts from the history-current filter supplied by BaseDataHisHelper and adds conditions
        // to it.
        QFilter fileIdFilter = BaseDataHisHelper.getHisCurrFilter();
        fileIdFilter.and("employee.id", "in", param.get("employees"));
        List<String> status = (param.get("status") == null ? null : (List<String>) param.get("status"));
        // With no status list given, only status C is returned.
        if (status == null) {
            status = new ArrayList<String>(1);
            status.add("C");
        }
        fileIdFilter.and("status", "in", status);

        List<String> needKeys = null;
        String selectProperties = param.get("selectProperties") == null ? null : String.valueOf(param.get("selectProperties"));
        if (selectProperties != null && !"".equals(selectProperties)) {
            // employee.id is always selected. This is a plain substring test on the property
            // string.
            if (!selectProperties.contains("employee.id")) {
                selectProperties += ",employee.id";
            }
            // The wanted keys have spaces removed and dots turned into underscores. Example:
            // "employee.number, name" becomes [employee_number, name, employee_id].
            needKeys = Arrays.asList(selectProperties.replace(" ", "").replace('.', '_').split(","));
        } else {
            // With no selection, all properties are queried and needKeys stays null.
            selectProperties = BaseDataHisHelper.getSelectProperties(FILE_HELPER.getEntityName());
        }
        DynamicObject[] fileDys = FILE_HELPER.query(selectProperties, new QFilter[]{fileIdFilter});
        Set<String> ignoreKey = new HashSet<String>(16);
        ignoreKey.addAll(IGNOR_ELIST);
        List<Map<String, Object>> fileMaps = new ArrayList<Map<String, Object>>(10);
        for (DynamicObject fileDy : fileDys) {
            Map<String, Object> fileMap = DynamicTransformUtil.dynamicObjectToMap(fileDy, ignoreKey, needKeys);
            fileMaps.add(fileMap);
        }
        return fileMaps;
    }

}
