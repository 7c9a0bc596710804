/*
 * Imports social-insurance files, and optionally the per-person social-insurance records tied to
 * them, in batches of rows. Each row becomes an ImportRowEntity, gets its employee and person
 * resolved, and is checked for duplicates and invalid values. Surviving rows are sorted into
 * new-save, modify and save-after-audit lists. The file paths run these steps in order:
 * conversion, employee resolution, duplicate checks, filtering, dealFile, an optional dealPerson,
 * validator operations, post-validation filtering and a transactional save. The person-only path
 * skips the file steps. Every error is logged against its row index, and each later filter drops
 * any row that already has a log entry, so the order of steps matters.
 */
package kd.sit.hcsi.formplugin.web.file;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;
import kd.sit.hcsi.business.file.ImportDataConvert2DyObjHelper;
import kd.sit.hcsi.business.file.ImportRowEntity;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 社保档案批量导入插件
 */
public class SinsurFileBatchImportPlugin extends HisBatchImportPlugin implements SinsurFileConstants {

  private static final Log LOG = LogFactory.getLog(SinsurFileBatchImportPlugin.class);

  /**
   * Holds the file objects that got numbers from the code rule in dealFile. Each dealFile call
   * replaces the list rather than adding to it, and save passes it to
   * SinsurFileServiceHelper.recycleNumbers once the batch has run.
   */
  private List<DynamicObject> codeRuleFiles = new ArrayList<>(10);

  /**
   * fileHelper serves queryFileByNumber and getFileDy, and personHelper serves dealPerson and
   * getPersonDyFromImpDy. Each is bound to one entity number.
   */
  private final HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
  private final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

  /**
   * These six lists are filled by dealFile and dealPerson. The save lists hold new objects with
   * pre-generated ids, the modify lists hold loaded records in status A changed in place, and the
   * audit lists hold new objects built for records in status C. All six are reset by clearData at
   * the start of each save call.
   */
  private final List<DynamicObject> personWaitSave = new ArrayList<>(10);
  private final List<DynamicObject> personWaitModify = new ArrayList<>(10);
  private final List<DynamicObject> personWaitAudit = new ArrayList<>(10);
  private final List<DynamicObject> fileWaitSave = new ArrayList<>(10);
  private final List<DynamicObject> fileWaitModify = new ArrayList<>(10);
  private final List<DynamicObject> fileWaitAudit = new ArrayList<>(10);
  /**
   * Maps the id of each queued file object to the row it came from, so operation results keyed by
   * primary key can be logged against the right import row. personMap does the same for person
   * objects. Entries are dropped together with their objects in clearWaitList.
   */
  private final Map<Long, ImportRowEntity> fileMap = new HashMap<>(16);
  private final Map<Long, ImportRowEntity> personMap = new HashMap<>(16);
  /**
   * Holds field keys that the generic copy loops in copyFileData, copyPersonData and
   * getPersonDyFromImpDy skip. Some are set explicitly in those methods, and the rest are
   * identity, audit and history-version fields that keep the values the target object already has.
   * It is filled once in the static block.
   */
  private static Set<String> areadydealProps = new HashSet<>(16);

  // 行政区划缓存，按访问顺序淘汰，最多保留1000条
  private final Map<String, Object> cachedAdminDivision =
      new LinkedHashMap<String, Object>(100, 0.75F, true) {
        private static final long serialVersionUID = 1L;

        // LinkedHashMap calls this after every put. Because the map was built with access order
        // set to true, returning true once the size passes 1000 removes the entry that has gone
        // longest without being read or written.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
          return size() > 1000;
        }

