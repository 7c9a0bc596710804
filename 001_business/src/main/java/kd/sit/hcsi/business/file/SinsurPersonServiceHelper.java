/*
 * Finds and saves social insurance person records (hcsi_sinsurperson) and matches them to social
 * insurance files (hcsi_sinsurfile) by employee id plus place of welfare id.
 * getSinsurPersonByFileIds uses current versions only. getSinsurPersonByFileVIds searches
 * historical versions and picks one whose period overlaps the file version and covers a given
 * period end date. savePerson runs the "save" operation, and dealOperationResult turns a failed
 * result into a KDBizException.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

import org.apache.commons.collections4.CollectionUtils;

public class SinsurPersonServiceHelper implements SinsurFileConstants {

    /**
     * Loads the current person record for one employee at one place of welfare.
     */
    public static DynamicObject getSinsurPerson(Long employeeId, Long placeofwelfareId) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter qFilter = new QFilter("employee", "=", employeeId);
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "=", placeofwelfareId);
        // The history filter is attached to the employee filter, and both filters are passed
        // together.
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        return fileHelper.loadDynamicObject(new QFilter[]{qFilter, placeofwelfareFilter});
    }

    public static DynamicObject getSinsurPerson(DynamicObject personDy) {
        return getSinsurPerson(personDy.getLong("employee.id"), personDy.getLong("placeofwelfare.id"));
    }

    public static Map<Long, DynamicObject> getSinsurPersonByFileIds(List<Long> fileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (fileIds == null || fileIds.size() == 0) {
            return result;
        }
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "in", fileIds);
        DynamicObject[] fileDys = fileHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        Set<Long> employeeIds = new HashSet<>(16);
        Set<Long> placeofwelfareIds = new HashSet<>(16);
        for (int i = 0, size = fileDys.length; i < size; i++) {
            employeeIds.add(fileDys[i].getLong("employee.id"));
            // On a file, the place of welfare is reached through welfarepayer, while the person
            // record holds placeofwelfare directly.
            placeofwelfareIds.add(fileDys[i].getLong("welfarepayer.placeofwelfare.id"));
        }

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        // The two "in" filters work independently and can return pairs that belong to no file.
        // Example: files (E1,P1) and (E2,P2) may also bring back (E1,P2), which the key match
        // below ignores.
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] personDyObjs = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[]{employeeFilter, placeofwelfareFilter});
        Map<String, DynamicObject> personDyMap = new HashMap<>(16);
        for (DynamicObject personDy : personDyObjs) {
            // The key joins employee id and place id. A later row with the same key overwrites an
            // earlier one.
            String key = personDy.getString("employee.id") + personDy.getString("placeofwelfare.id");
            personDyMap.put(key, personDy);
        }

        for (int i = 0, size = fileDys.length; i < size; i++) {
            String key = fileDys[i].getString("employee.id") + fileDys[i].getString("welfarepayer.placeofwelfare.id");
            DynamicObject personDy = personDyMap.get(key);
            if (personDy != null) {
                // Files with no matching person are left out of the result.
                result.put(fileDys[i].getLong("id"), personDy);
            }
        }
        return result;
    }

    public static List<Map<String, Object>> getSinsurPersonByFileVIds(List<Map<String, Object>> params) {
        // 每个参数包含 fileVId 与 periodEndDate，匹配到的社保人员放入 sinsurPerson
        Set<Long> fileVIds = params.stream().map(bo -> (Long) bo.get("fileVId")).collect(Collectors.toSet());
        // An empty params list is returned unchanged.
        if (fileVIds == null || fileVIds.size() == 0) {
            return params;
        }
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "in", fileVIds);
        DynamicObject[] fileDys = fileHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        Set<Long> employeeIds = new HashSet<>(16);
        Set<Long> placeofwelfareIds = new HashSet<>(16);
        Map<Long, DynamicObject> fileDyMap = new HashMap<>(16);
        for (int i = 0, size = fileDys.length; i < size; i++) {
            employeeIds.add(fileDys[i].getLong("employee.id"));
            placeofwelfareIds.add(fileDys[i].getLong("welfarepayer.placeofwelfare.id"));
            fileDyMap.put(fileDys[i].getLong("id"), fileDys[i]);
        }

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
        // Accepts datastatus 2, 1 or 0.
        Set<String> validStatus = new HashSet<>(16);
        validStatus.add("2");
        validStatus.add("1");
        validStatus.add("0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", validStatus);
        // Uses the history-version filter rather than the current one, so earlier versions are
        // included.
        BaseDataHisHelper.addHisVerFilter(employeeFilter);
        // Sorted by bsled descending, so each per-key list starts with the version that ends
        // latest, and the first match found is the latest-ending one.
        DynamicObject[] personDyObjs = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[]{employeeFilter, placeofwelfareFilter, dataStatusFilter}, "bsled desc");
        Map<String, List<DynamicObject>> personDyMap = new HashMap<>(16);
        List<DynamicObject> tmpPersons = null;
        for (DynamicObject personDy : personDyObjs) {
            String key = personDy.getString("employee.id") + personDy.getString("placeofwelfare.id");
            tmpPersons = personDyMap.get(key);
            if (tmpPersons == null) {
                tmpPersons = new ArrayList<>(10);
                personDyMap.put(key, tmpPersons);
            }
            tmpPersons.add(personDy);
        }
        DynamicObject fileDy;
        for (int i = 0, size = params.size(); i < size; i++) {
            Map<String, Object> param = params.get(i);
            Long fileVid = (Long) param.get("fileVId");
            Date periodEndDate = (Date) param.get("periodEndDate");
            fileDy = fileDyMap.get(fileVid);
            // With no file or no persons for the key, the list is empty and the param gets no
            // sinsurPerson.
            tmpPersons = Optional.ofNullable(fileDy).map(dyObj -> dyObj.getString("employee.id") + dyObj.getString("welfarepayer.placeofwelfare.id")).map(personDyMap::get).orElseGet(() -> {return Collections.emptyList();});
            for (DynamicObject person : tmpPersons) {
                Date personBsed = person.getDate("bsed");
                Date personBsled = person.getDate("bsled");
                // 社保档案与社保人员版本期间相交
                boolean isMatchFileVer = !fileDy.getDate("bsed").after(personBsled) && !personBsed.after(fileDy.getDate("bsled"));
                // 社保人员版本期间需包含期间截止日期
                boolean isMatchPeriodEndDate = periodEndDate == null || !periodEndDate.before(personBsed) && !periodEndDate.after(personBsled);
                if (isMatchFileVer && isMatchPeriodEndDate) {
                    // Changes the caller's maps; the list returned is the same list that was
                    // passed in.
                    param.put("sinsurPerson", person);
                    break;
                }
            }
        }

        return params;
    }

    /**
     * The method is synchronized on the class, so saves in this JVM run one at a time. The entity
     * type comes from the object itself.
     */
    public static synchronized DynamicObject savePerson(DynamicObject personDy) {
        String opName = "save";
        OperateOption operateOption = OperateOption.create();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, new DynamicObject[]{personDy}, operateOption);
        dealOperationResult(operationResult);
        return personDy;
    }

    /**
     * 处理操作的执行结果，失败时抛出异常
     *
     * @param operationResult 执行结果
     */
    private static void dealOperationResult(OperationResult operationResult) {
        // A set, so repeated messages appear once.
        Set<String> errorMsgs = new HashSet<>(16);
        if (!operationResult.isSuccess()) {
            // 收集错误与校验信息，没有时使用结果消息
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                errorMsgs.add(operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            // The result message is used only when no error or validation info exists.
            if ((CollectionUtils.isEmpty(operateInfos)) && (StringUtils.isNotEmpty(msg))) {
                errorMsgs.add(msg);
            }
            // The exception text is the set's toString, for example "[first error, second error]".
            throw new KDBizException(errorMsgs.toString());
        }
    }
}
