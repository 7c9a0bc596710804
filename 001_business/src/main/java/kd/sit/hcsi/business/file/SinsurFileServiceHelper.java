/*
 * Static helpers for social insurance file records and the data tied to them: they load files,
 * open a file's multi-view page and its related-info page, and collect, audit, delete or abandon
 * the related person, standard and base rows. Person, employee and certificate data comes from the
 * hrpi listInfo service through invokePersonListInfo. State passes between the pages through
 * custom parameters: openFileBase sets "cfgid" and "name", which getPageCfg and showRelatedPage
 * later read. deleteFileAll has to work out the person rows to delete before it deletes the files,
 * because that step reads the file rows.
 */
package kd.sit.hcsi.business.file;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * Holds only static methods and a static logger, so callers use it without an instance and it
 * keeps no state between calls.
 */
public class SinsurFileServiceHelper implements SinsurFileConstants {

    /**
     * Used to log swallowed SQL exceptions, the result of person deletion and persons that could
     * not be found for an index id.
     */
    private static final Log logger = LogFactory.getLog(SinsurFileServiceHelper.class);

    /**
     * Asks the hrcs service for prompt strings for this form's entity, the given control and the
     * current data entity. Only the first string is used, as a hover text tip with an icon and no
     * confirmation. If the list is empty, no tip is added. The control must implement TipsSupport
     * for the cast on the last step to succeed.
     */
    public static void setTipsByHrcs(IFormView view, String controlKey) {
        Tips tips = new Tips();
        List<String> tipsStr = (List<String>)SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString", new Object[] {
                view.getModel().getDataEntityType().getName(),controlKey, view.getModel().getDataEntity() });
        // 设置到字段提示里面
        if (CollectionUtils.isNotEmpty(tipsStr)) {
            tips.setContent(new LocaleString(tipsStr.get(0)));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            TipsSupport control = (TipsSupport)view.getControl(controlKey);
            control.addTips(tips);
        }
    }

    /**
     * Loads one file by primary key, with the field list that BaseDataHisHelper gives for the file
     * entity.
     */
    public static DynamicObject queryFile(Object fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return serviceHelper.queryOne(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), fileId);
    }

    /**
     * Loads every file whose id is in the list through a single IN filter.
     */
    public static DynamicObject[] queryFile(List<Long> fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "in", fileId);
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
    }

    /**
     * Opens the file in the multi-view form set up for its management region. Three outcomes are
     * possible: a config with a cfgid opens the form and returns its page id; a config without one
     * shows its resultMsg; a null or empty config shows a generic error. Both error paths return
     * null.
     */
    public static String openFileBase(DynamicObject fileDy, IFormView formView) {
        Long pkId = fileDy.getLong("id");
        Map<String, String> relateFileIds = queryAllFileRelatedPkId(fileDy);
        // 获取数据的多视图 配置
        Map<String, Object> params = new HashMap<>(16);
        params.put("taxregionid", fileDy.getLong("manageregion.id"));
        // The inline comment marks "20" as the multi-view type that the sitbs service uses to
        // choose the page configuration.
        params.put("businesstype", "20");// 多视图类型
        Map<String,Object> dynFileInfo = (Map<String,Object>)SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getPageCfgMapByTaxRegionId", new Object[]{params});
        if(!Objects.isNull(dynFileInfo) && !dynFileInfo.isEmpty()){
            if(!Objects.isNull(dynFileInfo.get("cfgid"))){ // 开启人员社保档案
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(String.valueOf(dynFileInfo.get("formid")));
                // The page id is the caller's page id joined with the file id. For example, "p1"
                // plus 123 gives "p1123", so opening the same file from the same view gives the
                // same page id each time.
                formShowParameter.setPageId(formView.getPageId() + pkId);
                // 打开的方式
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 新页面弹出
                // 标题
                String name = fileDy.getString("employee.person.name");
                formShowParameter.setCaption(MessageFormat.format(ResManager.loadKDString("人员社保档案 - {0}", "SinsurFileServiceHelper_0", "sit-hcsi-business",new Object[] {}), name));
                // 数据包传递
                formShowParameter.setCustomParam("employeeId",fileDy.get("employee.id"));
                formShowParameter.setCustomParam("sinsur_file_id",pkId);
                formShowParameter.setCustomParam("cfgid",dynFileInfo.get("cfgid"));
                formShowParameter.setCustomParam("mainDataId",fileDy.getLong("boid"));
                formShowParameter.setCustomParam("mainEntityNumber","hcsi_sinsurfile");
                formShowParameter.setCustomParam("mainStatus", fileDy.getString("status"));
                formShowParameter.setCustomParam("relateFileIds", relateFileIds);
                formShowParameter.setCustomParam("status", fileDy.get("status"));
                // 当前单据状态为【已审核】的数据在多视图内设置为仅查看模式
                if (HRStringUtils.equals("C", fileDy.getString("status"))) {
                    formShowParameter.setCustomParam("isOnlyView","true");
                }
                formShowParameter.setCustomParam("name", name);
                formView.showForm(formShowParameter);
                // Returned so the caller can keep track of the opened tab.
                return formShowParameter.getPageId();
            }else {
                formView.showErrorNotification((String)dynFileInfo.get("resultMsg"));
            }
        }else {
            formView.showErrorNotification(ResManager.loadKDString("没有可用的多视图方案，请检查多视图配置。", "SinsurFileServiceHelper_1", "sit-itc-business", new Object[] {}));
        }
        return null;
    }

    /**
     * Builds a map from entity number to id string for the related-info page. The file id is
     * always present. The person row is matched on employee and place of welfare and narrowed by
     * addHisCurrFilter. The current standard is looked up only when a person row is found, so a
     * file with no person row gives a map with one entry.
     */
    public static Map<String, String> queryAllFileRelatedPkId(DynamicObject fileDy) {
        Map<String, String> result = new HashMap<>(8);
        result.put("hcsi_sinsurfile", fileDy.getString("id"));
        // 个人信息数据增加到关联信息中
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter qFilter = new QFilter("employee", "=", fileDy.get("employee.id"));
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "=", fileDy.get("welfarepayer.placeofwelfare.id"));
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject personDyObj = personHelper.loadDynamicObject(new QFilter[] {qFilter, placeofwelfareFilter});
        if (personDyObj != null) {
            result.put("hcsi_sinsurperson", personDyObj.getString("id"));
            // 增加当前版本的社保标准到关联信息中
            DynamicObject fileSinSurStd = SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(Long.valueOf(fileDy.getString("id")));
            if (fileSinSurStd != null) {
                result.put("hcsi_sinsurfilestd", fileSinSurStd.getString("id"));
            }
        }
        return result;
    }

    /**
     * Returns an empty map when the operation carries no data entities, which keeps empty batches
     * away from the IN queries.
     */
    public static Map<String, List<Long>> getFileMultiEntityPkIds(EndOperationTransactionArgs args) {
        if (args.getDataEntities().length != 0) {
            return queryAllFileRelatedPkIds(args.getDataEntities());
        }
        return new HashMap<>();
    }

    /**
     * The batch version of queryAllFileRelatedPkId, returning lists of ids. Person rows must also
     * have status "A". The employee and place filters are separate IN conditions, so any person
     * whose employee is among the files' employees and whose place is among the files' places
     * matches. For example, files (1,10) and (2,20) also match a person (1,20).
     */
    private static Map<String, List<Long>> queryAllFileRelatedPkIds(DynamicObject[] dyobjs) {
        Set<Long> employeeIds = new HashSet<>(16);
        Set<Long> placeofwelfareIds = new HashSet<>(16);
        int size = dyobjs.length;
        for(int i = 0; i < size; i++) {
            employeeIds.add(dyobjs[i].getLong("employee.id"));
            placeofwelfareIds.add(dyobjs[i].getLong("welfarepayer.placeofwelfare.id"));
        }
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        // 参数1 数据库字段名 参数2  比较器 参数3 值集合
        QFilter qFilter = new QFilter("employee", "in", employeeIds);
        QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
        QFilter statusFilter = new QFilter("status", "=", "A");
        BaseDataHisHelper.addHisCurrFilter((qFilter));
        DynamicObject[] personDyObjs = personHelper.loadDynamicObjectArray(new QFilter[] {qFilter, placeofwelfareFilter, statusFilter});
        Map<String, List<Long>> datas = new HashMap<>();
        // The person key is added only when at least one row matches. The standard and base keys
        // are always added, even when their lists are empty.
        if (personDyObjs != null && personDyObjs.length >= 1) {
            List<Long> personIds = Arrays.stream(personDyObjs).map(row -> row.getLong("id")).collect(Collectors.toList());
            datas.put("hcsi_sinsurperson", personIds);
        }
        List<Long> fileIds = Arrays.stream(dyobjs).map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        queryFileSinSurStd(fileIds, datas);

        queryFileSinSurBase(fileIds, datas);
        return datas;
    }

    /**
     * Collects the ids of the current-version base rows for all given files and stores the list
     * under "hcsi_sinsurbase", even when it is empty.
     */
    private static void queryFileSinSurBase(List<Long> fileIds, Map<String, List<Long>> datas) {
        List<Long> fileSinSurBaseIds = new ArrayList<>(10);

        DynamicObjectCollection fileSinSurBases = SinSurFileStdServiceHelper.queryCurrentVersionSinSurBase(fileIds);
        for (DynamicObject fileSinSurBase : fileSinSurBases) {
            fileSinSurBaseIds.add(fileSinSurBase.getLong("id"));
        }
        datas.put("hcsi_sinsurbase", fileSinSurBaseIds);
    }

    /**
     * Does the same for the current-version standard rows under "hcsi_sinsurfilestd".
     */
    private static void queryFileSinSurStd(List<Long> fileIds, Map<String, List<Long>> datas) {
        List<Long> fileSinSurStdIds = new ArrayList<>(10);

        DynamicObjectCollection fileSinSurStds = SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(fileIds);
        for (DynamicObject fileSinSurStd : fileSinSurStds) {
            fileSinSurStdIds.add(fileSinSurStd.getLong("id"));
        }
        datas.put("hcsi_sinsurfilestd", fileSinSurStdIds);
    }

    /**
     * The column is checked with getObject first because JDBC getLong returns 0 for SQL NULL,
     * which would otherwise add a false id of 0. A SQLException is logged and skipped, so a bad
     * column adds nothing instead of ending the read.
     */
    private static void addInputPkIdList(List<Long> pkIds, String dbFieldId, ResultSet rs) {
        try {
            if (null != rs.getObject(dbFieldId)) {
                pkIds.add(rs.getLong(dbFieldId));
            }
        } catch (SQLException e) {
            // 忽略异常
            logger.error(e);
        }
    }

    /**
     * Empty lists are left out, so a missing key rather than an empty list means no rows.
     */
    private static void inputIntoDatasMap(String entityId, Map<String, List<Long>> datas, List<Long> pkIds) {
        if (!pkIds.isEmpty()) {
            datas.put(entityId, pkIds);
        }
    }

    /**
     * Uses the same null check as addInputPkIdList, so a NULL column leaves the map key absent
     * instead of setting it to null.
     */
    private static void putValueIfNotEmpty(Map<String, String> result, ResultSet rs, String fieldKey, String mapKey) {
        try {
            if (null != rs.getObject(fieldKey)) {
                result.put(mapKey, rs.getString(fieldKey));
            }
        } catch (SQLException e) {
            // 忽略异常
            logger.error(e);
        }
    }

    /**
     * The entity numbers and id lists produced by getFileMultiEntityPkIds match this signature,
     * one call per map entry.
     */
    public static void auditFileRelatedData(String entityId, List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dyobjs = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        // Sets status "C" (audited, as the file) on every loaded row, writes the rows, then saves a
        // time version of the audited rows.
        for (DynamicObject dyobj : dyobjs) {
            dyobj.set("status", "C");
        }
        serviceHelper.update(dyobjs);
        BaseDataHisHelper.saveTimeVersion(dyobjs, true);
    }

    /**
     * Finds the summary page through the "pageids" map in the page cache of salaryFileView. If no
     * summary page id is recorded, it returns and does nothing.
     */
    public static void refreshSalaryFileSummary(IFormView salaryFileView, IFormView view) {
        SITPageCache pageCache = new SITPageCache(salaryFileView);
        Map<String, String> pageIdMap = (Map<String, String>)pageCache.get("pageids", Map.class);
        String previewPageId = pageIdMap.get("HCSI_SINSURFILE_SUMMARY");
        if (null == previewPageId) {
            return;
        }
        IFormView previewView = salaryFileView.getView(previewPageId);
        // updateView refreshes the summary page, and sendFormAction through the current view
        // pushes that refresh to the client.
        previewView.updateView();
        view.sendFormAction(previewView);
    }

    /**
     * The deletable person rows must be found before the files are deleted, because
     * getCanDeletePerson queries the file rows by id and also checks for other files that still
     * exist.
     */
    public static void deleteFileAll(List<Long> fileIdList) {
        // 查出要删除的个人信息
        DynamicObject[] personDys = getCanDeletePerson(fileIdList);

        //删除档案
        deleteFile(fileIdList);

        // Person rows go through the "delete" operation rather than a direct filter delete, so the
        // operation's own processing runs. Its result is only logged.
        deleteFilePerson(personDys);
    }

    /**
     * Deletes every row whose boid is in the list, so all versions that share that boid are
     * removed together.
     */
    private static void deleteFile(List<Long> fileIdList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qIdFilter = new QFilter("boid", "in", fileIdList);
        fileServiceHelper.deleteByFilter(new QFilter[] {qIdFilter});
    }

    /**
     * Returns the person rows whose employee and place pair is used only by the files being
     * deleted. For example, files for (1,10) and (2,20) give the keys "1_10" and "2_20". If
     * another current file still exists for (2,20), only "1_10" remains, and only person (1,10) is
     * returned.
     */
    private static DynamicObject[] getCanDeletePerson(List<Long> fileIdList) {
        // 档案们
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter idFilter = new QFilter("id", "in", fileIdList);
        DynamicObject[] fileDys = fileServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[] {idFilter});

        List<Long> employeeIds = new ArrayList<>(10);
        List<Long> placeofwelfareIds = new ArrayList<>(10);
        // 存储 key:员工id_参保地  用于个人是否需删除
        Set<String> personKeySet = new HashSet<>(16);
        for (DynamicObject obj : fileDys) {
            Long employeeId = obj.getLong("employee.id");
            Long placeofwelfareId = obj.getLong("welfarepayer.placeofwelfare.id");
            employeeIds.add(employeeId);
            placeofwelfareIds.add(placeofwelfareId);
            personKeySet.add(employeeId + "_" + placeofwelfareId);
        }
        // hcsi_sinsurfile 社保档案
        QFilter idNotExistsFilter = new QFilter("id", "not in", fileIdList);
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter placeofwelfareFilter = new QFilter("welfarepayer.placeofwelfare", "in", placeofwelfareIds);
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);
        DynamicObject[] otherFileDys = fileServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), new QFilter[] {idNotExistsFilter, employeeFilter, placeofwelfareFilter});

        // 存还有其他档案的个人 key:员工id_参保地
        Set<String> hasOtherFileSet = new HashSet<>(16);
        for (DynamicObject obj : otherFileDys) {
            String employeeIdStr = obj.getString("employee.id");
            String placeofwelfareStr = obj.getString("welfarepayer.placeofwelfare.id");
            hasOtherFileSet.add(employeeIdStr + "_" + placeofwelfareStr);
        }

        // 去掉存在多个档案
        personKeySet.removeAll(hasOtherFileSet);
        employeeIds.clear();
        placeofwelfareIds.clear();
        for (String personKey : personKeySet) {
            // Splitting on "_" is reliable here because both parts are numeric ids with no
            // underscore.
            String[] personKeyArr = personKey.split("_");
            String employeeIdStr = personKeyArr[0];
            String placeofwelfareStr = personKeyArr[1];
            employeeIds.add(Long.parseLong(employeeIdStr));
            placeofwelfareIds.add(Long.parseLong(placeofwelfareStr));
        }
        // hcsi_sinsurperson 个人信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter personEmployeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter personPlaceFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
        BaseDataHisHelper.addHisCurrFilter(personEmployeeFilter);
        // When more than one key remains, the two IN filters can also match mixed pairs such as
        // (1,20), so the stream below keeps only exact key matches.
        DynamicObject[] personDys = serviceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[] {personEmployeeFilter, personPlaceFilter});
        // 仅保留与待删除 key 完全匹配的个人
        return Arrays.stream(personDys)
                .filter(p -> personKeySet.contains(p.getString("employee.id") + "_" + p.getString("placeofwelfare.id")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Null or empty input returns before any operation is built. A failed delete is logged and not
     * thrown, so the file deletion in deleteFileAll still stands.
     */
    private static void deleteFilePerson(DynamicObject[] personDys) {
        if (personDys == null || personDys.length == 0) {
            return;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        OperationResult result = opImpl.localInvokeOperation("delete", personDys, operateOption);
        logger.info("------------deletePaysetting,isSuccess={}", result.isSuccess());
        logger.info("------------deletePaysetting,getMessage={}", result.getMessage());
    }

    /**
     * Loads only the status field of each file, sets it to "E" and writes the rows back.
     */
    public static void abandonFile(List<Long> idList) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qIdFilter = new QFilter("id", "in", idList);
        DynamicObject[] salaryFileDyobjs = fileServiceHelper.query("status", new QFilter[] {qIdFilter});
        for (DynamicObject salaryFileDyobj : salaryFileDyobjs) {
            salaryFileDyobj.set("status", "E");
        }
        fileServiceHelper.update(salaryFileDyobjs);
    }

    /**
     * An employee id of 0 leaves the view unchanged. Otherwise the certificate type and number
     * come from the current major certificate, and both fields are cleared when no such
     * certificate exists.
     */
    public static void setPersonViewPercre(IFormView view, Long employeeId) {
        if ((employeeId).longValue() == 0L) {
            return;
        }
        Map<String, Object> percreMap = queryPersonPercreByEmployeeId(employeeId);
        if (percreMap != null) {
            view.getModel().setValue("certificatetype", percreMap.get("credentialstype_id"));
            view.getModel().setValue("certificatenumber", percreMap.get("number"));
        } else {
            view.getModel().setValue("certificatetype", null);
            view.getModel().setValue("certificatenumber", null);
        }
    }

    /**
     * Returns null for employee id 0 or when no current major certificate is found. Otherwise it
     * returns the certificate's "number" as a string.
     */
    public static String queryPersonCertificateNumberByEmployeeId(Long employeeId) {
        if ((employeeId).longValue() == 0L) {
            return null;
        }
        Map<String, Object> percreMap = queryPersonPercreByEmployeeId(employeeId);
        if (percreMap != null) {
            return String.valueOf(percreMap.get("number"));
        }
        return null;
    }

    /**
     * Goes from employee to person id through hrpi_employee, then looks up that person's
     * certificate. The employee row must exist for the person id read to succeed.
     */
    public static Map<String, Object> queryPersonPercreByEmployeeId(Long employeeId) {
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject personDy = employeeHelper.queryOne("person.id", employeeId);
        // 使用人员ID查询人员证件信息
        Long personId = personDy.getLong("person.id");
        return queryPersonPercreByPersonId(personId);
    }

    /**
     * Returns the first listInfo result for the person id, or null when the list is empty.
     */
    public static Map<String, Object> queryPersonById(Long id) {
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_person", id, null, null);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Returns the first listInfo result for the employee id, or null when the list is empty.
     */
    public static Map<String, Object> queryEmployeeById(Long id) {
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_employee", id, null, null);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Passes the person id as the relation id and returns the first certificate marked both
     * current version and major. It returns null if none qualifies.
     */
    public static Map<String, Object> queryPersonPercreByPersonId(Long personId) {
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_percre", null, null, personId);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        for (Map<String, Object> percre : result) {
            boolean isCurrentversion = (Boolean)percre.get("iscurrentversion");
            boolean isMajor = (Boolean)percre.get("ismajor");
            if (isCurrentversion && isMajor) {
                return percre;
            }
        }
        return null;
    }

    /**
     * Arguments are positional: entity name, id, boId and relation id. Callers pass either id, for
     * a direct record, or relation id, for records linked to it. boId is null in every call shown.
     */
    private static List<Map<String, Object>> invokePersonListInfo(String entityName, Long id, Long boId, Long relationId) {
        String appId = "hrpi";
        String serviceName = "IHRPIPersonSyncService";
        String methodName = "listInfo";
        Object[] paras = {entityName, id, boId, relationId};
        return (List<Map<String, Object>>)SITMServiceUtils.invokeHRMPService(appId, serviceName, methodName, paras);
    }

    /**
     * Passes the employee id as the relation id and returns the first current-version row, or null
     * if there is none.
     */
    public static Map<String, Object> queryPersonEmpentrelByEmployeeId(Long employeeId) {
        List<Map<String, Object>> result = invokePersonListInfo("hrpi_empentrel", null, null, employeeId);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(result)) {
            return null;
        }
        for (Map<String, Object> percre : result) {
            boolean isCurrentversion = (Boolean)percre.get("iscurrentversion");
            if (isCurrentversion) {
                return percre;
            }
        }
        return null;
    }

    /**
     * Reads the "cfgid" that openFileBase put into the custom parameters, gets that configuration
     * from the cache and parses its "PageJson" into lists of page entries keyed by section, such
     * as "toppage" and "siderentry".
     */
    private static Map<String, List<Map<String, Object>>> getPageCfg(IFormView view) {
        // 外部多视图信息包传参时候读取此包
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Long cfgId = HRJSONUtils.getLongValOfCustomParam(customParams.get("cfgid"));
        Map<String, Object> dynFileAllCnf = CombinePageCfgCacheService.getInstance().getCfg(cfgId);
        String pageJson = (String)dynFileAllCnf.get("PageJson");
        Map<String, List<Map<String, Object>>> pageConfig = (Map<String, List<Map<String, Object>>>)SerializationUtils.fromJsonString(pageJson, Map.class);
        return pageConfig;
    }

    /**
     * Opens the shared related-page form for the side entry whose number equals currentNumber. If
     * no entry matches, nothing opens.
     */
    public static void showRelatedPage(String currentNumber, IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, List<Map<String, Object>>> pageConfig = getPageCfg(view);
        List<Map<String, Object>> topPageList = pageConfig.get("toppage");
        List<Map<String, Object>> siderPageList = pageConfig.get("siderentry");
        Map<String, Object> currentSider = null;
        // The loop has no break, so if several entries share the same number, the last one is
        // used.
        for (Map<String, Object> siderMap : siderPageList) {
            String number = String.valueOf(siderMap.get("number"));
            if (!currentNumber.equals(number)) {
                continue;
            }
            currentSider = siderMap;
        }
        if (null == currentSider) {
            return;
        }
        FormShowParameter pageFormShowParameter = new FormShowParameter();
        // The new page gets all current custom parameters, including cfgid and name. It also gets
        // the selected entry, both page lists as JSON and this page's id as its parent.
        pageFormShowParameter.setCustomParams(formShowParameter.getCustomParams());
        pageFormShowParameter.setCustomParam("currentRelatePage", String.valueOf(currentSider.get("number")));
        pageFormShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        pageFormShowParameter.setCustomParam("toppage", SerializationUtils.toJsonString(topPageList));
        pageFormShowParameter.setCustomParam("parentpageid", view.getPageId());
        pageFormShowParameter.setCustomParam("siderentry", SerializationUtils.toJsonString(siderPageList));
        pageFormShowParameter.setFormId("sitbs_siderrelatepage");
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String name = (String)customParams.get("name");
        String caption = ResManager.loadKDString("人员社保档案关联信息", "SinsurFileServiceHelper_2", "sit-hcsi-formplugin", new Object[0]);
        if (StringUtils.isEmpty(name)) {
            pageFormShowParameter.setCaption(caption);
        } else {
            pageFormShowParameter.setCaption(caption + " - " + name);
        }
        view.showForm(pageFormShowParameter);
    }

    /**
     * Returns those boids from ids that appear in hcsi_calperson through sinsurfilev.boid.
     * Duplicates collapse into the set.
     */
    public static Set<Long> getAlreadyCalFileIds(List<Long> ids) {
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("sinsurfilev.boid", new QFilter("sinsurfilev.boid", "in", ids).toArray());
        return persons.stream().map(o-> o.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
    }

    /**
     * 删除的档案中编号已存在的无需回收，过滤后回收
     * @param codeRuleFiles 现在删除的档案
     */
    public static void recycleNumbers(List<DynamicObject> codeRuleFiles){
        // Modifies the caller's list: entries whose number still exists in the file table are
        // removed. For example, deleting files A and B while B still exists recycles only A. The
        // org id comes from the current request context.
        if (codeRuleFiles != null && codeRuleFiles.size() > 0){
            List<String> numbers = codeRuleFiles.stream().map(o-> o.getString("number")).collect(Collectors.toList());
            HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            DynamicObjectCollection dbFiles = fileHelper.queryOriginalCollection("number", new QFilter("number", "in", numbers).toArray());
            Set<String> dbNumbers = dbFiles.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            // 过滤已存在的
            codeRuleFiles.removeIf(o -> dbNumbers.contains(o.getString("number")));
            if (codeRuleFiles.size() > 0){
                // 回收
                CodeRuleServiceHelper.recycleBatchNumber("hcsi_sinsurfile",
                        codeRuleFiles.toArray(new DynamicObject[0]),
                        String.valueOf(RequestContext.get().getOrgId()),
                        codeRuleFiles.stream().map(o -> o.getString("number")).toArray(String[]::new));
            }
        }
    }

    /**
     * Fills defaults before the files are saved. A blank name is taken from the employee's person.
     * welfarepayertheory copies welfarepayer unless the file is marked isescrowstaff. The person
     * ids of files without a personindexid are collected for a single batch lookup.
     */
    public static void setSinSurFileDefaultValue(DynamicObject[] SinSurFiles) {
    	Set<Long> personIds = new HashSet<Long>(SinSurFiles.length);
    	for(DynamicObject dataEntity : SinSurFiles) {
    		if(SITStringUtils.isEmpty(dataEntity.getString("name"))) {
    			dataEntity.set("name", dataEntity.get("employee.person.name"));
    		}
    		if(!dataEntity.getBoolean("isescrowstaff")) {
    			dataEntity.set("welfarepayertheory", dataEntity.get("welfarepayer"));
    		}
    		if (dataEntity.getLong("personindexid") == 0) {
    			personIds.add(dataEntity.getLong("person.id"));
    		}
    	}
    	setPresonIndexId(SinSurFiles, personIds);
    }
    
    /**
     * Skips the query when nothing needs an index id. Afterwards only files without an index id
     * are filled in.
     */
    private static void setPresonIndexId(DynamicObject[] SinSurFiles, Set<Long> personIds) {
    	if(personIds == null || personIds.size() == 0) {
    		return;
    	}
		// person
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        String selectProperties = "id,personindexid";
        DynamicObject[] personColl = personHelper.queryOriginalArray(selectProperties, new QFilter[] {new QFilter("id", "in", personIds)});
        Map<Long, DynamicObject> personIdToObjMap = new HashMap<>(16);
        for (DynamicObject person : personColl) {
            personIdToObjMap.put(person.getLong("id"), person);
        }
        for (DynamicObject dataEntity : SinSurFiles) {
        	if (dataEntity.getLong("personindexid") != 0) {
        		continue;
        	}
        	long personId = dataEntity.getLong("person.id");
            DynamicObject person = personIdToObjMap.get(personId);
            // A person that is not found gets -1, so later calls do not see 0 and do not look it
            // up again, and the missing person is logged.
            if (person == null) {
            	logger.error("person id {} not query", personId);
            	dataEntity.set("personindexid", -1L);
            } else {
            	dataEntity.set("personindexid", person.getLong("personindexid"));
            }
        }
    }
}
