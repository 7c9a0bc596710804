/*
 * Works out which social insurance files need an identity certificate check and keeps certificate
 * usage in step with them. verifyCert splits files by isRequireCert, sends only the ones that
 * qualify to the shared certificate helper through verifyCertForApply, and merges that answer into
 * success and failure sets of person index ids. calPersonCertByPersonId turns person ids into
 * index ids. calPersonCertByIndexId then finds files that still qualify, using
 * getNeedCertByFileType and getAbandonFilter, updates certificate usage for those people and
 * releases it for the rest. showWarningTip runs verifyCert and shows its message on a form.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.collections.ListUtils;

/**
 * @Description 社保档案证件认证校验
 **/
public class SinSurPersonCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(SinSurPersonCertCommonHelper.class);

    /**
     * 批量调用中台接口校验
     */
    public static Map<String, Object> verifyCertForApply(List<Long> personIndexIds) {
        // Passes a fixed code and the entity name "hcsi_sinsurfile" to the shared helper.
        // verifyCert reads the keys "result", "datas" and "msg" from the returned map.
        Map<String, Object> result = SITCertCommonHelper.verifyCertForApply("2AXKDRPJUQ77", "hcsi_sinsurfile", personIndexIds);
        return result;
    }

    /**
     * 本地全部进行校验后，再批量调用中台接口
     *
     * @param files 执行校验的人员对应的社保档案
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        // Every set is keyed by person index id, so several files for one person collapse into a
        // single entry.
        Set<Long> successList = new HashSet<>(16);
        Set<Long> failList = new HashSet<>(16);
        Set<Long> requireList = new HashSet<>(16);
        for (DynamicObject file : files) {
            Long pid = file.getLong("person.personindexid");
            if (isRequireCert(file)) {
                requireList.add(pid);
            } else {
                successList.add(pid);
            }
        }
        LOGGER.info("SinSurPersonCertCommonHelper requireList: " + requireList);
        // 只有符合校验条件的人（社保状态为“参保”，社保停缴日期为空，或者在今天以后）才调用证件检验接口
        Map<String, Object> resultUsable = verifyCertForApply(new ArrayList<>(requireList));
        // Unboxing cast: the "result" entry must be a Boolean, and a missing entry throws
        // NullPointerException.
        boolean result = (boolean) resultUsable.get("result");
        if (result) {
            successList.addAll(requireList);
        } else {
            // Only read when the check fails; it holds the index ids that did not pass.
            List noCerts = (List) resultUsable.get("datas");
            failList.addAll(noCerts);
            // ListUtils.removeAll returns a new list and leaves its inputs unchanged. Example:
            // required {1,2,3} with datas [2] gives a fail set of {2}, and 1 and 3 are added to
            // the success set.
            List hsaDetail = ListUtils.removeAll(requireList, noCerts);
            successList.addAll(hsaDetail);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("successList", successList);
        resultMap.put("failList", failList);
        LOGGER.info("SinSurPersonCertCommonHelper resultUsable: " + JSON.toJSONString(resultUsable));
        // "msg" must be a map. Its "message" entry is copied to the top level, and the whole map
        // is kept under "msg" so that showWarningTip can read showMessage and showMessageType.
        Map<String, String> checkCountMap = (Map<String, String>) resultUsable.get("msg");
        resultMap.put("message", checkCountMap.get("message"));
        resultMap.put("msg", resultUsable.get("msg"));
        return resultMap;
    }

    /**
     * 判断该员工是否需要调用证件接口进行校验（社保状态为“参保”，社保停缴日期为空，或者在今天以后）
     */
    private static boolean isRequireCert(DynamicObject salaryfile) {
        boolean isRequire = false;
        Date bsled = salaryfile.getDate("bsled");
        try {
            // A missing end date is treated as open-ended by replacing it with a far-future date,
            // so the date test below passes.
            if (bsled == null) {
                bsled = SITDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            }
        } catch (ParseException e) {
            LOGGER.info("[cert]:parse datetime 2999-12-31 error", e);
        }
        // Today's date has no time part, so the comparison works by whole day.
        Date today = SITDateTimeUtils.getTodayDateWithoutTime();
        salaryfile.getString("status");
        // Requires insurance status "normal" and an end date not before today. An end date equal
        // to today still needs a check; an end date of yesterday does not.
        return "normal".equals(salaryfile.getString("sinsurstatus")) && !bsled.before(today);
    }


    /**
     * 根据人员Ids计算社保档案的证件占用
     *
     * @param personIds 人员Ids
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        // Queries the person entity only to map each person id to its personindexid.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_person");
        QFilter idFilter = new QFilter("id", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(idFilter);
        DynamicObjectCollection fileDys = serviceHelper.queryOriginalCollection("personindexid", new QFilter[]{idFilter});
        List<Long> pIds = fileDys.stream().map(dy -> dy.getLong("personindexid")).collect(Collectors.toList());
        // Both lists are passed on: the person ids filter the files, and the index ids decide who
        // gets released.
        calPersonCertByIndexId(pIds, personIds);
    }

    /**
     * 根据人员Index ID计算社保档案的证件占用
     *
     * @param personIndexIds 人员 Index ID
     * @param personIds      人员Ids
     */
    public static void calPersonCertByIndexId(List<Long> personIndexIds, List<Long> personIds) {
        DynamicObject[] sinSurFileDys;
        // 一个人可能对应多个社保档案，按人员去重
        sinSurFileDys = getNeedCertByFileType(personIndexIds, "hcsi_sinsurfile", "sinsurstatus", personIds);
        // Index ids of files that still qualify. The set removes people who have several
        // qualifying files.
        Set<Long> requireCertSinSurIds = Arrays.stream(sinSurFileDys).map(dy -> dy.getLong("person.personindexid")).collect(Collectors.toSet());
        SITCertCommonHelper.updateCert("2AXKDRPJUQ77", "hcsi_sinsurfile", new ArrayList<>(requireCertSinSurIds));
        // 不再需要证件的人员释放证件
        List<Long> releaseDelIds = ListUtils.removeAll(personIndexIds, requireCertSinSurIds);
        SITCertCommonHelper.releaseCert("2AXKDRPJUQ77", "hcsi_sinsurfile", releaseDelIds);
    }

    /**
     * 查出人员需要进行证件认证的档案
     *
     * @param personIndexIds 人员 indexIds
     * @param billName       单据编码
     * @param statusType     参保状态类型名称
     * @param personIds      人员ids
     * @return 人员 档案dy
     */
    private static DynamicObject[] getNeedCertByFileType(List<Long> personIndexIds, String billName, String statusType, List<Long> personIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billName);
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        // Matches only rows with status C, iscurrentversion false, and datastatus 1 or 0, and
        // excludes status E.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter isVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter qIdFilter = new QFilter("status", "!=", "E");
        QFilter payFilter;
        // The value for paying status depends on the entity: "normal" for hcsi_sinsurfile and "1"
        // otherwise. The only caller passes hcsi_sinsurfile.
        if ("hcsi_sinsurfile".equals(billName)) {
            payFilter = new QFilter(statusType, "=", "normal");
        } else {
            payFilter = new QFilter(statusType, "=", "1");
        }
        List<String> dataStatus = new ArrayList<>(2);
        dataStatus.add("1");
        dataStatus.add("0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", dataStatus);
        // Built before the main query because it needs a separate lookup of abandoned records.
        QFilter abandonFilter = getAbandonFilter(serviceHelper, personFilter);
        QFilter[] params = {personFilter, statusFilter, isVersionFilter, qIdFilter, payFilter, dataStatusFilter, abandonFilter};
        return serviceHelper.query("person.personindexid", params);
    }

    private static QFilter getAbandonFilter(HRBaseServiceHelper serviceHelper, QFilter personFilter) {
        QFilter currentFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter abandonStatusFilter = new QFilter("status", "=", "E");
        // Finds the ids of current-version rows in status E for the same persons.
        DynamicObject[] queryAbandonDys = serviceHelper.query("id", new QFilter[]{personFilter, currentFilter, abandonStatusFilter});
        List<Long> abandonIdList = new ArrayList<>(queryAbandonDys.length);
        for (DynamicObject queryResultDy : queryAbandonDys) {
            abandonIdList.add(queryResultDy.getLong("id"));
        }
        QFilter abandonFilter;
        if (SITListUtil.isEmpty(abandonIdList)) {
            // An always-true condition, so the filter array has no null entry and the query is not
            // narrowed when nothing is abandoned.
            abandonFilter = new QFilter("1", "=", 1);
        } else {
            // Drops every row whose boid is one of the abandoned current-version ids.
            abandonFilter = new QFilter("boid", "not in", abandonIdList);
        }
        return abandonFilter;
    }

    /**
     * 根据中台接口校验显示warning信息
     *
     * @param showView 执行界面
     * @param preMsg   提示前缀信息
     * @param dys      校验的社保档案
     */
    public static void showWarningTip(IFormView showView, String preMsg, List<DynamicObject> dys) {
        // The tip shows only when the check's msg map has showMessage "true" and showMessageType
        // "2"; otherwise the call has no visible effect.
        Map<String, Object> resultUsable = SinSurPersonCertCommonHelper.verifyCert(dys);
        Map<String, String> checkCountMap = (Map<String, String>) resultUsable.get("msg");
        String showMessageType = checkCountMap.get("showMessageType");
        if ("true".equals(checkCountMap.get("showMessage")) && "2".equals(showMessageType)) {
            showView.showTipNotification(preMsg + checkCountMap.get("message"));
        }
    }
}