        @Override
        public boolean containsKey(Object key) {
          return super.containsKey(key);
        }
      };

  static {
    // These six are person fields that copyPersonData and getPersonDyFromImpDy set by hand. On the
    // entry side, commentp and bsedp are renamed to comment and bsed.
    areadydealProps.add("registertype");
    areadydealProps.add("category");
    areadydealProps.add("sinsuraccount");
    areadydealProps.add("housingfundac");
    areadydealProps.add("commentp");
    areadydealProps.add("bsedp");

    // These are identity, audit and version keys. bsed is listed here as well, so the loops never
    // overwrite it and the explicit sets after each loop provide its value.
    areadydealProps.add("employee");
    areadydealProps.add("person");
    areadydealProps.add("name");
    areadydealProps.add("number");
    areadydealProps.add("status");
    areadydealProps.add("creator");
    areadydealProps.add("modifier");
    areadydealProps.add("enable");
    areadydealProps.add("createtime");
    areadydealProps.add("modifytime");
    areadydealProps.add("masterid");
    areadydealProps.add("index");
    areadydealProps.add("issyspreset");
    areadydealProps.add("disabler");
    areadydealProps.add("disabledate");
    areadydealProps.add("boid");
    areadydealProps.add("iscurrentversion");
    areadydealProps.add("datastatus");
    areadydealProps.add("sourcevid");
    areadydealProps.add("firstbsed");
    areadydealProps.add("changebsed");
    areadydealProps.add("bred");
    areadydealProps.add("brled");
    areadydealProps.add("brfd");
    areadydealProps.add("ismodify");
    areadydealProps.add("bsled");
    areadydealProps.add("bsed");
    areadydealProps.add("changedescription");
    areadydealProps.add("hisversion");
  }

  /**
   * By default, rows are matched to existing records through the number field.
   */
  @Override
  public String getDefaultKeyFields() {
    return "number";
  }

  @Override
  public String getDefaultImportType() {
    return "new";
  }

  /**
   * save receives at most this many rows per call. genLongIds in dealFile and dealPerson sizes its
   * id block by the row count of each call.
   */
  @Override
  protected int getBatchImportSize() {
    return 500;
  }

  /**
   * Offers two key choices for override imports: the file number, or person plus place of welfare.
   */
  @Override
  public List<ComboItem> getOverrideFieldsConfig() {
    List<ComboItem> items = new ArrayList<>();
    // 档案编号
    LocaleString number = ResManager.getLocaleString("档案编号",
        "SinsurFileImportStartPlugin_0",
        "sit-hcsi-formplugin");
    items.add(new ComboItem(number, "number"));

    // 人员+参保地
    LocaleString placeofwelfare = ResManager.getLocaleString("人员+参保地",
        "SinsurFileImportStartPlugin_1",
        "sit-hcsi-formplugin");
    items.add(new ComboItem(placeofwelfare, "placeofwelfare"));

    return items;
  }

  /**
   * Passes the rows to ImportHelper.invalidBill along with cachedAdminDivision. The cache
   * therefore lives as long as this plugin instance and carries over between batches, capped at
   * 1000 entries.
   */
  protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    ImportHelper.invalidBill(billDatas, logger, cachedAdminDivision);
  }

  /**
   * Results come back through the logger (error logs and delRows) rather than through the
   * ApiResult, which is null here.
   */
  @Override
  protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
    // The wait lists and maps are instance fields, so leftovers from the previous batch must be
    // cleared before this batch fills them.
    clearData();
    // 原始日志
    Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
    // 批次日志
    Map<Integer, List<ImportLogger.ImportLog>> logCacheBatch = new HashMap<>(10000);
    // Swaps in an empty log cache, so that during this batch every key in logger.getLogCache() is
    // a row of this batch. filterImportableData and filterDataAfterOPValidate treat any present
    // key as an error row, so old entries would wrongly drop rows.
    logger.setLogCache(logCacheBatch);
    //解析rowdatas
    String mainEntityType = this.mainEntityType.getName();
    // The combined import entity creates or updates both files and person records. The file entity
    // only updates existing files, because a missing file is logged when isDealPerson is false.
    // The person entity updates person records alone. Any other name processes nothing.
    switch (mainEntityType) {
      case "hcsi_sinsurfile_imp":
        this.doSaveFileAndPerson(rowdatas, logger, true);
        break;
      case "hcsi_sinsurfile":
        this.doSaveFileAndPerson(rowdatas, logger, false);
        break;
      case "hcsi_sinsurperson":
        this.doSavePerson(rowdatas, logger);
        break;
      default:
        break;
    }
    // 合并批次日志后恢复原始日志结构
    logCache.putAll(logCacheBatch);
    logger.setLogCache(logCache);
    // 累加日志总数
    logger.signTotalRow(rowdatas.size());
    // Runs once the chosen path has finished, whether its rows succeeded or failed, on the objects
    // left in codeRuleFiles.
    SinsurFileServiceHelper.recycleNumbers(codeRuleFiles);
    return null;
  }

  /**
   * Builds base-data filters keyed by entity number and hands them to assembleImportData for
   * reference lookups. Without all-org permission, it adds an org filter, plus welfare-payer and
   * employee-group filters when those permission sets are non-empty. The app-level employee-group
   * filter always goes in: alone if no group filter exists yet, otherwise joined to the existing
   * one with and.
   */
  private Map<String, QFilter> getPermissionFilterMap() {
    Map<String, QFilter> permissionFilterMap = new HashMap<>(16);
    Long userId = RequestContext.get().getCurrUserId();
    // 社保档案的行政组织权限数据包
    HasPermOrgResult orgResult =
        SITPermissionServiceHelper.getPermOrgs("2AXKDRPJUQ77", "hcsi_sinsurfile",
            "47156aff000000ac");
    if (!orgResult.hasAllOrgPerm()) {
      QFilter orgFilter = new QFilter("id", "in", orgResult.getHasPermOrgs());
      permissionFilterMap.put("bos_org", orgFilter);
      // 社保档案的参保单位数据包
      Set<Long> welfarepayerIds = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(userId,
          "2AXKDRPJUQ77", "hcsi_sinsurfile", "47156aff000000ac");
      // An empty or null welfare-payer set adds no filter for that entity.
      if (!CollectionUtils.isEmpty(welfarepayerIds)) {
        QFilter welfarepayerFilter = new QFilter("id", "in", welfarepayerIds);
        permissionFilterMap.put("sitbs_welfarepayer", welfarepayerFilter);
      }

      // 社保档案的人员范围数据包
      Set<Long> empgoupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("hcsi", "hcsi_sinsurfile",
          "47156aff000000ac");
      if (!CollectionUtils.isEmpty(empgoupIds)) {
        QFilter empgoupFilter = new QFilter("id", "in", empgoupIds);
        permissionFilterMap.put("hbss_empgroup", empgoupFilter);
      }
    }
    // 应用层人员范围过滤
    List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
    QFilter empgoupFilterAll = new QFilter("id", "in", empgoupIds);
    QFilter empgoupFilter = permissionFilterMap.get("hbss_empgroup");
    if (empgoupFilter == null) {
      permissionFilterMap.put("hbss_empgroup", empgoupFilterAll);
    } else {
      empgoupFilter.and(empgoupFilterAll);
    }
    return permissionFilterMap;
  }

  private void clearData() {
    fileWaitSave.clear();
    fileWaitModify.clear();
    fileWaitAudit.clear();
    fileMap.clear();
    personWaitSave.clear();
    personWaitModify.clear();
    personWaitAudit.clear();
    personMap.clear();
  }

  /**
   * Runs the person-only path, where each row is itself a person record holding person and
   * placeofwelfare. No file objects are built here, so only the person lists and personMap fill
   * up. doSaveAll is called with isOnlyPerson true, so the person saves record succeeded rows in
   * the logger.
   */
  private ApiResult doSavePerson(List<ImportBillData> rowdatas, ImportLogger logger) {
    // 数据加工
    List<ImportRowEntity> rowInfoList = this.transferToImportRowEntity(rowdatas, logger);
    // 按人员工号查询员工
    List<String> empNumbers = new ArrayList<>(rowInfoList.size());
    for (ImportRowEntity importRowEntity : rowInfoList) {
      JSONObject data = importRowEntity.getData();
      String empNumber = data.getJSONObject("person").getString("number");
      empNumbers.add(empNumber);
    }
    // Finds current versions of employees by work number. Sorting by startdate descending puts the
    // latest-starting employee at index 0 of each group in empMap.
    QFilter empNumberFilter = new QFilter("empnumber", "in", empNumbers);
    BaseDataHisHelper.addHisCurrFilter(empNumberFilter);
    // 基础资料
    HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
    DynamicObject[] employees = empHelper.query(
        "id,name,number,empnumber,status,enable, startdate,enddate,person.name", empNumberFilter.toArray(),
        "startdate desc");
    Map<String, List<DynamicObject>> empMap =
        Arrays.stream(employees).collect(Collectors.groupingBy(o -> o.getString("empnumber")));
    // 补充员工id
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    DynamicProperty property = mainEntityType.getProperty("person");
    for (ImportRowEntity importRowEntity : rowInfoList) {
      JSONObject data = importRowEntity.getData();
      String empNumber = data.getJSONObject("person").getString("number");
      DynamicObject entityDyobj = importRowEntity.getEntityDyobj(entityId);
      List<DynamicObject> dynamicObjects = empMap.get(empNumber);
      // For an unknown work number, a no-match message is logged and employee stays unset. The log
      // entry makes filterImportableData drop the row later.
      if (dynamicObjects == null) {
        String errorMsg = ImportDataConvert2DyObjHelper.getBasedNoMatchMsg(
            importRowEntity.getRowIndex(), property, "number", entityDyobj, "person");
        ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), errorMsg, logger);
        continue;
      }
      // 有效日期的处理
      boolean isHasEmp = false;
      Date bsed = entityDyobj.getDate("bsed");
      for (DynamicObject basedataDyobj : dynamicObjects) {
        Date startdate = basedataDyobj.getDate("startdate");
        Date enddate = basedataDyobj.getDate("enddate");
        // Takes the first employee whose period contains bsed, meaning startdate is not after bsed
        // and enddate is null or not before it. For example, with groups ordered by start S2 then
        // S1 and bsed between S1 and S2, the S2 record fails and the S1 record is chosen.
        if (bsed != null && (startdate != null) && (!bsed.before(startdate))
            && (enddate == null || !bsed.after(enddate))) {
          entityDyobj.set("employee", basedataDyobj);
          entityDyobj.set("person", basedataDyobj.getDynamicObject("person"));
          isHasEmp = true;
          break;
        }
      }
      // Unlike setEmployeeAndPerson, finding no period that covers bsed is not an error here: the
      // latest-starting employee is used instead.
      if (!isHasEmp) {
        entityDyobj.set("employee", dynamicObjects.get(0));
        entityDyobj.set("person", dynamicObjects.get(0).getDynamicObject("person"));
      }
    }
    // Drops rows with logged errors before dealPerson builds person objects from them.
    rowInfoList = filterImportableData(rowInfoList, logger);
    //  保存人员信息
    this.dealPerson(rowInfoList, logger, true);
    // 数据校验
    this.doValidateAll(rowInfoList, logger, false);
    // 过滤数据，操作校验后
    this.filterDataAfterOPValidate(rowInfoList, logger);
    // 保存数据
    this.doSaveAll(rowInfoList, logger, true);
    return new ApiResult();
  }

  /**
   * With isDealPerson true (combined import), missing files are created and person records are
   * handled. With false, only existing files are updated. Each stage is timed and written to the
   * log.
   */
  private ApiResult doSaveFileAndPerson(List<ImportBillData> rowdatas, ImportLogger logger,
      boolean isDealPerson) {
    long t1 = System.currentTimeMillis();
    // 数据加工
    List<ImportRowEntity> rowInfoList = this.transferToImportRowEntity(rowdatas, logger);
    // Loaded once and shared by setEmployeeAndPerson and dealFile, so both resolve a row's file
    // number against the same query result.
    DynamicObject[] fileDyObjs = this.queryFileByNumber(rowInfoList);
    // 设置员工和人员字段
    this.setEmployeeAndPerson(logger, rowInfoList, fileDyObjs);
    // 查重
    this.checkFileNumberData(rowInfoList, logger);
    // Checks for repeated person plus welfare payer or place of welfare, and for multi-line person
    // entries. Both apply only when person records are built.
    if (isDealPerson) {
      checkRepeatData(rowInfoList, logger);
      this.checkMultiEntryData(rowInfoList, logger);
    }
    // 过滤数据
    rowInfoList = filterImportableData(rowInfoList, logger);
    long t2 = System.currentTimeMillis();
    LOG.info("transferData:{}ms",(t2 - t1));
    // 处理社保档案
    t1 = System.currentTimeMillis();
    this.dealFile(rowInfoList, logger, isDealPerson, fileDyObjs);
    t2 = System.currentTimeMillis();
    LOG.info("dealFile:{}ms",(t2 - t1));

    if (isDealPerson) {
      t1 = System.currentTimeMillis();
      //  处理人员信息
      this.dealPerson(rowInfoList, logger, false);
      t2 = System.currentTimeMillis();
      LOG.info("dealPerson:{}ms",(t2 - t1));
    }

    // 数据校验
    t1 = System.currentTimeMillis();
    this.doValidateAll(rowInfoList, logger, false);
    t2 = System.currentTimeMillis();
    LOG.info("doValidateAll:{}ms",(t2 - t1));
    // 过滤数据，操作校验后
    t1 = System.currentTimeMillis();
    this.filterDataAfterOPValidate(rowInfoList, logger);
    t2 = System.currentTimeMillis();
    LOG.info("filterDataAfterOPValidate:{}ms",(t2 - t1));
    // 保存数据
    t1 = System.currentTimeMillis();
    this.doSaveAll(rowInfoList, logger, false);
    t2 = System.currentTimeMillis();
    LOG.info("doSaveAll:{}ms",(t2 - t1));
    return new ApiResult();
  }

  /**
   * When a row's number matches a loaded file, employee and person are copied from that file, and
   * a differing work number is logged as a mismatch. Otherwise, the employee is picked by work
   * number and bsed as in doSavePerson. Here, though, finding no covering period is logged as an
   * error instead of falling back to the latest employee.
   */
  private void setEmployeeAndPerson(ImportLogger logger, List<ImportRowEntity> rowInfoList,
      DynamicObject[] fileDyObjs) {

    List<String> empNumbers = new ArrayList<>(rowInfoList.size());
    for (ImportRowEntity importRowEntity : rowInfoList) {
      JSONObject data = importRowEntity.getData();
      String empNumber = data.getJSONObject("person").getString("number");
      empNumbers.add(empNumber);
    }
    QFilter empNumberFilter = new QFilter("empnumber", "in", empNumbers);
    BaseDataHisHelper.addHisCurrFilter(empNumberFilter);
    // 基础资料
    HRBaseServiceHelper empHelper = new HRBaseServiceHelper("hrpi_employee");
    DynamicObject[] employees = empHelper.query(
        "id,name,number,empnumber,status,enable, startdate,enddate,person.name", empNumberFilter.toArray(),
        "startdate desc");
    Map<String, List<DynamicObject>> empMap =
        Arrays.stream(employees).collect(Collectors.groupingBy(o -> o.getString("empnumber")));

    Map<String, List<DynamicObject>> numberFileMap =
        Arrays.stream(fileDyObjs).collect(Collectors.groupingBy(o -> o.getString("number")));
    String numberEmpMismatchMsg = ResManager.loadKDString("档案编号与工号无法匹配，请检查该人员的社保档案。",
        "SinsurFileBatchImportPlugin_16",
        "sit-hcsi-opplugin");
    // 补充员工id和人员
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    DynamicProperty property = mainEntityType.getProperty("person");
    for (ImportRowEntity importRowEntity : rowInfoList) {
      JSONObject data = importRowEntity.getData();
      String fileNumber = data.getString("number");
      String empNumber = data.getJSONObject("person").getString("number");
      List<DynamicObject> files = numberFileMap.get(fileNumber);
      DynamicObject entityDyobj = importRowEntity.getEntityDyobj(entityId);
      if (files != null) {
        DynamicObject file = files.get(0);
        entityDyobj.set("employee", file.getDynamicObject("employee"));
        entityDyobj.set("person", file.getDynamicObject("person"));
        // Even on a mismatch, the row keeps the employee and person from the existing file. The
        // logged error is what removes the row later.
        if (!SITStringUtils.equals(file.getString("employee.empnumber"), empNumber)) {
          ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), numberEmpMismatchMsg, logger);
        }
        continue;
      }
      List<DynamicObject> dynamicObjects = empMap.get(empNumber);
      if (dynamicObjects == null) {
        String errorMsg = ImportDataConvert2DyObjHelper.getBasedNoMatchMsg(
            importRowEntity.getRowIndex(), property, "number", entityDyobj, "person");
        ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(), errorMsg, logger);
        continue;
      }
      // 有效日期的处理
      boolean isHasEmp = false;
      Date bsed = entityDyobj.getDate("bsed");
      for (DynamicObject basedataDyobj : dynamicObjects) {
        Date startdate = basedataDyobj.getDate("startdate");
        Date enddate = basedataDyobj.getDate("enddate");
        if (bsed != null && (startdate != null) && (!bsed.before(startdate))
            && (enddate == null || !bsed.after(enddate))) {
          entityDyobj.set("employee", basedataDyobj);
          entityDyobj.set("person", basedataDyobj.getDynamicObject("person"));
          isHasEmp = true;
          break;
        }
      }
      // The message includes bsed formatted by SITDateTimeUtils, which helps the user locate the
      // employment gap.
      if (!isHasEmp) {
        ImportDataConvert2DyObjHelper.log(importRowEntity.getRowIndex(),
            ResManager.loadKDString("在档案生效日期“{0}”未找到有效的人员，请检查人员的用工关系状态",
                "SinsurFileBatchImportPlugin_14",
                "sit-hcsi-formplugin",
                SITDateTimeUtils.formatDate(bsed)), logger);
      }
    }
  }

  /**
   * Collects each row's number, including rows where the cell is empty, and loads the current file
   * versions with those numbers using the history select fields for hcsi_sinsurfile.
   */
  private DynamicObject[] queryFileByNumber(List<ImportRowEntity> rowInfoList) {
    List<String> numbers = new ArrayList<>(rowInfoList.size());
    for (ImportRowEntity importRowEntity : rowInfoList) {
      JSONObject data = importRowEntity.getData();
      String fileNumber = data.getString("number");
      numbers.add(fileNumber);
    }
    QFilter numberFilter = new QFilter("number", "in", numbers);
    BaseDataHisHelper.addHisCurrFilter(numberFilter);
    DynamicObject[] fileDyObjs = fileHelper
        .query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
            new QFilter[] {numberFilter});
    return fileDyObjs;
  }

  /**
   * Runs two passes, one keyed on employee id plus welfare payer id and one on employee id plus
   * place of welfare id. In each pass, the first row keeps the key and every later row with that
   * key is logged.
   */
  private void checkRepeatData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
    // 同批次下人员+参保单位重复，仅处理第一条数据
    String errorMsg = ResManager.loadKDString("同批次下人员+参保单位编号重复，仅处理第一条数据。",
        "SinsurFileBatchImportPlugin_10",
        "sit-hcsi-formplugin");
    this.checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id", "welfarepayer.id");
    // 同批次下人员+参保地编号重复，仅处理第一条数据
    errorMsg = ResManager.loadKDString("同批次下人员+参保地编号重复，仅处理第一条数据。",
        "SinsurFileBatchImportPlugin_11",
        "sit-hcsi-formplugin");
    this.checkMultiDataCore(rowInfoList, logger, errorMsg, "employee.id",
        "welfarepayer.placeofwelfare.id");
  }

  /**
   * Keys on number alone. Rows with an empty number are skipped, so any number of numberless rows
   * pass through and get code-rule numbers in dealFile.
   */
  private void checkFileNumberData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
    // 同批次下档案编号重复，仅处理第一条数据
    String errorMsg = ResManager.loadKDString("同批次下档案编号重复，仅处理第一条数据。",
        "SinsurFileBatchImportPlugin_9",
        "sit-hcsi-formplugin");
    this.checkMultiDataCore(rowInfoList, logger, errorMsg, "number", null);
  }

  /**
   * Builds a string key from key1, or from key1 followed directly by key2, and logs each row whose
   * key was already seen. For example, employee id 100 with welfare payer 200 gives the key
   * "100200", and a later row with the same pair is logged. The first occurrence is kept even if
   * it already has other errors, and an empty key skips the row.
   */
  private void checkMultiDataCore(List<ImportRowEntity> rowInfoList, ImportLogger logger,
      String errorMsg, String key1, String key2) {
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    Set<String> set = new HashSet<>(16);
    for (ImportRowEntity rowInfo : rowInfoList) {
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      String value = obj.getString(key1);
      if (key2 != null) {
        value = obj.getString(key1) + obj.getString(key2);
      }
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      if (set.contains(value)) {
        ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
      } else {
        set.add(value);
      }
    }
  }

  /**
   * getPersonDyFromImpDy reads only the first line of the hcsi_sinsurperson entry, so any row with
   * two or more lines is logged rather than having the extra lines silently dropped.
   */
  private void checkMultiEntryData(List<ImportRowEntity> rowInfoList, ImportLogger logger) {
    // 同一行的社保人员分录多于一条时提示
    String errorMsg = ResManager.loadKDString("数据填写错误，请检查数据是否重复。",
        "SinsurFileBatchImportPlugin_12",
        "sit-hcsi-formplugin");
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    for (ImportRowEntity rowInfo : rowInfoList) {
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      DynamicObjectCollection personEntry =
          obj.getDynamicObjectCollection("hcsi_sinsurperson");
      if (!CollectionUtils.isEmpty(personEntry) && personEntry.size() >= 2) {
        ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
      }
    }
  }

  /**
   * Runs after the validator operations have logged their errors. It gathers the ids of file and
   * person objects whose rows now have any log entry and removes those objects from the wait lists
   * and maps, so doSaveAll only saves objects whose rows passed. Both lookups use the row index,
   * so an error on a row's file also drops that row's person object, and the other way round.
   */
  private void filterDataAfterOPValidate(List<ImportRowEntity> rowInfos, ImportLogger logger) {
    Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
    // 找到errorFileDy
    Set<Long> errorFileIds = new HashSet<>(16);
    for (ImportRowEntity rowInfo : rowInfos) {
      DynamicObject dy = rowInfo.getFileDy();
      if (dy == null) {
        continue;
      }
      if (errorRowIndexs.contains(rowInfo.getRowIndex())) {
        errorFileIds.add(dy.getLong("id"));
      }
    }
    // 找到errorPersonDy
    Set<Long> errorPersonIds = new HashSet<>(16);
    for (ImportRowEntity rowInfo : rowInfos) {
      DynamicObject dy = rowInfo.getPersonDy();
      if (dy == null) {
        continue;
      }
      if (errorRowIndexs.contains(rowInfo.getRowIndex())) {
        errorPersonIds.add(dy.getLong("id"));
      }
    }
    // 清理档案相关
    this.clearWaitList(errorFileIds, fileMap, fileWaitSave);
    this.clearWaitList(errorFileIds, fileMap, fileWaitModify);
    this.clearWaitList(errorFileIds, fileMap, fileWaitAudit);
    // 清理人员相关
    this.clearWaitList(errorPersonIds, personMap, personWaitSave);
    this.clearWaitList(errorPersonIds, personMap, personWaitModify);
    this.clearWaitList(errorPersonIds, personMap, personWaitAudit);

  }

  /**
   * Removes through the iterator so the list can change during the loop. Each removed id is also
   * dropped from dataMap, which keeps the map in step with the lists.
   */
  private void clearWaitList(Set<Long> errorIds, Map<Long, ImportRowEntity> dataMap,
      List<DynamicObject> waitList) {
    Iterator<DynamicObject> it = waitList.iterator();
    while (it.hasNext()) {
      Long id = it.next().getLong("id");
      if (errorIds.contains(id)) {
        it.remove();
        dataMap.remove(id);
      }
    }
  }

  /**
   * Runs validator operations for the file lists first and then the person lists. Errors are
   * logged per row through the maps. Because these operation names contain "validator", a failure
   * here logs but does not throw.
   */
  private void doValidateAll(List<ImportRowEntity> rowInfoList, ImportLogger logger,
      boolean isOnlyPerson) {
    this.doValidate(this.fileWaitSave, this.fileWaitModify, this.fileWaitAudit, this.fileMap,
        logger);
    this.doValidate(this.personWaitSave, this.personWaitModify, this.personWaitAudit, this.personMap,
        logger);
  }

  /**
   * Saves files and persons in one required transaction. On the combined path, the person saves
   * get a null logger, so succeeded rows are added to delRows only by the file saves. Any
   * exception, including the KDBizException thrown in dealOperationResult, rolls back both and
   * logs the message on every row in rowInfoList.
   */
  private void doSaveAll(List<ImportRowEntity> rowInfoList, ImportLogger logger,
      boolean isOnlyPerson) {
    TXHandle txHandle = TX.required();
    try {
      this.doSave(this.fileWaitSave, this.fileWaitModify, this.fileWaitAudit, this.fileMap, logger);
      this.doSave(this.personWaitSave, this.personWaitModify, this.personWaitAudit, this.personMap,
          isOnlyPerson ? logger : null);
      txHandle.commit();
    } catch (Exception e) {
      LOG.error("executeOp error, msg: ", e);
      txHandle.markRollback();
      for (ImportRowEntity rowInfo : rowInfoList) {
        String msg = e.getMessage();
        // Messages of 200 or more characters are cut to their first 200 plus "...". For example, a
        // 350-character message is logged as 203 characters.
        if (msg != null && msg.length() >= 200) {
          msg = msg.substring(0, 200) + "...";
        }
        ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), msg, logger);
      }
    } finally {
      // Closes the handle after either commit or markRollback.
      txHandle.close();
    }
  }

  /**
   * Rows without a number first get numbers from the code rule in one call. Each row is then
   * copied into a fresh file object and matched by number to the loaded current version. With no
   * match, a new file is queued on the combined path and an error is logged otherwise. Status A
   * passes the fixed-field check, is copied onto the loaded record and modified in place. Status C
   * builds a new object sharing the loaded boid for save-after-audit. Any other status is logged
   * as not modifiable.
   */
  private void dealFile(List<ImportRowEntity> rowInfoList, ImportLogger logger, boolean isDealPerson,
      DynamicObject[] fileDyObjs) {
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    // 获取编码规则
    List<DynamicObject> emptyNumberDys = new ArrayList<>(10);
    for (ImportRowEntity rowInfo : rowInfoList) {
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      String number = obj.getString("number");
      if (StringUtils.isEmpty(number)) {
        emptyNumberDys.add(obj);
      }
    }
    LOG.info("获取编码规则开始start{}",System.currentTimeMillis());
    // The numbers go into the row's entity objects before getFileDy copies them, so new files
    // carry the generated number, and the number lookup below finds no existing file for them.
    CodeRuleServiceHelper.injectNumbers("hcsi_sinsurfile", emptyNumberDys);
    this.codeRuleFiles = emptyNumberDys;
    LOG.info("获取编码规则开始end{}",System.currentTimeMillis());
    // 处理
    Map<String, DynamicObject> fileDyMap = new HashMap<>(16);
    for (DynamicObject dy : fileDyObjs) {
      String key = dy.getString("number");
      fileDyMap.put(key, dy);
    }
    ORM orm = ORM.create();
    // Reserves one id per row, indexed by the row's position i. Rows that reuse the loaded object
    // or are rejected leave their id unused.
    long[] ids = orm.genLongIds("hcsi_sinsurfile", rowInfoList.size());
    for (int i = 0; i < rowInfoList.size(); i++) {
      ImportRowEntity rowInfo = rowInfoList.get(i);
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      DynamicObject fileExcelDy = this.getFileDy(obj);
      String fileKey = fileExcelDy.getString("number");
      // When several loaded files share a number, fileDyMap holds the last one put.
      DynamicObject fileDB = fileDyMap.get(fileKey);
      if (fileDB == null) {
        if (isDealPerson) {
          fileExcelDy.set("id", ids[i]);
          this.fileWaitSave.add(fileExcelDy);
          this.fileMap.put(fileExcelDy.getLong("id"), rowInfo);
          rowInfo.setFileDy(fileExcelDy);
        } else {
          String errorMsg = ResManager.loadKDString("待更新数据不存在",
              "SinsurFileBatchImportPlugin_6",
              "sit-hcsi-formplugin");
          ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }
      } else {
        String status = fileDB.getString("status");
        if ("A".equals(status)) {
          // true means employee, welfare payer or org differ from the stored file. Such a row is
          // already logged and nothing is queued for it.
          boolean isModify = this.verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
          if (!isModify) {
            this.copyFileData(fileExcelDy, fileDB);
            this.fileWaitModify.add(fileDB);
            this.fileMap.put(fileDB.getLong("id"), rowInfo);
            rowInfo.setFileDy(fileDB);
          }
        } else if ("C".equals(status)) {
          boolean isModify = this.verifyFixedFieldIsModified(fileExcelDy, fileDB, rowInfo, logger);
          if (!isModify) {
            fileExcelDy.set("id", ids[i]);
            // The new object gets the stored boid, employee, person and personindexid, so it
            // continues the same business object as a new version. The creator and time fields are
            // set for this import.
            fileExcelDy.set("boid", fileDB.get("boid"));
            // 填充基础字段
            fileExcelDy.set("employee", fileDB.get("employee"));
            fileExcelDy.set("person", fileDB.get("person"));
            fileExcelDy.set("creator", RequestContext.get().getCurrUserId());
            fileExcelDy.set("createtime", new Date());
            fileExcelDy.set("status", "C");
            fileExcelDy.set("personindexid", fileDB.get("personindexid"));
            this.fileWaitAudit.add(fileExcelDy);
            this.fileMap.put(fileExcelDy.getLong("id"), rowInfo);
            rowInfo.setFileDy(fileExcelDy);
          }
        } else {
          // 当前状态不允许导入修改社保档案
          String statusName = this.getStatusName(status);
          String errorMsg =
              ImportDataConvert2DyObjHelper.getFieldCanNotModifiedErrorMsg(statusName);
          ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }
      }
    }
  }

  /**
   * Only B and E have display names. Any other status gives null, which is passed on to the error
   * message as is.
   */
  private String getStatusName(String status) {
    Map<String, String> nameMap = new HashMap<>(16);
    // 已提交
    String submit = ResManager.loadKDString("已提交",
        "SinsurFileBatchImportPlugin_7",
        "sit-hcsi-formplugin");

    // 已废弃
    String abandon = ResManager.loadKDString("已废弃",
        "SinsurFileBatchImportPlugin_8",
        "sit-hcsi-formplugin");

    nameMap.put("B", submit);
    nameMap.put("E", abandon);
    return nameMap.get(status);
  }

  /**
   * Compares the employee's work number, then welfarepayer, then org. Each difference is logged on
   * its own, so a row with two changed fields gets two messages.
   */
  private boolean verifyFixedFieldIsModified(DynamicObject fileExcelDy,
      DynamicObject fileDB, ImportRowEntity rowInfo, ImportLogger logger) {
    boolean isModified = false;
    isModified = !SITStringUtils.equals(fileExcelDy.getString("employee.empnumber"),
        fileDB.getString("employee.empnumber"));
    if (isModified) {
      String propName = getPropName("person");
      String value = fileExcelDy.getString("person.name");
      String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
      ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
    }
    // The call comes before || isModified, so it still runs and logs its own message when an
    // earlier field already differed.
    isModified = this.verifyFixedFieldIsModifiedCore("welfarepayer", fileExcelDy, fileDB, rowInfo,
        logger) || isModified;
    isModified = this.verifyFixedFieldIsModifiedCore("org", fileExcelDy, fileDB, rowInfo,
        logger) || isModified;
    return isModified;
  }

  /**
   * For a reference field, the stored and imported ids are compared and the imported name is shown
   * in the message. For a plain field, the two string values are compared directly.
   */
  private boolean verifyFixedFieldIsModifiedCore(String propkey, DynamicObject fileExcelDy,
      DynamicObject fileDB, ImportRowEntity rowInfo, ImportLogger logger) {
    Object obj = fileDB.get(propkey);
    String getStringKey = propkey;
    String getValueKey = propkey;
    if (obj instanceof DynamicObject) {
      getStringKey = getStringKey + ".id";
      getValueKey = getValueKey + ".name";
    }
    if (!fileDB.getString(getStringKey).equals(fileExcelDy.getString(getStringKey))) {
      String propName = getPropName(propkey);
      String value = fileExcelDy.getString(getValueKey);
      String errorMsg = ImportDataConvert2DyObjHelper.getFixedFieldModifiedErrorMsg(propName, value);
      ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
      return true;
    }
    return false;
  }

  /**
   * Maps field keys to display labels for error messages. Note that bsed maps to the person-info
   * effective-date label. Unlisted keys return null.
   */
  private String getPropName(String key) {
    Map<String, String> nameMap = new HashMap<>(16);
    // 编码
    String number = ResManager.loadKDString("编码",
        "SinsurFileBatchImportPlugin_1",
        "sit-hcsi-formplugin");
    // 社保公积金管理组织
    String org = ResManager.loadKDString("社保公积金管理组织",
        "SinsurFileBatchImportPlugin_2",
        "sit-hcsi-formplugin");
    // 社保管理属地
    String manageregion = ResManager.loadKDString("社保管理属地",
        "SinsurFileBatchImportPlugin_3",
        "sit-hcsi-formplugin");
    // 实际参保单位
    String welfarepayer = ResManager.loadKDString("实际参保单位",
        "SinsurFileBatchImportPlugin_4",
        "sit-hcsi-formplugin");
    // 社保人员信息生效日期
    String bsedp = ResManager.loadKDString("社保人员信息生效日期",
        "SinsurFileBatchImportPlugin_5",
        "sit-hcsi-formplugin");
    // 人员
    String person = ResManager.loadKDString("人员",
        "SinsurFileBatchImportPlugin_13",
        "sit-hcsi-formplugin");
    nameMap.put("number", number);
    nameMap.put("org", org);
    nameMap.put("manageregion", manageregion);
    nameMap.put("welfarepayer", welfarepayer);
    nameMap.put("bsed", bsedp);
    nameMap.put("person", person);
    return nameMap.get(key);
  }

  /**
   * isSelf true is the person-only path: the row is itself the person object and placeofwelfare is
   * read directly. Otherwise, the place comes from the welfare payer and the object is built from
   * the first entry line. Existing records whose status is not E are keyed by employee id plus
   * place id. On the combined path, a missing record is created if bsed is filled. On the person
   * path, a missing record is an error.
   */
  private void dealPerson(List<ImportRowEntity> rowInfoList, ImportLogger logger,
      boolean isSelf) {
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    String entityId = mainEntityType.getName();
    List<Long> employeeIds = new ArrayList<>(10);
    List<Long> placeofwelfareIds = new ArrayList<>(10);
    for (ImportRowEntity rowInfo : rowInfoList) {
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      employeeIds.add(obj.getLong("employee.id"));
      if (isSelf) {
        placeofwelfareIds.add(obj.getLong("placeofwelfare.id"));
      } else {
        placeofwelfareIds.add(obj.getLong("welfarepayer.placeofwelfare.id"));
      }
    }
    // The employee and place filters are applied separately, so the query can return pairs outside
    // the batch. The combined-key lookup in personDyMap picks the matching pair.
    QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
    QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
    // 排除状态为E的人员信息
    QFilter statusFilter = new QFilter("status", "!=", "E");
    BaseDataHisHelper.addHisCurrFilter(employeeFilter);
    DynamicObject[] personDyObjs = personHelper.loadDynamicObjectArray(
        new QFilter[] {employeeFilter, placeofwelfareFilter, statusFilter});
    // 处理
    Map<String, DynamicObject> personDyMap = new HashMap<>(16);
    for (DynamicObject dy : personDyObjs) {
      String key = dy.getString("employee.id") + dy.getString("placeofwelfare.id");
      personDyMap.put(key, dy);
    }
    ORM orm = ORM.create();
    // Reserves one person id per row by position, the same way dealFile does for files.
    long[] ids = orm.genLongIds("hcsi_sinsurperson", rowInfoList.size());
    for (int i = 0; i < rowInfoList.size(); i++) {
      ImportRowEntity rowInfo = rowInfoList.get(i);
      DynamicObject obj = rowInfo.getEntityDyobj(entityId);
      DynamicObject personExcelDy = obj;
      if (!isSelf) {
        personExcelDy = this.getPersonDyFromImpDy(obj);
      }
      String personKey =
          personExcelDy.getString("employee.id") + personExcelDy.getString("placeofwelfare.id");
      DynamicObject personDB = personDyMap.get(personKey);
      if (personDB == null) {
        // 不存在
        if (!isSelf) {
          boolean isOK = this.verifyPersonMustField(personExcelDy, rowInfo, logger);
          if (isOK) {
            personExcelDy.set("id", ids[i]);
            this.personWaitSave.add(personExcelDy);
            this.personMap.put(personExcelDy.getLong("id"), rowInfo);
            rowInfo.setPersonDy(personExcelDy);
          }
        } else {
          String errorMsg = ResManager.loadKDString("该人员在填入的参保地无社保人员信息",
              "SinsurFileBatchImportPlugin_15",
              "sit-hcsi-formplugin");
          ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
        }
      }

      // personDB does not change, so this block and the one above are mutually exclusive. A record
      // in a status other than A or C is left untouched without a log.
      if (personDB != null) {
        boolean isUpdate = true;
        if (!isSelf) {
          // 先判断是否至少存在一个有效值。多余的人员类字段不需要验证
          boolean isHasOne = this.verifyPersonIsHasOneValue(personExcelDy);
          // On the combined path, an entry with every person field empty leaves the stored record
          // unchanged. Only entries with some value must also have bsed.
          if (isHasOne) {
            //  再验证其他
            isUpdate = this.verifyPersonMustField(personExcelDy, rowInfo, logger);
          } else {
            // 都为空不更新
            isUpdate = false;
          }
        }
        if (isUpdate) {
          String status = personDB.getString("status");
          if ("A".equals(status)) {
            this.copyPersonData(personExcelDy, personDB);
            this.personWaitModify.add(personDB);
            this.personMap.put(personDB.getLong("id"), rowInfo);
            rowInfo.setPersonDy(personDB);
          } else if ("C".equals(status)) {
            // The new object takes the stored boid, so save-after-audit treats it as a new version
            // of the same record.
            personExcelDy.set("id", ids[i]);
            personExcelDy.set("boid", personDB.get("boid"));
            personExcelDy.set("creator", RequestContext.get().getCurrUserId());
            personExcelDy.set("createtime", new Date());
            this.personWaitAudit.add(personExcelDy);
            this.personMap.put(personExcelDy.getLong("id"), rowInfo);
            rowInfo.setPersonDy(personExcelDy);
          }
        }
      }

    }
  }

  /**
   * Returns true if any of registertype, category, sinsuraccount, housingfundac, comment or bsed
   * is filled.
   */
  private boolean verifyPersonIsHasOneValue(DynamicObject personExcelDy) {
    boolean isHasOne = false;
    if (personExcelDy.get("registertype") != null) {
      isHasOne = true;
    }
    if (personExcelDy.get("category") != null) {
      isHasOne = true;
    }
    if (!StringUtils.isEmpty(personExcelDy.getString("sinsuraccount"))) {
      isHasOne = true;
    }
    if (!StringUtils.isEmpty(personExcelDy.getString("housingfundac"))) {
      isHasOne = true;
    }
    if (!StringUtils.isEmpty(personExcelDy.getString("comment"))) {
      isHasOne = true;
    }
    if (personExcelDy.get("bsed") != null) {
      isHasOne = true;
    }
    return isHasOne;
  }

  /**
   * bsed is the only required field. If it is missing, a must-field error is logged with the label
   * that getPropName gives for bsed.
   */
  private boolean verifyPersonMustField(DynamicObject personExcelDy, ImportRowEntity rowInfo,
      ImportLogger logger) {
    String propkey = "bsed";
    if (personExcelDy.get(propkey) == null) {
      String propName = getPropName(propkey);
      String errorMsg = ImportDataConvert2DyObjHelper.getMustFieldEmptyErrorMsg(propName);
      ImportDataConvert2DyObjHelper.log(rowInfo.getRowIndex(), errorMsg, logger);
      return false;
    }
    return true;
  }

  /**
   * New and modified objects go through the same save validator, and new versions through the
   * after-audit validator. An empty list triggers no call.
   */
  private void doValidate(List<DynamicObject> fileWaitSave, List<DynamicObject> fileWaitModify,
      List<DynamicObject> fileWaitAudit, Map<Long, ImportRowEntity> importRowMap,
      ImportLogger logger) {
    // 保存校验
    if (fileWaitSave != null && fileWaitSave.size() >= 1) {
      this.executeOp("donothing_savevalidator",
          fileWaitSave.toArray(new DynamicObject[0]), importRowMap, logger);
    }
    // 修改保存
    if (fileWaitModify != null && fileWaitModify.size() >= 1) {
      this.executeOp("donothing_savevalidator",
          fileWaitModify.toArray(new DynamicObject[0]), importRowMap, logger);
    }
    // 审核后保存校验
    if (fileWaitAudit != null && fileWaitAudit.size() >= 1) {
      this.executeOp("donothing_saveafterauditvalidator",
          fileWaitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
    }
  }

  /**
   * New and modified objects use save, and new versions use saveafteraudit. A failure throws out
   * of dealOperationResult, so later lists are not processed and doSaveAll rolls back.
   */
  private void doSave(List<DynamicObject> fileWaitSave, List<DynamicObject> fileWaitModify,
      List<DynamicObject> fileWaitAudit, Map<Long, ImportRowEntity> importRowMap,
      ImportLogger logger) {
    // 保存
    if (fileWaitSave != null && fileWaitSave.size() >= 1) {
      this.executeOp("save", fileWaitSave.toArray(new DynamicObject[0]),
          importRowMap, logger);
    }
    // 修改保存
    if (fileWaitModify != null && fileWaitModify.size() >= 1) {
      this.executeOp("save", fileWaitModify.toArray(new DynamicObject[0]),
          importRowMap, logger);
    }
    // 审核后保存
    if (fileWaitAudit != null && fileWaitAudit.size() >= 1) {
      this.executeOp("saveafteraudit",
          fileWaitAudit.toArray(new DynamicObject[0]), importRowMap, logger);
    }
  }

  /**
   * 过滤掉错误的数据
   */
  private static List<ImportRowEntity> filterImportableData(List<ImportRowEntity> rowInfos,
      ImportLogger logger) {
    // 过滤掉错误的数据
    Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
    // Keeps the original order and excludes any row with any log entry in this batch, including
    // rows logged only as later duplicates.
    List<ImportRowEntity> importableRowInfos = new ArrayList<>();
    for (ImportRowEntity rowInfo : rowInfos) {
      if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
        importableRowInfos.add(rowInfo);
      }
    }
    return importableRowInfos;
  }

  /**
   * All objects go to the operation in a single local call, with the operate variable isimport set
   * to "1". A null or empty array returns without calling anything.
   */
  public static void executeOp(String opName, DynamicObject[] dys,
      Map<Long, ImportRowEntity> importRowMap, ImportLogger logger) {
    if (dys == null || dys.length == 0) {
      return;
    }
    OperateOption operateOption = OperateOption.create();
    operateOption.setVariableValue("isimport", "1");
    OperationServiceImpl opImpl = new OperationServiceImpl();
    OperationResult operationResult = opImpl.localInvokeOperation(opName, dys, operateOption);
    dealOperationResult(opName, dys, operationResult, importRowMap, logger);
  }

  /**
   * On success of a non-validator operation with a logger, each succeeded primary key adds its
   * row's start and end index to delRows. On failure, each error detail is logged against its row.
   * If there are no details but there is a message, that message is logged on every object's row.
   * A failed non-validator operation also marks every succeeded row with the whole-batch message
   * and throws.
   */
  private static void dealOperationResult(String opName, DynamicObject[] dys,
      OperationResult operationResult, Map<Long, ImportRowEntity> importRowMap,
      ImportLogger logger) {
    Set<String> errorMsgs = new HashSet<>();
    boolean isValidator = false;
    if (opName.contains("validator")) {
      isValidator = true;
    }
    if (operationResult.isSuccess()) {
      if (!isValidator && logger != null) {
        // 记录成功的数据行
        List<int[]> delRows = logger.getDelRows();
        for (Object pkId : operationResult.getSuccessPkIds()) {
          // String.valueOf followed by parseLong turns a primary key of any numeric type into the
          // Long key used in importRowMap.
          ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
          delRows.add(new int[] {rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
        }
        logger.setDelRows(delRows);
      }
    } else {
      List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
      for (IOperateInfo operateInfo : operateInfos) {
        ImportRowEntity importRow =
            importRowMap.get(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
        ImportDataConvert2DyObjHelper.log(importRow.getRowIndex(), operateInfo.getMessage(), logger);
        errorMsgs.add(operateInfo.getMessage());
      }
      String msg = operationResult.getMessage();
      if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
        // 操作失败但没有明细信息时，整批数据都记录操作返回的消息
        for (DynamicObject dy : dys) {
          ImportRowEntity rowEntity = importRowMap.get(dy.getLong("id"));
          ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), operationResult.getMessage(),
              logger);
        }
        errorMsgs.add(msg);
      }
      // 非校验操作失败时整批次失败
      if (!isValidator) {
        String withErrorMsg = ResManager.loadKDString("同批次数据存在处理失败的数据，则整批次皆失败。",
            "SinsurFileBatchImportPlugin_0",
            "sit-hcsi-formplugin");
        if (operationResult.getSuccessPkIds() != null
            && operationResult.getSuccessPkIds().size() >= 1) {
          for (Object pkId : operationResult.getSuccessPkIds()) {
            ImportRowEntity rowEntity = importRowMap.get(Long.parseLong(String.valueOf(pkId)));
            ImportDataConvert2DyObjHelper.log(rowEntity.getRowIndex(), withErrorMsg, logger);
          }
        }
        // errorMsgs is a HashSet, so each distinct message appears once, in no fixed order, joined
        // with ";".
        throw new KDBizException(StringUtils.join(errorMsgs.toArray(), ";"));
      }

    }
  }

  /**
   * Copies every field not in areadydealProps from the imported object onto the loaded record. It
   * then sets six fields explicitly, bsed among them because the loop skips it, and stamps the
   * current user and time as modifier.
   */
  private void copyFileData(DynamicObject fileExcelDy, DynamicObject fileDB) {
    Map<String, IDataEntityProperty> fields =
        ((BasedataEntityType) fileExcelDy.getDynamicObjectType()).getFields();
    for (String key : fields.keySet()) {
      if (areadydealProps.contains(key)) {
        continue;
      }
      fileDB.set(key, fileExcelDy.get(key));
    }
    fileDB.set("empgroup", fileExcelDy.get("empgroup"));
    fileDB.set("isescrowstaff", fileExcelDy.get("isescrowstaff"));
    fileDB.set("welfarepayertheory", fileExcelDy.get("welfarepayertheory"));
    fileDB.set("sinsurstatus", fileExcelDy.get("sinsurstatus"));
    fileDB.set("bsed", fileExcelDy.get("bsed"));
    fileDB.set("comment", fileExcelDy.get("comment"));

    fileDB.set("modifier", RequestContext.get().getCurrUserId());
    fileDB.set("modifytime", new Date());
  }

  /**
   * Sets the six person fields first, then copies every other field not in areadydealProps, and
   * stamps the modifier and modify time last.
   */
  private void copyPersonData(DynamicObject personExcelDy, DynamicObject personDB) {
    personDB.set("registertype", personExcelDy.get("registertype"));
    personDB.set("category", personExcelDy.get("category"));
    personDB.set("sinsuraccount", personExcelDy.get("sinsuraccount"));
    personDB.set("housingfundac", personExcelDy.get("housingfundac"));
    personDB.set("bsed", personExcelDy.get("bsed"));
    personDB.set("comment", personExcelDy.get("comment"));
    // 其它字段
    Map<String, IDataEntityProperty> fields =
        ((BasedataEntityType) personExcelDy.getDynamicObjectType()).getFields();
    for (String key : fields.keySet()) {
      if (areadydealProps.contains(key)) {
        continue;
      }
      personDB.set(key, personExcelDy.get(key));
    }
    personDB.set("modifier", RequestContext.get().getCurrUserId());
    personDB.set("modifytime", new Date());
  }

  /**
   * Wraps each bill with its start and end row index and its JSON data. assembleImportData then
   * builds the entity objects with the permission filters. Error logs from that step are what
   * filterImportableData later acts on.
   */
  private List<ImportRowEntity> transferToImportRowEntity(List<ImportBillData> rowdatas,
      ImportLogger logger) {
    List<ImportRowEntity> rowInfoList = new ArrayList<>(rowdatas.size());
    for (ImportBillData billData : rowdatas) {
      JSONObject obj = billData.getData();
      rowInfoList.add(new ImportRowEntity(billData.getStartIndex(), billData.getEndIndex(), obj));
    }
    MainEntityType mainEntityType = super.buildMainEntityType(null);
    Map<String, QFilter> permissionFilterMap = this.getPermissionFilterMap();
    ImportDataConvert2DyObjHelper.assembleImportData(mainEntityType, rowInfoList, logger,
        permissionFilterMap);
    return rowInfoList;
  }

  /**
   * Fills a fresh file object from the import object. manageregion is always replaced with the
   * MANAGEREGION_CHN id, whatever the row held.
   */
  private DynamicObject getFileDy(DynamicObject obj) {
    DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
    SITBaseDataHelper.transferDynamicObject(obj, fileDy, null, null);
    // 手动设置社保管理属地为默认值
    DynamicObject region = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
    region.set("id", SinsurFileConstants.MANAGEREGION_CHN);
    fileDy.set("manageregion", region);
    return fileDy;
  }

  /**
   * placeofwelfare is taken from the welfare payer's place of welfare. Only the first entry line
   * is read: commentp becomes comment, bsedp becomes bsed, and other entry fields are copied by
   * name. With no entry lines, only person, employee and placeofwelfare are set.
   */
  private DynamicObject getPersonDyFromImpDy(DynamicObject obj) {
    DynamicObject personDy = personHelper.generateEmptyDynamicObject();
    personDy.set("person", obj.get("person"));
    personDy.set("employee", obj.get("employee"));
    personDy.set("placeofwelfare", obj.get("welfarepayer.placeofwelfare"));
    DynamicObjectCollection personEntry =
        obj.getDynamicObjectCollection("hcsi_sinsurperson");
    if (personEntry != null && personEntry.size() >= 1) {
      Map<String, IDataEntityProperty> fields =
          ((EntryType) personEntry.getDynamicObjectType()).getFields();
      DynamicObject personExcelEntryDy = personEntry.get(0);
      // 分录首行数据
      personDy.set("registertype", personExcelEntryDy.get("registertype"));
      personDy.set("category", personExcelEntryDy.get("category"));
      personDy.set("sinsuraccount", personExcelEntryDy.get("sinsuraccount"));
      personDy.set("housingfundac", personExcelEntryDy.get("housingfundac"));
      personDy.set("comment", personExcelEntryDy.get("commentp"));
      personDy.set("bsed", personExcelEntryDy.get("bsedp"));
      // 其它字段
      for (String key : fields.keySet()) {
        if (areadydealProps.contains(key)) {
          continue;
        }
        personDy.set(key, personExcelEntryDy.get(key));
      }
    }
    return personDy;
  }

}
