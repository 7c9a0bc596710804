/*
 * Validates one batch of imported contribution-base rows for a single chosen insurance standard
 * and payer, and turns each surviving row into new, updated or versioned social insurance records
 * that are saved together. Callers inject the batch and its lookup maps through the setters, then
 * run call(). call() runs basic checks, then date checks, then loads stored versions, then routes
 * each row into a create, update or change path, each of which fills shared pending lists, and
 * finally saves all lists in one transaction. Each row carries a valid flag that every stage
 * clears on failure so later stages skip it. errDataList collects one map per reported problem and
 * is returned.
 */
package kd.sit.hcsi.business.file.thread;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保基数引入更新或添加参保标准
 */
public class SinSurFileStdImportThread implements Callable<List<Map<String, String>>>, SITBaseConstants {

    /** 日志对象 */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdImportThread.class);

    /**
     * Supplies assembleErrMap, which is called with a row index, false, the file number and a
     * message to build each entry added to errDataList.
     */
    private SinsurBaseImportService importService = new SinsurBaseImportService();

    private static final int STEP = 2;
    /** 存储错误数据 */
    private List<Map<String, String>> errDataList = new ArrayList<>(10);
    /** 社保档案 数据 */
    private Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds;
    /** 社保档案引入行数据 */
    private List<SinSurFileBaseImportRowEntity> sinSurFileBaseImportRowEntities;
    /** 模板列头信息 */
    private List<Map<Integer, String>> dataHead;
    /** 险种下保险项目信息 */
    private Map<Long, Map<Long, DynamicObject>> insuranceItemMap;
    /** 社保档案人员版本map */
    private Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap;
    /** 所有社保档案信息 */
    private Map<String, DynamicObject> allSinSurFiles;
    /** 缴费主体数据 */
    private DynamicObject welfarePayer;
    /** 参保标准信息 */
    private DynamicObject sinSurStd;
    /** 参保单位关联参保标准的生失效信息 */
    private DynamicObject coanddimRef;
    /** 查询库里的社保档案基数分录 */
    private Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases;
    /** 多线程 计数器 */
    private CountDownLatch countDownLatch;
    /** 列与保险类型属性映射 */
    private static final Map<Integer, Long> COLUMN_INSURANCE_TYPE_ATTR_MAP = new HashMap<>(16);
    /** 初始化index与险种属性映射map */
    static {
        // The two cells after a welfare-type column hold its two base values; this map turns
        // offset 1 or 2 into the insurance attribute value stored as insuranceprop. In the length
        // error of createEntry and setNumValue, 1010 is labelled the personal contribution base
        // and any other value the company contribution base.
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put(1, 1010L);
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put(2, 1020L);
    }

    /**
     * 列号与其缴费基数险种映射
     */
    private Map<Integer, DynamicObject> columnWelfareTypeIdMap;
    /**
     * 社保险种的保险类型属性映射
     */
    private Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap;
    /** 人员档案索引下的险种基数 */
    private Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases;
    /** 档案编号与人员用工开始日期映射 */
    private Map<String, Date> employeeDateMap;
    /** 参保地内码 */
    private Long placeOfWelfareId;
    /** 参保标准历史版本 */
    private Map<Long, List<DynamicObject>> sinSurStdVersions;
    /** 社保人员信息版本 */
    private Map<Long, List<DynamicObject>> employeeVersions;
    /** 用于保存档案：初次引入参保标准时，批量保存档案(t_hcsi_sinsurfilestd) */
    private List<DynamicObject> saveSinSurFileStds = new ArrayList<>(16);
    /** 用于保存档案：初次引入参保标准时，批量保存并审核档案(t_hcsi_sinsurfilestd) */
    private List<DynamicObject> saveAndAuditSinSurFileStds = new ArrayList<>(16);
    /** 用于保存档案的基数分录：初次引入参保标准时，批量保存档案基数分录(t_hcsi_sinsurbase) */
    private List<DynamicObject> saveSinSurBases = new ArrayList<>(16);
    /** 用于保存档案的基数分录：初次引入参保标准时，批量保存并审核基数分录(t_hcsi_sinsurbase) */
    private List<DynamicObject> saveAndAuditSinSurBases = new ArrayList<>(16);
    /** 用于更新档案：批量更新档案 (t_hcsi_sinsurfilestd) */
    private List<DynamicObject> updateSinSurFileStds = new ArrayList<>(16);
    /** 用于变更档案引入参保标准批量添加变更档案版本 (t_hcsi_sinsurfilestd) */
    private List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(16);
    /** 用于变更档案基数引入批量添加档案变更基数版本 (t_hcsi_sinsurbase) */
    private List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(16);
    /**
     * key：社保档案参保标准内码，value：表体数据， 存储添加或变更档案时需要返回错误信息的数据
     */
    private Map<Long, SinSurFileBaseImportRowEntity> importRowMap = new HashMap<>(16);

    /**
     * 业务线程入口
     *
     * @return errDataList
     */
    @Override
    public List<Map<String, String>> call() {
        // Start of the whole run; the total is logged after the finally block, so it includes the
        // early-return paths.
        long startTime = System.currentTimeMillis();
        // Each stage returns how many rows are still valid, and a count of zero returns
        // errDataList at once. Because the return sits inside try, the finally block still counts
        // the latch down on those early paths.
        try {
            // 基础校验，包括：档案是否存在、必录项、数据是否重复
            int successCount = basisValidate();
            if (successCount == 0) {
                return errDataList;
            }
            // 获取校验通过的档案
            List<DynamicObject> sinSurFiles = getSinSurFile();
            // The list holds the stored file of every row that passed basicValidate, in row order,
            // and feeds the employee-date query and the stored-version queries below.
            if (sinSurFiles.size() == 0) {
                return errDataList;
            }
            // 查询档案人员用工开始日期
            employeeDateMap = SinSurFileStdImportServiceHelper.queryEmployee(sinSurFiles);
            // 校验数据
            successCount = validateData();
            if (successCount == 0) {
                return errDataList;
            }

            // Employee and person-index ids come from every file that passed basic validation,
            // including rows that validateData rejects, so the lookups below can cover more files
            // than dealData will use.
            Set<Long> employeeIds = new HashSet<>(sinSurFileBaseImportRowEntities.size());
            Set<Long> personIndexIds = new HashSet<>(sinSurFileBaseImportRowEntities.size());
            for (DynamicObject sinSurFile : sinSurFiles) {
                employeeIds.add(sinSurFile.getLong("employee.id"));
                personIndexIds.add(sinSurFile.getLong("personindexid"));
            }
            // Stored base records grouped by person index, limited to the welfare types of the
            // chosen standard; validateWelfareTypeInsuredFile reads this map to find overlapping
            // insurance for the same person.
            personIndexSinSurBases = queryPersonIndexSinSurBases(personIndexIds);
            // 查询社保档案数据
            allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFiles);
            // 查询档案基数分录
            allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);
            // 查询参保标准的历史版本
            Set<Long> sinSurStdIds = new HashSet<>(16);
            // Only the chosen standard's history is loaded; querySinSurStdVersion later picks the
            // version whose range holds each row's effective date.
            sinSurStdIds.add(sinSurStd.getLong("id"));
            sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);

            // The place of welfare is derived from the payer id and is used to restrict the
            // person-version query, so setWelfarePayer must be called before call().
            placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(welfarePayer.getLong("id"));

            // 查询人员版本
            employeeVersions = SinSurFileStdServiceHelper.querySinSurPersonVersions(employeeIds, placeOfWelfareId);
            // Times dealData alone, separately from validation and saving, for the log line below.
            long dealStartTime = System.currentTimeMillis();
            // 业务处理
            dealData();
            long endTime = System.currentTimeMillis();
            LOGGER.info("社保基数引入更新或添加参保标准处理数据耗时：{}", endTime - dealStartTime);
            // Saving starts only after dealData has filled every pending list, so all rows of the
            // batch are written through one transaction handle.
            long transactionStartTime = System.currentTimeMillis();
            // 保存数据
            excuteTransaction();
            LOGGER.info("社保基数引入更新或添加参保标准保存数据耗时：{}", System.currentTimeMillis() - transactionStartTime);
        } catch (Exception e) {
            // An exception thrown anywhere above adds one error map per row of the batch, each
            // with the exception's message, whatever result the row had before.
            LOGGER.error("社保基数引入系统异常", e);
            for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
                String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false,
                        sinSurFileNumber, e.getMessage()));
            }
        } finally {
            // Counted down on every path, including the early returns and the exception path, so a
            // thread awaiting the latch is released once per worker; the latch must have been set
            // before call(), or this line throws.
            countDownLatch.countDown();

        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("社保基数引入更新或添加参保标准耗时：{}", endTime - startTime);
        return errDataList;
    }

    /**
     * 校验其它数据 （生失效日期）
     *
     * @return 校验通过的条数
     */
    private int validateData() {
        // Returns the number of rows that reach the end of the loop; any row failed here gets
        // exactly one message through setErrorMessage and its flag cleared.
        int successCount = 0;
        // Rows already failed in basicValidate are skipped, so this stage only adds messages for
        // rows that were still valid.
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            if (!sinSurFileBaseImportRowEntity.isValidateResult()) {
                continue;
            }
            Map<Integer, String> dataRows = sinSurFileBaseImportRowEntity.getDataRow();
            int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
            // Cell 0 holds the file number and cell 3 the effective date as text in yyyy-MM-dd
            // form; mustInputValidate has already ensured both are non-empty.
            String sinSurFileNumber = dataRows.get(0);
            // 生效日期
            String bsedString = dataRows.get(3);

            Date bsed;

            try {
                // Any text the parser rejects with ParseException fails the row with a format
                // message naming the effective-date field and echoing the raw text.
                bsed = HRDateTimeUtils.parseDate(bsedString, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOGGER.error("日期转换异常", e);
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                        MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：{2}格式不正确",
                                "SinSurFileStdImportThread_18", "sit-hcsi-business", new Object[0]), sinSurFileNumber,
                                ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1",
                                        "sit-hcsi-business", new Object[0]), bsedString));
                continue;
            }
            // 生效日期不能晚于默认失效日期
            if (bsed.compareTo(SinSurFileStdServiceHelper.generateBsledDate()) > 0) {
                // The default far-future expiry from generateBsledDate is the upper bound; a date
                // equal to it passes, since only a result of compareTo greater than zero fails.
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(
                        ResManager.loadKDString("档案编号{0}：生效日期超出限制", "SinSurFileStdImportThread_16",
                                "sit-hcsi-business", new Object[0]),
                        sinSurFileNumber));
                continue;
            }

            // 档案人员用工开始日期
            Date employeeDate = employeeDateMap.get(sinSurFileNumber);

            // 没有查询到人员信息
            if (employeeDate == null) {
                // employeeDateMap is keyed by file number; a missing entry means the employee
                // query returned no employment start for this file, and the row fails before any
                // date comparison.
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(
                        ResManager.loadKDString("档案编号{0}：未查询到人员信息", "SinSurFileStdImportThread_5",
                                "sit-hcsi-business", new Object[0]),
                        sinSurFileNumber));
                continue;
            }

            // 表体生效日期不能早于人员用工开始日期
            if (bsed.compareTo(employeeDate) < 0) {
                // 填入的生效日期不能早于档案人员用工开始日期
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                        MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：填入的生效日期不能早于档案人员用工开始日期{1}",
                                        "SinSurFileStdImportThread_6", "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber, HRDateTimeUtils.format(employeeDate, "yyyy-MM-dd")));
                // Reached when the effective date is earlier than the employment start; a date on
                // the same day as the start passes.
                continue;

            }
            // 生效日期需要在选择参保单位关联的参保标准生失效日期之间
            Date coanddimRefBsed = coanddimRef.getDate("bsed");
            Date coanddimRefBsled = coanddimRef.getDate("bsled");
            // Both bounds of the unit-to-standard reference are inclusive: a date equal to its
            // bsed or bsled passes. The reference is shared by all rows of the batch, so
            // setCoanddimRef must be called before call().
            if (bsed.compareTo(coanddimRefBsed) < 0 || bsed.compareTo(coanddimRefBsled) > 0) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                        MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：填入的生效日期必须在选择的参保单位关联参保标准"
                                        + "的生失效日期之间【{1},{2}】", "SinSurFileStdImportThread_8",
                                        "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber, HRDateTimeUtils.format(coanddimRefBsed, "yyyy-MM-dd"),
                                HRDateTimeUtils.format(coanddimRefBsled, "yyyy-MM-dd")));
            }

            successCount++;
        }
        return successCount;
    }

    /**
     * 获取校验通过的档案信息
     *
     * @return 档案集合
     */
    private List<DynamicObject> getSinSurFile() {
        // Capacity is the batch size; rows whose flag is false contribute nothing, so the list can
        // be shorter than the batch.
        List<DynamicObject> sinSurFiles = new ArrayList<>(sinSurFileBaseImportRowEntities.size());
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            if (!sinSurFileBaseImportRowEntity.isValidateResult()) {
                continue;
            }
            sinSurFiles.add(sinSurFileBaseImportRowEntity.getSinSurFile());
        }
        return sinSurFiles;
    }

    /**
     * 业务数据初始化以及初步分组
     */
    private void dealData() {
        // Rows failed by either validation stage are skipped here, so every row handled below has
        // a stored file attached by basicValidate.
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            if (!sinSurFileBaseImportRowEntity.isValidateResult()) {
                continue;
            }
            Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
            String sinSurFileNumber = dataRow.get(0);
            // 生效日期
            String bsedString = dataRow.get(3);

            Date bsed;
            try {
                // The date is parsed again because validateData keeps no parsed value; rows
                // reaching this point have already parsed once with the same pattern.
                bsed = HRDateTimeUtils.parseDate(bsedString, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOGGER.error("日期转换异常", e);
                setErrorMessage(sinSurFileBaseImportRowEntity, sinSurFileBaseImportRowEntity.getRowIndex(),
                        sinSurFileNumber, MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：{1}：{2}格式不正确",
                                        "SinSurFileStdImportThread_18", "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber,
                                ResManager.loadKDString("生效日期",
                                "SinSurFileStdImportThread_1", "sit-hcsi-business", new Object[0]), bsedString));
                continue;
            }

            // Routing: when allSinSurFileStds has no TRUE list for this number the row goes to
            // dealCreateNewData; otherwise the stored file status picks the path.
            DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
            // 存在数据库的档案状态
            String sinSurFIleStatus = sinSurFile.getString("status");
            // 查询当前社保档案版本
            Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
            // 数据库中存在当前社保档案的版本信息
            if (sinSurFileStdMap == null || sinSurFileStdMap.get(Boolean.TRUE) == null) {
                // 档案无参保标准处理
                dealCreateNewData(sinSurFileBaseImportRowEntity, bsed);
            } else {
                // Status "A" updates the stored record in place and status "C" adds a new version;
                // a row whose file has any other status adds no pending record and keeps its valid
                // flag.
                if (HRStringUtils.equals("A", sinSurFIleStatus)) {
                    // 档案状态为A时更新处理
                    dealUpdateData(sinSurFileBaseImportRowEntity, bsed);
                } else if (HRStringUtils.equals("C", sinSurFIleStatus)) {
                    // 档案状态为C时变更处理
                    dealChangeData(sinSurFileBaseImportRowEntity, bsed);
                }
            }
        }
    }

    /**
     * 档案状态为C时变更数据
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed
     */
    private void dealChangeData(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed) {
        // 表头
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // The change path needs the FALSE lists of both stored records and stored bases; without
        // them there is no version to branch from, so the row fails with the data-lost message and
        // nothing is queued.
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String sinSurFileNumber = dataRow.get(0);
        // 档案数据
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // 记录数据存储，key：true 库里已存在的版本数据，false 历史版本数据
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        // 数据库中档案基数分录数据
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileNumber);
        // 查询的上一版本是否为空，或者是否存在库中的档案基数分录
        if (sinSurFileStdMap == null || sinSurFileBaseMap == null || sinSurFileStdMap.get(Boolean.FALSE) == null
                || sinSurFileBaseMap.get(Boolean.FALSE) == null) {
            // The log message and the user message differ: the log says change, the user text
            // reuses the update message key.
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                    MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失",
                            "SinSurFileStdImportThread_11", "sit-hcsi-business", new Object[0]), sinSurFileNumber));
            return;
        }
        // 判断参保标准是否发生变化
        boolean isChanged = isChanged(bsed, sinSurFileStdMap);
        // isChanged returns false when a stored version already covers bsed with the same standard
        // id; the message then names the standard of the first stored version in the FALSE list.
        if (!isChanged) {
            // 无变更时添加错误信息
            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(
                    ResManager.loadKDString(
                            "档案编号{0}：该档案在{1}已存在引用参保标准{2}的版本，不能重复引入。",
                            "SinSurFileStdImportThread_12", "sit-hcsi-business", new Object[0]),
                    sinSurFileNumber, HRDateTimeUtils.format(bsed, "yyyy-MM-dd"),
                    sinSurFileStdMap.get(Boolean.FALSE).get(0).get("sinsurstd.name")));
            return;
        }
        // 获取档案基数分录数据
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(Boolean.FALSE);
        // 档案的历史参保标准版本
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);

        // 获取当前档案对应的人员挂靠版本
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, sinSurFile.getLong("employee.id"));

        // 获取当前档案对应的参保标准版本
        DynamicObject sinSurStdVersion = querySinSurStdVersion(bsed);
        // 通过生效日期获取对应的社保档案版本
        DynamicObject DBSinSurFileStdVersion = SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStdVersions);
        // 未找到对应的档案版本
        if (DBSinSurFileStdVersion == null) {
            // getSourceVersion chooses the stored version for bsed from the FALSE list; a null
            // result fails the row the same way as missing stored data.
            LOGGER.error(String.format("档案编码%s：变更时数据丢失", sinSurFileNumber));
            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                    MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失",
                            "SinSurFileStdImportThread_11", "sit-hcsi-business", new Object[0]), sinSurFileNumber));
            return;
        }
        // Entity helper for the standard record, used only to build the changed copy of the stored
        // version.
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        // The new version's expiry depends on whether bsed moves before the stored version's
        // start; see getBsled for the worked cases.
        Date sinSurFileStdBsled = getBsled(bsed, DBSinSurFileStdVersion);

        // 校验是否重复参保
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(
                  sinSurFileBaseImportRowEntity, bsed, sinSurFileStdBsled);
        // The double-insurance check covers exactly the span the new version will hold, bsed to
        // the computed expiry; on a conflict the check has already recorded the error and cleared
        // the flag, so the method only returns.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        // 社保档案主表记录
        DynamicObject sinSurFileStd = SinSurFileStdServiceHelper
                .createChangedDynamicObject(sinSurFileStdServiceHelper, DBSinSurFileStdVersion);
        // The changed copy gets a fresh id, which is also the key used in importRowMap, so save
        // errors for this version lead back to this row.
        sinSurFileStd.set("id", DB.genLongId("t_hcsi_sinsurfilestd"));
        sinSurFileStd.set("bsled", sinSurFileStdBsled);
        sinSurFileStd.set("bsed", bsed);
        sinSurFileStd.set("sinsurstd", sinSurStd);
        // 其它待保存变更信息 （用于变更社保档案基数时）
        List<DynamicObject> saveAndAuditSinSurBasesTemp = new ArrayList<>(10);
        // 社保档案基数分录
        List<DynamicObject> changeSinSurBases = createChangeSinSurBases(sinSurFileBaseImportRowEntity, bsed, sinSurPersonVersion,
                sinSurStdVersion, sinSurFileBases, sinSurFileStd, saveAndAuditSinSurBasesTemp, DBSinSurFileStdVersion);
        // 判断是否产生变更数据
        if (changeSinSurBases == null) {
            // A null result means an entry could not be built and its message is already in
            // errDataList; the flag is cleared here because createEntry does not clear it. Since
            // new base records were built into the temporary list, none of them reaches
            // saveAndAuditSinSurBases on this path.
            sinSurFileBaseImportRowEntity.setValidateResult(false);
            return;
        }
        // 添加到社保档案其它待新增信息保存集合
        saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesTemp);
        // 添加到档案变更集合中
        hisChangeSinSurFileStds.add(sinSurFileStd);
        // 添加到基数变更集合中
        hisChangeSinSurBases.addAll(changeSinSurBases);
        // key：社保档案内码，value:行数据，作用：异常返回错误信息
        importRowMap.put(sinSurFileStd.getLong("id"), sinSurFileBaseImportRowEntity);
    }

    /**
     * 返回错误信息
     *
     * @param sinSurFileBaseImportRowEntity
     * @param rowIndex
     * @param sinSurFileNumber
     * @param errorMessage
     */
    private void setErrorMessage(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, int rowIndex,
                                 String sinSurFileNumber, String errorMessage) {
        // Adds one error map and clears the row's flag, so later stages skip the row and
        // dealOperationResult ignores save errors that point to it.
        errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber, errorMessage));
        sinSurFileBaseImportRowEntity.setValidateResult(false);
    }

    /**
     * 档案状态为A时更新数据处理
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed
     */
    private void dealUpdateData(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed) {
        // 表头
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // The update path replaces the stored record's effective date and standard in place
        // instead of adding a version.
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String sinSurFileNumber = dataRow.get(0);
        // 查询当前社保档案版本
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
        // 当前确定一定有档案信息
        if (sinSurFileStdMap == null || sinSurFileStdMap.get(Boolean.TRUE) == null) {
            // dealData routes here only when the TRUE list exists, so this branch only guards the
            // lookup against a null map.
            LOGGER.error(String.format("档案编码%s：更新时数据丢失", sinSurFileNumber));
            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                    MessageFormat.format(ResManager.loadKDString("档案编号{0}：更新时数据丢失",
                            "SinSurFileStdImportThread_11", "sit-hcsi-business", new Object[0]), sinSurFileNumber));
            return;
        }
        // 校验是否重复参保
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(
                  sinSurFileBaseImportRowEntity, bsed, SinSurFileStdServiceHelper.generateBsledDate());
        // For an update the new record will stay open-ended, so double insurance is checked from
        // bsed up to the default far-future expiry.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        List<DynamicObject> sinSurFileStds = sinSurFileStdMap.get(Boolean.TRUE);
        // Only the first record of the TRUE list is changed; it keeps its id, which becomes the
        // importRowMap key for save errors.
        DynamicObject sinSurFileStd = sinSurFileStds.get(0);
        sinSurFileStd.set("bsed", bsed);
        sinSurFileStd.set("sinsurstd", sinSurStd);
        // 更新社保档案主表的基本信息
        setUpdateBaseFiled(sinSurFileStd);
        // The stored record's boid, not its id, is passed to createSinSurBases and becomes the
        // sinsurfilestd link of every new base record.
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        List<DynamicObject> sinSurBases = createSinSurBases(sinSurBaseServiceHelper, sinSurFileBaseImportRowEntity, bsed,
                sinSurFileStd.getLong("boid"));
        // An empty list comes back when no column of the row maps to a welfare type with a nonzero
        // id, and null when a column's entry failed with its message already recorded; both stop
        // the row without queueing the updated record.
        if (sinSurBases == null || sinSurBases.size() == 0) {
            sinSurFileBaseImportRowEntity.setValidateResult(false);
            return;
        }
        // 加入到社保档案基数保存集合中
        saveSinSurBases.addAll(sinSurBases);
        // 加入到档案更新集合中
        updateSinSurFileStds.add(sinSurFileStd);
        // key：社保档案内码，value:行数据，作用：异常返回错误信息
        importRowMap.put(sinSurFileStd.getLong("id"), sinSurFileBaseImportRowEntity);
    }

    /**
     * 数据库中该档案无参保标准时进入处理方法
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed
     */
    private void dealCreateNewData(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed) {
        // 社保档案信息
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // 失效日期(默认远期日期)
        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        // 校验是否重复参保
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(
                  sinSurFileBaseImportRowEntity, bsed, bsledDate);
        // A new standard record is open-ended, so double insurance is checked over bsed to the
        // default far-future expiry.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        // 社保档案
        DynamicObject sinSurFileStd = sinSurFileStdServiceHelper.generateEmptyDynamicObject();
        // 生成社保档案内码
        long sinSurFileStdId = DB.genLongId("t_hcsi_sinsurfilestd");
        // The id is generated before saving because the base records built next store it as their
        // sinsurfilestd link, and importRowMap uses it as the key.
        sinSurFileStd.set("id", sinSurFileStdId);
        sinSurFileStd.set("bsed", bsed);
        sinSurFileStd.set("bsled", bsledDate);
        // The new standard record hangs off the stored file found in basicValidate; the standard
        // is the one chosen for the whole batch.
        sinSurFileStd.set("sinsurfile", sinSurFile);
        sinSurFileStd.set("sinsurstd", sinSurStd);
        // 设置社保档案基本字段
        setCreateBaseFiled(sinSurFileStd);
        // Building the bases can fail per column; the standard record is queued only after every
        // base record of the row has been built.
        List<DynamicObject> sinSurBases = createSinSurBases(sinSurBaseServiceHelper, sinSurFileBaseImportRowEntity, bsed,
                sinSurFileStdId);
        if (sinSurBases == null || sinSurBases.size() == 0) {
            sinSurFileBaseImportRowEntity.setValidateResult(false);
            return;
        }
        // 档案状态
        String status = sinSurFile.getString("status");
        // 状态为A的档案仅保存
        if (HRStringUtils.equals("A", status)) {
            // Files with status "A" go to the save-only lists; files with any other status go to
            // the lists that excuteTransaction saves with "C". Both branches register the new id
            // in importRowMap.
            saveSinSurFileStds.add(sinSurFileStd);
            saveSinSurBases.addAll(sinSurBases);
            // key：社保档案内码，value:行数据，作用：异常返回错误信息
            importRowMap.put(sinSurFileStd.getLong("id"), sinSurFileBaseImportRowEntity);
        } else {
            // 其它状态的档案保存并审核
            saveAndAuditSinSurFileStds.add(sinSurFileStd);
            // 基数分录保存并审核
            saveAndAuditSinSurBases.addAll(sinSurBases);
            // key：社保档案内码，value:行数据，作用：异常返回错误信息
            importRowMap.put(sinSurFileStd.getLong("id"), sinSurFileBaseImportRowEntity);
        }

    }

    /**
     * 社保档案变更时候创建社保档案分录信息
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed                          生效日期
     * @param sinSurPersonVersion           社保档案人员信息版本
     * @param sinSurStdVersion              社保档案参保标准版本
     * @param sinSurFileBases               档案基数分录数据
     * @param saveAndAuditSinSurBasesTemp
     * @return 变更的基数数据，创建分录失败时返回null
     */

    private List<DynamicObject> createChangeSinSurBases(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity,
                                                        Date bsed, DynamicObject sinSurPersonVersion,
                                                        DynamicObject sinSurStdVersion,
                                                        List<DynamicObject> sinSurFileBases, DynamicObject sinSurFileStd,
                                                        List<DynamicObject> saveAndAuditSinSurBasesTemp, DynamicObject DBSinSurFileStdVersion) {
        // 失效日期
        Date sinSurFileStdBsled = sinSurFileStd.getDate("bsled");

        // 行数据
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // 档案数据
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // 获取档案对应的变更基数数据
        List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);
        // 社保档案基数分录
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");

        // 提前生成档案基数分录id
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent",
                (columnWelfareTypeIdMap.size() + sinSurFileBases.size()) * 3);
        // Entry ids come from one block reserved above, with index as the single cursor shared by
        // every branch. The block holds three ids per import column plus per stored base record;
        // each record built by createEntry takes two. Example: 2 columns and 4 stored records
        // reserve (2 + 4) * 3 = 18 ids.
        int index = 0;
        // 如果修改的生效日期在原来的生效日期之前的情况
        boolean flag = false;
        // Three cases follow from the stored version's start: with it on day 10, an import dated
        // day 5 sets flag, day 15 goes to the reduce branch, and day 10 itself goes to the
        // equal-date branch.
        if (bsed.before(DBSinSurFileStdVersion.getDate("bsed"))) {
            flag = true;
        } else if (bsed.after(DBSinSurFileStdVersion.getDate("bsed"))) {
            // 如果修改的生效日期在原来的生效日期之后的情况
            // 此时有可能挂靠标准存在减险种的情况，如A险种存在基数，修改生效日期在档案创建之后，此时将A的生失效日期缩短
            int reduceStart = this.hisChangeSinSurBases.size();
            // reduceStart marks where this row's records begin in the field list, because the
            // helper appends to the field, not to the local list of the same name declared above.
            afterBsedUpdateReduceSinSurBase(sinSurFileBaseImportRowEntity, bsed, sinSurFileStdBsled,
                    DBSinSurFileStdVersion, sinSurBaseEntIds, index);
            // The helper gets index by value and cannot move the caller's cursor, so the entry
            // counts of the records it appended are added to index here before the ids are used
            // again.
            for (DynamicObject reduced : this.hisChangeSinSurBases.subList(reduceStart,
                    this.hisChangeSinSurBases.size())) {
                index += reduced.getDynamicObjectCollection("entryentity").size();
            }
        } else {
            // In the equal-date case stored base records are grouped by welfare type so each
            // type's versions can be searched together.
            Map<Long, List<DynamicObject>> sinSurFileBaseMap = new HashMap<>(sinSurFileBases.size());
            for (DynamicObject dynamicObject : sinSurFileBases) {
                List<DynamicObject> sinSurBases = sinSurFileBaseMap.computeIfAbsent(
                        dynamicObject.getLong("welfaretype.id"), k -> new ArrayList<>());
                sinSurBases.add(dynamicObject);
            }
            // 生成的其它变更基数数据
            for (Map.Entry<Long, List<DynamicObject>> entrySet : sinSurFileBaseMap.entrySet()) {
                Long welfareTypeId = entrySet.getKey();
                // isExist ends false when any column of the row maps to this stored welfare type;
                // such types are skipped here because the column loop below rebuilds them.
                boolean isExist = true;
                for (Map.Entry<Integer, String> entry : dataRow.entrySet()) {
                    Integer currentColumn = entry.getKey();
                    DynamicObject welfareType = columnWelfareTypeIdMap.get(currentColumn);
                    if (welfareType == null || welfareType.getLong("id") == 0) {
                        continue;
                    }
                    if (welfareTypeId.equals(welfareType.getLong("id"))) {
                        isExist = false;
                    }
                }
                if (!isExist) {
                    continue;
                }
                // 获取当前社保档案，基于开始日期小于当前,或者大于当前开始日期的最小的变更记录
                DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper
                        .getDBSinSurBaseVersion(bsed, entrySet.getValue(), welfareTypeId);
                // 若能查询到
                if (DBSinSurBaseVersion != null) {
                    // 复制一份作为未参保版本
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    // The stored version is copied as a not-insured version of the same record:
                    // the boid is kept, the standard cleared and the description set to the fixed
                    // no-such-type text.
                    HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
                    copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
                    copySinSurBase.set("sinsurstd", null);
                    copySinSurBase.set("insured", Boolean.FALSE);
                    copySinSurBase.set("description",
                            ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                                    "SinSurFileStdImportThread_21", "sit-hcsi-business", new Object[0]));
                    DynamicObjectCollection dynamicObjectCollection = copySinSurBase
                            .getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        // 清空基数值
                        dynamicObject.set("numvalue", null);
                        // Base values are cleared and every entry gets a fresh entryboid from the
                        // shared block.
                        dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    setCreateBaseFiled(copySinSurBase);
                    // 添加到基数变更集合中
                    hisChangeSinSurBases.add(copySinSurBase);
                }
            }

        }
        // 提前生成档案基数内码id
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", columnWelfareTypeIdMap.size());
        // Base ids are reserved one per import column but used only for welfare types with no
        // stored version; sinSurBaseIdIndex moves forward only in that branch.
        int sinSurBaseIdIndex = 0;
        for (Map.Entry<Integer, String> entry : dataRow.entrySet()) {
            Integer currentColumn = entry.getKey();
            // 获取险种
            DynamicObject welfareType = columnWelfareTypeIdMap.get(currentColumn);
            // 为空代表基数险种没选，跳过
            if (welfareType == null || welfareType.getLong("id") == 0) {
                continue;
            }
            // 险种id
            long welfareTypeId = welfareType.getLong("id");
            // 获取当前社保档案，基于开始日期小于当前,或者大于当前开始日期的最小的变更记录
            DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper
                    .getDBSinSurBaseVersion(bsed, sinSurFileBases, welfareTypeId);
            // Insured is true only when the cell equals the localized yes text; mustInputValidate
            // has already rejected anything but yes or no.
            boolean insured = HRStringUtils.equals(entry.getValue(),
                    ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0]))
                            ? Boolean.TRUE
                            : Boolean.FALSE;
            // 若不能查询到,代表此险种为新增的险种
            if (DBSinSurBaseVersion == null) {
                // 代表原来的生效日期之前某个日期到原来的生效日期之间全部新增险种
                if (flag) {
                    // New welfare type when bsed is earlier than the stored start: the insured
                    // record runs from bsed to the expiry from getBsled. Example: stored start day
                    // 10, a different standard, import day 5 gives day 5 to day 9.
                    DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    setSinSurBase(bsed, sinSurFileStd, sinSurFileStdBsled, sinSurFile, welfareType, insured, sinSurBase,
                            "id", sinSurBaseIds[sinSurBaseIdIndex], sinSurStd, dataRow.get(currentColumn + 3));
                    setCreateBaseFiled(sinSurBase);
                    DynamicObjectCollection sinSurBaseEntries = createEntry(sinSurBaseServiceHelper,
                            sinSurFileBaseImportRowEntity, sinSurPersonVersion, sinSurStdVersion, currentColumn,
                            welfareType, insured, sinSurBase.getDynamicObjectCollection("entryentity"));
                    // A failed entry returns null at once; records already added to the temporary
                    // list or to the local list are then discarded by the caller.
                    if (sinSurBaseEntries == null) {
                        // 分录创建失败时直接返回null
                        return null;
                    }
                    for (DynamicObject sinSurBaseEntry : sinSurBaseEntries) {
                        sinSurBaseEntry.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    saveAndAuditSinSurBasesTemp.add(sinSurBase);

                    // A second record under the new record's id (set as boid) marks the welfare
                    // type as not insured from the stored version's start up to the default
                    // far-future expiry.
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    // 复制一份作为未参保版本
                    HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                    setSinSurBase(DBSinSurFileStdVersion.getDate("bsed"), sinSurFileStd,
                            SinSurFileStdServiceHelper.generateBsledDate(), sinSurFile, welfareType, false,
                            copySinSurBase, "boid", sinSurBase.getLong("id"), null,
                            ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                                    "SinSurFileStdImportThread_21", "sit-hcsi-business", new Object[0]));
                    DynamicObjectCollection dynamicObjectCollection = copySinSurBase
                            .getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        // 清空基数值
                        dynamicObject.set("numvalue", null);
                        dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    setCreateBaseFiled(copySinSurBase);
                    hisChangeSinSurBases.add(copySinSurBase);
                } else {
                    // 原生效日期直接新增险种
                    DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    // New welfare type when bsed is after the stored start: the record runs from
                    // bsed to the stored version's own expiry, which getBsled passed through.
                    setSinSurBase(bsed, sinSurFileStd, sinSurFileStdBsled, sinSurFile, welfareType, insured, sinSurBase,
                            "id", sinSurBaseIds[sinSurBaseIdIndex], sinSurStd, dataRow.get(currentColumn + 3));
                    setCreateBaseFiled(sinSurBase);
                    DynamicObjectCollection sinSurBaseEntries = createEntry(sinSurBaseServiceHelper,
                            sinSurFileBaseImportRowEntity, sinSurPersonVersion, sinSurStdVersion, currentColumn,
                            welfareType, insured, sinSurBase.getDynamicObjectCollection("entryentity"));
                    if (sinSurBaseEntries == null) {
                        // 分录创建失败时直接返回null
                        return null;
                    }
                    for (DynamicObject sinSurBaseEntry : sinSurBaseEntries) {
                        sinSurBaseEntry.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    saveAndAuditSinSurBasesTemp.add(sinSurBase);

                    // When the stored version is already open-ended the new record reaches the
                    // far-future expiry itself, so no not-insured tail is added.
                    if (DBSinSurFileStdVersion.getDate("bsled")
                            .compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
                        DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                        // 复制一份作为未参保版本
                        HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                        // The tail starts one day after the stored version's expiry and runs to
                        // the default far-future expiry. For example, a stored expiry of the 30th
                        // gives a tail starting on the 31st.
                        setSinSurBase(SITDateTimeUtils.addDay(DBSinSurFileStdVersion.getDate("bsled"), 1L),
                                sinSurFileStd, SinSurFileStdServiceHelper.generateBsledDate(), sinSurFile, welfareType,
                                false, copySinSurBase, "boid", sinSurBase.getLong("id"), null,
                                ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                                        "SinSurFileStdImportThread_21", "sit-hcsi-business", new Object[0]));
                        DynamicObjectCollection dynamicObjectCollection = copySinSurBase
                                .getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            // 清空基数值
                            dynamicObject.set("numvalue", null);
                            dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                            index++;
                        }
                        setCreateBaseFiled(copySinSurBase);
                        hisChangeSinSurBases.add(copySinSurBase);
                    }
                }
                // Moves to the next reserved base id only after a new record has consumed one.
                sinSurBaseIdIndex++;
            } else {
                // 基于库中版本创建变更后的基数
                DynamicObject sinSurBase = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurBaseServiceHelper,
                        DBSinSurBaseVersion);
                // For a type with a stored version the new record is derived from that version and
                // then given the batch standard, the new range, the imported insured flag and the
                // imported remark from the third cell after the column.
                sinSurBase.set("sinsurstd", sinSurStd);
                sinSurBase.set("bsed", bsed);
                sinSurBase.set("bsled", sinSurFileStdBsled);
                sinSurBase.set("welfaretype", welfareType);
                sinSurBase.set("insured", insured);
                sinSurBase.set("description", dataRow.get(currentColumn + 3));
                // Derived from a stored record, so only the modifier fields are refreshed, not the
                // creator fields.
                setUpdateBaseFiled(sinSurBase);
                DynamicObjectCollection sinSurBaseEntries = createEntry(sinSurBaseServiceHelper,
                        sinSurFileBaseImportRowEntity, sinSurPersonVersion, sinSurStdVersion, currentColumn, welfareType,
                        insured, sinSurBase.getDynamicObjectCollection("entryentity"));
                if (sinSurBaseEntries == null) {
                    return null;
                }
                // Every entry in the collection after createEntry gets a fresh entryboid from the
                // shared block.
                DynamicObjectCollection dynamicObjectCollection = sinSurBase.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                    index++;
                }
                hisChangeSinSurBases.add(sinSurBase);
                // Example: stored standard version starts day 10 and the stored base version day
                // 20, with flag set; a not-insured record for day 10 to day 19 is added under the
                // new record's boid.
                if (flag && SITDateTimeUtils.addDay(DBSinSurFileStdVersion.getDate("bsed"), -1L)
                        .compareTo(SITDateTimeUtils.addDay(DBSinSurBaseVersion.getDate("bsed"), -1L)) != 0) {
                    DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                    // 复制一份作为未参保版本
                    HRDynamicObjectUtils.copy(sinSurBase, copySinSurBase);
                    setSinSurBase(DBSinSurFileStdVersion.getDate("bsed"), sinSurFileStd,
                            SITDateTimeUtils.addDay(DBSinSurBaseVersion.getDate("bsed"), -1L), sinSurFile, welfareType,
                            false, copySinSurBase, "boid", sinSurBase.getLong("boid"), null,
                            ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                                    "SinSurFileStdImportThread_21", "sit-hcsi-business", new Object[0]));
                    DynamicObjectCollection copyDynamicObjectCollection = copySinSurBase
                            .getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : copyDynamicObjectCollection) {
                        // 清空基数值
                        dynamicObject.set("numvalue", null);
                        dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                        index++;
                    }
                    setCreateBaseFiled(copySinSurBase);
                    hisChangeSinSurBases.add(copySinSurBase);
                }
            }
        }
        // Returns the records bound for hisChangeSinSurBases; new insured records for types
        // without a stored version went to the temporary list instead.
        return hisChangeSinSurBases;
    }

    /**
     * 设置社保档案基数的字段值
     *
     * @param bsed               生效日期
     * @param sinSurFileStd      社保档案参保标准
     * @param sinSurFileStdBsled 失效日期
     * @param sinSurFile         档案
     * @param welfareType        险种
     * @param insured            是否参保
     * @param sinSurBase         社保档案基数
     * @param idField            内码字段名
     * @param idValue            内码值
     * @param sinSurStd          参保标准
     * @param description        备注
     */
    private void setSinSurBase(Date bsed, DynamicObject sinSurFileStd, Date sinSurFileStdBsled,
            DynamicObject sinSurFile, DynamicObject welfareType, boolean insured, DynamicObject sinSurBase, String idField,
            long idValue, DynamicObject sinSurStd, String description) {
        // idField lets one method set either "id" on a new record or "boid" on a version copy,
        // tying that copy to the record it belongs to.
        sinSurBase.set(idField, idValue);
        sinSurBase.set("sinsurstd", sinSurStd);
        sinSurBase.set("sinsurfile", sinSurFile);
        sinSurBase.set("sinsurfilestd", sinSurFileStd);
        sinSurBase.set("bsed", bsed);
        sinSurBase.set("bsled", sinSurFileStdBsled);
        sinSurBase.set("welfaretype", welfareType);
        sinSurBase.set("insured", insured);
        sinSurBase.set("description", description);
    }

    /**
     * 如果修改的生效日期在原来的生效日期之后的情况，减少险种保存社保档案基数的情况
     * 此时有可能挂靠标准存在减险种的情况，如A险种存在基数，修改生效日期在档案创建之后，此时将A的生失效日期缩短
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed                          生效日期
     * @param sinSurFileStdBsled            社保档案主档失效日期
     * @param DBSinSurFileStdVersion        数据库中的档案主档版本
     * @param sinSurBaseEntIds              提前生成的档案基数分录id
     * @param index                         索引
     */
    private void afterBsedUpdateReduceSinSurBase(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed,
            Date sinSurFileStdBsled, DynamicObject DBSinSurFileStdVersion, long[] sinSurBaseEntIds, int index) {
        // 行数据
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // dealChangeData has already checked that the stored base map and its FALSE list exist for
        // this number.
        String sinSurFileNumber = dataRow.get(0);
        // 查询当前的档案基数
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileNumber);
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(Boolean.FALSE);
        // 原版本参保标准的险种分录
        DynamicObject DBSinSurStd = DBSinSurFileStdVersion.getDynamicObject("sinsurstd");
        DynamicObjectCollection stdentryentity = DBSinSurStd.getDynamicObjectCollection("stdentryentity");
        Map<Long, DynamicObject> welfareTypeIds = new HashMap<>(16);
        for (DynamicObject dynamicObject : stdentryentity) {
            long welfareTypeId = dynamicObject.getLong("insurtype.id");
            welfareTypeIds.put(welfareTypeId, dynamicObject);
        }
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // 针对社保变更档案
        for (Map.Entry<Long, DynamicObject> welfareTypeEntry : welfareTypeIds.entrySet()) {
            Long welfareTypeId = welfareTypeEntry.getKey();
            boolean flag = true;
            DynamicObject welfareType = null;
            for (Map.Entry<Integer, String> entry : dataRow.entrySet()) {
                Integer currentColumn = entry.getKey();
                welfareType = columnWelfareTypeIdMap.get(currentColumn);
                if (welfareType == null) {
                    continue;
                }
                // Long is unboxed here, so the comparison is by value; a match stops the inner
                // loop.
                if (welfareTypeId == welfareType.getLong("id")) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                continue;
            }
            // 获取当前社保档案，基于开始日期小于当前,或者大于当前开始日期的最小的版本记录
            DynamicObject DBSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed,
                    sinSurFileBases, welfareTypeId);
            // The copy keeps the stored boid and covers bsed to the new version's expiry as not
            // insured, with the standard cleared and the welfare type reloaded by id.
            if (DBSinSurBaseVersion != null) {
                DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
                // 复制一份作为未参保版本
                HRDynamicObjectUtils.copy(DBSinSurBaseVersion, copySinSurBase);
                copySinSurBase.set("boid", DBSinSurBaseVersion.getLong("boid"));
                copySinSurBase.set("sinsurstd", null);
                copySinSurBase.set("bsed", bsed);
                copySinSurBase.set("bsled", sinSurFileStdBsled);
                // 险种数据为原生险种数据
                copySinSurBase.set("welfaretype", SinSurFileStdServiceHelper.getWelfareType(welfareTypeId));
                copySinSurBase.set("insured", Boolean.FALSE);
                copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                        "SinSurFileStdImportThread_21", "sit-hcsi-business", new Object[0]));
                DynamicObjectCollection dynamicObjectCollection = copySinSurBase
                        .getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // 清空基数值
                    dynamicObject.set("numvalue", null);
                    // index is local to this method; the caller recounts the appended entries to
                    // keep its own cursor in step.
                    dynamicObject.set("entryboid", sinSurBaseEntIds[index]);
                    index++;
                }
                setCreateBaseFiled(copySinSurBase);
                hisChangeSinSurBases.add(copySinSurBase);
            }
        }
    }

    /**
     * @param sinSurBaseServiceHelper       档案分录实体服务类
     * @param sinSurFileBaseImportRowEntity 基数分录导入信息
     * @param sinSurStdVersion              社保档案参保标准版本信息
     * @param sinSurPersonVersion           社保档案人员挂靠版本信息
     * @param currentColumn                 数据所在列
     * @param welfareType                   险种信息
     * @param insured                       是否参保
     * @param sinSurBaseEntries             社保档案基数分录集合
     * @return 分录集合，出错时返回null
     */
    private DynamicObjectCollection createEntry(HRBaseServiceHelper sinSurBaseServiceHelper,
            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, DynamicObject sinSurPersonVersion,
            DynamicObject sinSurStdVersion, Integer currentColumn, DynamicObject welfareType, boolean insured,
            DynamicObjectCollection sinSurBaseEntries) {
        // 险种id
        Long welfareTypeId = welfareType.getLong("id");
        // 行数据
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // Returns null after adding one message to errDataList; the caller clears the row's flag.
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String sinSurFileNumber = dataRow.get(0);
        // Exactly two entries are added per call, one for each offset in the attribute map; an
        // entry is still added when the type is not insured or the attribute is off, but then
        // without item or value.
        for (int column = 1; column <= 2; column++) {
            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = COLUMN_INSURANCE_TYPE_ATTR_MAP.get(column);
            // insuranceItemMap must hold every welfare type used in a column; the item for one
            // attribute can be absent, which leaves that entry without value.
            DynamicObject insuranceItem = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId);

            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            // The Boolean from welfareTypeInsuranceTypeAttrMap is unboxed, so that map must hold
            // both attribute values for each welfare type used here.
            if (insuranceTypeAttr.get(insuranceTypeId) && insured && insuranceItem != null) {
                Long insuranceItemId = insuranceItem.getLong("id");
                sinSurBaseEntry.set("insuranceitem", insuranceItemId);
                // 如果险种保险项目中存在截位（丢弃）策略，设置截位后的数据
                String truncationCode = null;

                // A truncation code is looked up only when the standard version defines one for
                // this welfare type and item; otherwise the raw cell value is stored.
                if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                    // 判断是否为标准维度
                    if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                        // For a standard-dimension welfare type the person version found at bsed
                        // is required; without it, or when no code matches it, the row fails with
                        // the no-unique-standard-data message.
                        if (sinSurPersonVersion == null) {
                            LOGGER.error("找不到社保人员信息版本");
                            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString(
                                                    "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是："
                                                            + "1.档案的社保人员信息中未准确维护参保标准中启用的"
                                                            + "标准维度字段值 " + "2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                                    "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[0]),
                                            sinSurFileNumber, welfareType.getString("name"))));
                            return null;
                        } else {
                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion,
                                    sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                            if (HRStringUtils.isEmpty(truncationCode)) {
                                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                        MessageFormat.format(
                                                ResManager.loadKDString(
                                                        "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是："
                                                                + "1.档案的社保人员信息中未准确维护参保标准中启用的"
                                                                + "标准维度字段值 " + "2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                                        "SinSurFileStdImportThread_9", "sit-hcsi-business",
                                                        new Object[0]),
                                                sinSurFileNumber, welfareType.getString("name"))));
                                return null;
                            }
                        }
                    } else {
                        // For welfare types that are not standard-dimension the code is looked up
                        // with false and no person-version check.
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion,
                                false, welfareTypeId, insuranceItemId);
                    }
                }
                // 按截位策略处理基数
                if (HRStringUtils.isNotEmpty(truncationCode)) {
                    // The value cell sits at the column index plus the offset: for an insured cell
                    // in column 5, the bases are in cells 6 and 7.
                    BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(
                            new BigDecimal(dataRow.get(currentColumn + column)), truncationCode);
                    // 校验数字合法性，并存储最新值
                    String[] split = bigDecimalValue.toString().split("\\.");
                    // The check is repeated on the value after the strategy is applied; more than
                    // 11 integer digits fails, as in 123456789012.34 with 12.
                    if (split[0].length() > 11) {
                        String insuranceTypeName;
                        if (insuranceTypeId == 1010L) {
                            insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdImportThread_23",
                                    "sit-hcsi-business", new Object[0]);
                        } else {
                            insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdImportThread_24",
                                    "sit-hcsi-business", new Object[0]);
                        }
                        errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                MessageFormat.format(ResManager.loadKDString(
                                        "{0}的{1}超出系统限制最大长度11位，输入失败。",
                                        "SinSurFileStdImportThread_25", "sit-hcsi-business", new Object[0]),
                                        welfareType.getString("name"), insuranceTypeName)));
                        return null;
                    }
                    // 更新参保属性值
                    sinSurBaseEntry.set("numvalue", bigDecimalValue);
                } else {
                    // Without a truncation code the text cell is passed to numvalue unchanged;
                    // mustInputValidate has already parsed it as a number.
                    sinSurBaseEntry.set("numvalue", dataRow.get(currentColumn + column));
                }
            }
            sinSurBaseEntries.add(sinSurBaseEntry);
        }
        return sinSurBaseEntries;
    }

    /**
     * 获取变更后的社保档案主表的失效日期
     *
     * @param bsed
     * @param DBDynamicObject
     * @return 失效日期
     */
    private Date getBsled(Date bsed, DynamicObject DBDynamicObject) {
        // 如果修改的生效日期在原来的生效日期之前的情况
        boolean flag = false;
        // Example: stored version from day 10 to day 30. Import day 5 with the same standard keeps
        // day 30; with another standard it gives day 9. Import day 15 keeps day 30 either way.
        if (bsed.before(DBDynamicObject.getDate("bsed"))) {
            flag = true;
        }
        // 如果在原来的生效日期之前，若参保标准相同，那么失效日期和原记录相同；否则，为原记录的生效日期前一天
        // 否则沿用原记录的失效日期
        Date bsled;
        if (flag) {
            if (sinSurStd.getLong("id") == DBDynamicObject.getLong("sinsurstd.id")) {
                // 若新档案的参保标准与查询到的标准相同，则失效日期不变
                bsled = DBDynamicObject.getDate("bsled");
            } else {
                bsled = SITDateTimeUtils.addDay(DBDynamicObject.getDate("bsed"), -1L);
            }
        } else {
            bsled = DBDynamicObject.getDate("bsled");
        }
        return bsled;
    }

    /**
     * 用于判断同一个参保标准是否有变化
     *
     * @param bsed
     * @param sinSurFileStdMap sinSurFileNumber.Boolean-是否库里已有/List<DynamicObject>
     *                         历史档案主表记录信息
     * @return 是否有变化
     */
    private boolean isChanged(Date bsed, Map<Boolean, List<DynamicObject>> sinSurFileStdMap) {
        // Every stored version is scanned with inclusive bounds. Example: version day 10 to day 30
        // with the batch standard; import day 30 returns false, day 31 returns true.
        boolean isChanged = true;
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(Boolean.FALSE);
        for (DynamicObject sinSurFileStdVersion : sinSurFileStdVersions) {
            if (bsed.compareTo(sinSurFileStdVersion.getDate("bsed")) >= 0
                    && bsed.compareTo(sinSurFileStdVersion.getDate("bsled")) <= 0
                    && sinSurFileStdVersion.getLong("sinsurstd.id") == sinSurStd.getLong("id")) {
                isChanged = false;
            }
        }
        return isChanged;
    }

    /**
     * 给社保档案基数分录赋值,若出错，则直接返回标志
     * 情况1.社保人员信息表中参保标准维度字段值与参保标准不匹配
     * 情况2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。
     *
     * @param sinSurFileBaseImportRowEntity
     * @param sinSurStdVersion
     * @param sinSurPersonVersion
     * @param currentColumn
     * @param welfareType
     * @param insured
     * @param sinSurBaseEntry
     * @param insuranceItemId
     * @param insuranceTypeId
     * @param column
     * @return 是否出错
     */
    private boolean setNumValue(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity,
            DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion, Integer currentColumn,
            DynamicObject welfareType, boolean insured, DynamicObject sinSurBaseEntry, long insuranceItemId,
            Long insuranceTypeId, int column) {
        // Holds the same truncation rules as the body of createEntry but reports failure as true;
        // when insured is false nothing is set and the result is false.
        Long welfareTypeId = welfareType.getLong("id");
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String sinSurFileNumber = dataRow.get(0);
        // 判断是否参保
        if (insured) {
            // 如果险种保险项目中存在截位（丢弃）策略，设置截位后的数据
            String truncationCode = null;
            if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                // 判断是否为标准维度
                if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                    if (sinSurPersonVersion == null) {
                        LOGGER.error("找不到社保人员信息版本");
                        errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                MessageFormat.format(
                                        ResManager.loadKDString(
                                                "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是："
                                                        + "1.档案的社保人员信息中未准确维护参保标准中启用的"
                                                        + "标准维度字段值 " + "2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                                "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[0]),
                                        sinSurFileNumber, welfareType.getString("name"))));
                        // true tells createSinSurBase to return null, which stops
                        // createSinSurBases for the whole row.
                        return true;
                    } else {
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion,
                                true, welfareTypeId, insuranceItemId);
                        if (HRStringUtils.isEmpty(truncationCode)) {
                            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString(
                                                    "档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是："
                                                            + "1.档案的社保人员信息中未准确维护参保标准中启用的"
                                                            + "标准维度字段值 " + "2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                                    "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[0]),
                                            sinSurFileNumber, welfareType.getString("name"))));
                            return true;
                        }
                    }
                } else {
                    truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false,
                            welfareTypeId, insuranceItemId);
                }
            }
            // The code may still be empty for a non-dimension welfare type; the raw cell text is
            // then stored below.
            if (HRStringUtils.isNotEmpty(truncationCode)) {
                BigDecimal bigDecimalValue = TruncationEnum
                        .getBigDecimalValue(new BigDecimal(dataRow.get(currentColumn + column)), truncationCode);
                // 校验数字合法性，并存储最新值
                String[] split = bigDecimalValue.toString().split("\\.");
                if (split[0].length() > 11) {
                    String insuranceTypeName;
                    if (insuranceTypeId == 1010L) {
                        insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdImportThread_23",
                                "sit-hcsi-business", new Object[0]);
                    } else {
                        insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdImportThread_24",
                                "sit-hcsi-business", new Object[0]);
                    }
                    errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                            MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。",
                                    "SinSurFileStdImportThread_25", "sit-hcsi-business", new Object[0]),
                                    welfareType.getString("name"), insuranceTypeName)));
                    return true;
                }
                // 更新参保属性值
                sinSurBaseEntry.set("numvalue", bigDecimalValue);
            } else {
                // The raw text is stored unchanged; mustInputValidate has already checked it
                // parses as a number with at most 11 integer digits.
                sinSurBaseEntry.set("numvalue", dataRow.get(currentColumn + column));
            }
        }
        return false;
    }

    /**
     * @param sinSurBaseServiceHelper       档案基数信息实体服务类
     * @param sinSurFileBaseImportRowEntity 基数分录导入信息
     * @param bsed                          生效日期
     * @param sinSurFileStdId               社保档案主档内码
     * @return 基数集合，出错时返回null
     */
    private List<DynamicObject> createSinSurBases(HRBaseServiceHelper sinSurBaseServiceHelper,
            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed, long sinSurFileStdId) {
        // 行数据
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // The person version and the standard version are looked up once at bsed and shared by
        // every column of the row.
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // 社保档案人员信息
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, sinSurFile.getLong("employee.id"));
        // This local list shadows the field of the same name; the caller adds its contents to the
        // field only after the whole row succeeds.
        List<DynamicObject> saveSinSurBases = new ArrayList<>(10);
        DynamicObject sinSurStdVersion = querySinSurStdVersion(bsed);
        for (Map.Entry<Integer, String> entry : dataRow.entrySet()) {
            Integer currentColumn = entry.getKey();
            // 获取险种对应的对象
            DynamicObject welfareType = columnWelfareTypeIdMap.get(currentColumn);
            // 为空代表基数险种没选，跳过
            if (welfareType == null || welfareType.getLong("id") == 0) {
                continue;
            }
            DynamicObject sinSurBase = createSinSurBase(sinSurBaseServiceHelper, sinSurFileBaseImportRowEntity, bsed,
                    sinSurFileStdId, sinSurPersonVersion, sinSurStdVersion, entry, currentColumn, welfareType);
            // The first failing column aborts the row and discards records already built for
            // earlier columns.
            if (sinSurBase == null) {
                return null;
            }
            // 将数据添加到保存数据集合
            saveSinSurBases.add(sinSurBase);
        }
        return saveSinSurBases;
    }

    /**
     * @param sinSurBaseServiceHelper       档案基数信息实体服务类
     * @param sinSurFileBaseImportRowEntity 行数据
     * @param bsed                          生效日期
     * @param sinSurFileStdId               社保档案主表id
     * @param sinSurPersonVersion           社保档案人员信息
     * @param sinSurStdVersion              社保档案参保标准信息
     * @param entry                         是否存在该险种信息
     * @param currentColumn                 当前列
     * @param welfareType                   险种信息
     * @return 社保档案基数，出错时返回null
     */
    private DynamicObject createSinSurBase(HRBaseServiceHelper sinSurBaseServiceHelper,
            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed, long sinSurFileStdId,
            DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion, Map.Entry<Integer, String> entry,
            Integer currentColumn, DynamicObject welfareType) {
        // 险种id
        long welfareTypeId = welfareType.getLong("id");
        // 行数据
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        // 档案数据
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // 社保档案基数分录
        DynamicObject sinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
        // sinsurfilestd receives whatever id the caller passed: the new standard id on create, the
        // stored boid on update.
        sinSurBase.set("sinsurstd", sinSurStd);
        sinSurBase.set("sinsurfile", sinSurFile);
        sinSurBase.set("sinsurfilestd", sinSurFileStdId);
        sinSurBase.set("bsed", bsed);
        // Base records from this path are always open-ended, ending on the default far-future
        // expiry.
        sinSurBase.set("bsled", SinSurFileStdServiceHelper.generateBsledDate());
        sinSurBase.set("welfaretype", welfareTypeId);
        boolean insured = HRStringUtils.equals(entry.getValue(),
                ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0]))
                        ? Boolean.TRUE
                        : Boolean.FALSE;
        sinSurBase.set("insured", insured);
        // The remark is the third cell after the welfare-type column, already limited to 100
        // trimmed characters by mustInputValidate.
        sinSurBase.set("description", dataRow.get(currentColumn + 3));
        // 设置社保档案基数的创建信息
        setCreateBaseFiled(sinSurBase);

        DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");
        // 给分录的险种属性以及险种属性赋值
        for (int column = 1; column <= 2; column++) {
            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = COLUMN_INSURANCE_TYPE_ATTR_MAP.get(column);
            DynamicObject insuranceItem = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId);

            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            // An item and value are filled only when the attribute is enabled, the type is insured
            // and the item exists; otherwise the entry keeps just its attribute.
            if (insuranceTypeAttr.get(insuranceTypeId) && insured && insuranceItem != null) {
                Long insuranceItemId = insuranceItem.getLong("id");
                sinSurBaseEntry.set("insuranceitem", insuranceItemId);
                // 给分录的险种属性以及险种属性赋值
                if (setNumValue(sinSurFileBaseImportRowEntity, sinSurPersonVersion, sinSurStdVersion, currentColumn,
                        welfareType, insured, sinSurBaseEntry, insuranceItemId, insuranceTypeId, column)) {
                    return null;
                }
            }
            // The attribute is set for every entry, so each record always has two entries, one per
            // offset.
            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            sinSurBaseEntries.add(sinSurBaseEntry);
        }
        // The same collection object is set back as the entry list of the record.
        sinSurBase.set("entryentity", sinSurBaseEntries);
        return sinSurBase;
    }

    /**
     * 批量保存社保档案信息
     */
    private void excuteTransaction() {
        // All seven saves share one handle; commit runs only after the last one returns.
        TXHandle txHandle = TX.required();
        try {
            // 保存社保档案信息
            OperationResult saveSinSurFileStdResult = SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurFileStds, null);
            // dealOperationResult only records messages and does not throw, so a reported failure
            // does not by itself roll back the transaction.
            dealOperationResult(saveSinSurFileStdResult);
            // 更新社保档案信息
            OperationResult updateSinSurFileStdResult = SinSurFileStdServiceHelper.saveDynamicObject(updateSinSurFileStds,
                    null);
            dealOperationResult(updateSinSurFileStdResult);
            // 保存社保档案基数分录
            SinSurFileStdServiceHelper.checkBaseResult(SinSurFileStdServiceHelper.saveDynamicObject(saveSinSurBases, null));

            // 保存并审核社保档案信息
            OperationResult saveAndAuditSinSurFileStdsResult = SinSurFileStdServiceHelper
                    .saveDynamicObject(saveAndAuditSinSurFileStds, "C");
            // The save-and-audit lists are saved with "C" as the second argument, unlike the null
            // used for the save-only lists.
            dealOperationResult(saveAndAuditSinSurFileStdsResult);
            // 保存并审核基数分录
            SinSurFileStdServiceHelper.checkBaseResult(SinSurFileStdServiceHelper.saveDynamicObject(saveAndAuditSinSurBases, "C"));

            // 变更档案的插入历史版本数据
            OperationResult changeSinSurFileStdsResult = SinSurFileStdServiceHelper
                    .hisChangeSinSurBase(hisChangeSinSurFileStds);
            // hisChangeSinSurBase writes both the new standard versions and the new base versions;
            // only the standard result is mapped back to rows here.
            dealOperationResult(changeSinSurFileStdsResult);
            // 变更档案的基数分录
            SinSurFileStdServiceHelper.checkBaseResult(SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases));
            txHandle.commit();
        } catch (Exception e) {
            // 保存数据回滚
            LOGGER.error("executeOp error, msg: ", e);
            // On any exception the whole batch is rolled back and every row of the batch gets the
            // exception's message.
            txHandle.markRollback();
            for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
                String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false,
                        sinSurFileNumber, e.getMessage()));
            }
        } finally {
            // Closed on every path, after either the commit or the rollback mark.
            txHandle.close();
        }

    }

    /**
     * 处理操作结果
     *
     * @param operationResult 操作结果
     */
    private void dealOperationResult(OperationResult operationResult) {
        // A null result or a successful one adds nothing.
        if (operationResult == null || operationResult.isSuccess()) {
            return;
        }
        // OperationResult->IOperateInfo(每个pk实体的错误信息对象)
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // 这里getpkvalue存的是社保档案主表的内码，根据内码在importRowMap中取出对应的行数据实体
            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity = importRowMap.get(iOperateInfo.getPkValue());
            // 找到行数据实体，且行数据实体没有保存失败
            if (sinSurFileBaseImportRowEntity != null && sinSurFileBaseImportRowEntity.isValidateResult()) {
                String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false,
                        sinSurFileNumber, iOperateInfo.getMessage()));
            }
        }
    }

    /**
     * 查询社保档案在给定时间的人员信息版本
     *
     * @param bsed
     * @param employeeId
     * @return 人员信息版本，未找到时返回null
     */
    private DynamicObject querySinSurPersonVersion(Date bsed, Long employeeId) {
        // Returns the first version whose inclusive range holds the date; with versions day 1 to
        // day 9 and day 10 onward, a date of day 10 picks the second.
        List<DynamicObject> dynamicObjects = employeeVersions.get(employeeId);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurPersonBsed = dynamicObject.getDate("bsed");
                Date sinSurPersonBsled = dynamicObject.getDate("bsled");
                if (sinSurPersonBsed.compareTo(bsed) <= 0 && sinSurPersonBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * 查询社保档案在给定时间的参保标准版本
     *
     * @param bsed
     * @return 参保标准版本，未找到时返回null
     */
    private DynamicObject querySinSurStdVersion(Date bsed) {
        // Searches only the chosen standard's versions with inclusive bounds; null leaves
        // createEntry and setNumValue to decide whether that is an error.
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStd.getLong("id"));
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurStdBsed = dynamicObject.getDate("bsed");
                Date sinSurStdBsled = dynamicObject.getDate("bsled");
                if (sinSurStdBsed.compareTo(bsed) <= 0 && sinSurStdBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }

            }
        }
        return null;

    }

    /**
     * @param dynamicObject 设置创建时的基本字段
     */
    private void setCreateBaseFiled(DynamicObject dynamicObject) {
        // The current user becomes both creator and modifier; the two timestamps come from
        // separate Date instances.
        long currUserId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * @param dynamicObject 设置更新时的基本字段
     */
    private void setUpdateBaseFiled(DynamicObject dynamicObject) {
        // Used for records derived from stored ones, leaving the creator fields as they were.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * 查询人员档案索引下参保标准所含险种的基数
     *
     * @param personIndexIds 人员档案索引内码
     * @return 基数数据
     */
    private Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Set<Long> personIndexIds) {
        // The welfare types of the chosen standard limit which stored bases are loaded per person
        // index.
        List<Long> welfareTypeIds = new ArrayList<>(10);
        // 参保标准中的险种
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        for (DynamicObject dynamicObject : stdentryentity) {
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }
        // 查询
        return SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, welfareTypeIds);
    }

    /**
     * 基础校验，包括：档案是否存在、必录项、数据是否重复
     *
     * @return 校验通过的条数
     */
    private int basisValidate() {
        // Counts rows that pass all three checks; each failing row is marked invalid and skipped
        // by every later stage.
        int successCount = 0;

        // Set,用于存储表格中的档案编号数据
        Set<String> sinSurFileNumbers = new HashSet<>(sinSurFileBaseImportRowEntities.size());
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            Map<Integer, String> dataRows = sinSurFileBaseImportRowEntity.getDataRow();

            // 1.校验非空字段
            boolean result = mustInputValidate(sinSurFileBaseImportRowEntity);
            if (!result) {
                // mustInputValidate only records its message, so the flag is cleared here.
                sinSurFileBaseImportRowEntity.setValidateResult(false);
                continue;
            }

            String sinSurFileNumber = dataRows.get(0);
            // 2.校验是否在档案中找到档案信息
            DynamicObject sinSurFile = allSinSurFiles.get(sinSurFileNumber);
            // allSinSurFiles is keyed by file number; a missing number fails the row with a
            // message listing possible causes.
            if (sinSurFile == null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, sinSurFileBaseImportRowEntity.getRowIndex(),
                        sinSurFileNumber, MessageFormat.format(ResManager.loadKDString(
                                "档案编号{0}引入失败，可能的原因是：1.无档案的数据权限；2.档案不存在或档案是已提交、已废弃状态；3.档案不属于引入时选择的参保单位",
                                "SinSurFileStdImportThread_3", "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber));
                continue;
            } else {
                // The stored file is attached before the duplicate check, so a duplicate row still
                // carries a file even though it is marked invalid.
                sinSurFileBaseImportRowEntity.setSinSurFile(sinSurFile);
            }
            // 3.校验档案编号是否重复
            if (!sinSurFileNumbers.add(sinSurFileNumber)) {
                // Set.add returns false for a repeated number, so the first occurrence passes and
                // each later one fails; rows 3 and 7 with one number leave row 7 failed.
                setErrorMessage(sinSurFileBaseImportRowEntity, sinSurFileBaseImportRowEntity.getRowIndex(),
                        sinSurFileNumber, MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：数据重复，请检查",
                                        "SinSurFileStdImportThread_20", "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber));
                continue;
            }
            // 校验数据成功，成功条数+1
            successCount++;
        }
        return successCount;
    }

    /**
     * 必录项校验
     *
     * @param sinSurFileBaseImportRowEntity 行数据
     * @return 是否校验通过
     */
    private boolean mustInputValidate(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity) {
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String sinSurFileNumber = dataRow.get(0);
        // 校验档案编号是否为空
        if (HRStringUtils.isEmpty(sinSurFileNumber)) {
            // An empty number stops all other checks for the row; the message carries the empty
            // number as given.
            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                    ResManager.loadKDString("档案编号为空", "SinSurFileStdImportThread_2", "sit-hcsi-business", new Object[0])));
            return false;
        }
        // 校验生效日期是否为空
        String bsedString = dataRow.get(3);
        // The date is only checked for presence here; its format is checked in validateData.
        if (HRStringUtils.isEmpty(bsedString)) {
            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                    MessageFormat.format(
                            ResManager.loadKDString("档案编号{0}：{1}为空", "SinSurFileStdImportThread_0", "sit-hcsi-business",
                                    new Object[0]),
                            sinSurFileNumber,
                            ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business",
                                    new Object[0]))));
            return false;
        }
        // 判断险种是否参保
        for (Map.Entry<Integer, DynamicObject> columnWelfareTypeIdEntry : columnWelfareTypeIdMap.entrySet()) {
            // Every mapped welfare-type column is checked, so each must have a yes or no cell; the
            // first failing check returns false with a single message.
            Integer currentColumn = columnWelfareTypeIdEntry.getKey();
            String insured = dataRow.get(currentColumn);
            if (HRStringUtils.isEmpty(insured)) {
                // Column titles come from header row 5 of dataHead, at the same column index as
                // the cell.
                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                        MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：未填写“{1}”", "SinSurFileStdImportThread_14",
                                        "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber, dataHead.get(5).get(currentColumn))));
                return false;
            }
            // 是否参保只能填写是或否
            if (!HRStringUtils.equals(insured,
                    ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0]))
                    && !HRStringUtils.equals(insured,
                            ResManager.loadKDString("否", "SinsurBaseImportService_16", "sit-hcsi-business",
                                    new Object[0]))) {

                // Only the localized yes or no text is accepted; any other value fails the row.
                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                        MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：{1}不符合数据规则", "SinSurFileStdImportThread_17",
                                        "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber, dataHead.get(5).get(currentColumn))));
                return false;
            }
            // 校验备注是否超出长度限制100
            String description = dataRow.get(currentColumn + 3);
            // The remark is measured after trimming, so surrounding spaces do not count toward the
            // 100-character limit.
            if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                        MessageFormat.format(
                                ResManager.loadKDString("档案编号{0}：备注字段超出长度限制",
                                        "SinSurFileStdImportThread_15", "sit-hcsi-business", new Object[0]),
                                sinSurFileNumber)));
                return false;
            }
            // 对基数属性进行判空操作
            if (HRStringUtils.equals(insured,
                    ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0]))) {
                // Base values are required only for insured types and only for the attributes the
                // welfare type enables.
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap
                        .get(columnWelfareTypeIdEntry.getValue().getLong("id"));
                for (int column = 1; column <= 2; column++) {
                    // 若险种基数属性没有勾选，直接跳过
                    if (insuranceTypeAttr.get(COLUMN_INSURANCE_TYPE_ATTR_MAP.get(column))) {
                        // The value cell lies at the column index plus the offset, 1 or 2.
                        String baseValue = dataRow.get(currentColumn + column);
                        if (HRStringUtils.isEmpty(baseValue)) {
                            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                    MessageFormat
                                            .format(ResManager.loadKDString("档案编号{0}：未填写“{1}”",
                                                    "SinSurFileStdImportThread_14", "sit-hcsi-business", new Object[0]),
                                                    sinSurFileNumber,
                                                    dataHead.get(5).get(currentColumn + column))));
                            return false;
                        }
                        // 校验是否为数字
                        try {
                            // The parsed value is discarded; the parse only proves the text is
                            // numeric.
                            new BigDecimal(baseValue);
                        } catch (NumberFormatException e) {
                            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString("档案编号{0}：{1}必须为数值类型",
                                                    "SinSurFileStdImportThread_13", "sit-hcsi-business",
                                                    new Object[0]),
                                            sinSurFileNumber,
                                            dataHead.get(5).get(currentColumn + column))));
                            return false;
                        }
                        // 校验整数位是否超过11位
                        String[] split = baseValue.split("\\.");
                        // Counts the raw text before the first dot; 123456789012 fails with 12
                        // integer digits, while 12345678901.99 passes.
                        if (split[0].length() > 11) {
                            errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString(
                                                    "档案编号{0}：{1}整数位不能超过11位",
                                                    "SinSurFileStdImportThread_19", "sit-hcsi-business", new Object[0]),
                                            sinSurFileNumber,
                                            dataHead.get(5).get(currentColumn + column))));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断同时间段内险种有无重复参保
     *
     * @param sinSurFileBaseImportRowEntity
     * @param bsed
     * @param bsledDate
     * @return 已参保的档案编号，无重复时返回null
     */
    private String validateWelfareTypeInsuredFile(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity,
            Date bsed, Date bsledDate) {
        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        DynamicObject sinSurFile = sinSurFileBaseImportRowEntity.getSinSurFile();
        // The number is read from the stored file record rather than from the row's cell 0.
        String sinSurFileNumber = sinSurFile.getString("number");
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        // Only cells whose column maps to a welfare type with a nonzero id and whose value is yes
        // are checked.
        for (Map.Entry<Integer, String> entry : dataRow.entrySet()) {
            Integer currentColumn = entry.getKey();
            DynamicObject welfareType = columnWelfareTypeIdMap.get(currentColumn);
            if (welfareType == null || welfareType.getLong("id") == 0) {
                continue;
            }
            long welfareTypeId = welfareType.getLong("id");
            String insured = entry.getValue();
            // 如果已参保，那么需要判断是否重复参保
            if (HRStringUtils.equals(insured,
                    ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0]))) {
                // The helper looks for the welfare type in personIndexSinSurBases across the given
                // range and returns the conflicting record or null.
                DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed, sinSurFile,
                        personIndexSinSurBases, welfareTypeId, bsledDate);
                if (insuredSinSurBase != null) {
                    setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber,
                            MessageFormat.format(ResManager.loadKDString(
                                    "档案编号{0}：同时间段内，{1}在人员社保档案：{2}中已参保，不可重复参保。",
                                    "SinSurFileStdImportThread_10", "sit-hcsi-business", new Object[0]), sinSurFileNumber,
                                    welfareType.getString("name"), insuredSinSurBase.getString("number")));
                    // Stops at the first conflicting welfare type, so at most one double-insurance
                    // message is added per row.
                    return insuredSinSurBase.getString("number");
                }
            }
        }
        return null;
    }

    public List<SinSurFileBaseImportRowEntity> getSinSurFileBaseImportRowEntities() {
        return sinSurFileBaseImportRowEntities;
    }

    /**
     * The batch rows; each must carry its row index and a data row keyed by cell index, and each
     * stage updates their flags.
     */
    public void setSinSurFileBaseImportRowEntities(
            List<SinSurFileBaseImportRowEntity> sinSurFileBaseImportRowEntities) {
        this.sinSurFileBaseImportRowEntities = sinSurFileBaseImportRowEntities;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    /**
     * Row 5 of this list supplies the column titles used in required-field and format messages.
     */
    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    public Map<Long, Map<Long, DynamicObject>> getInsuranceItemMap() {
        return insuranceItemMap;
    }

    /**
     * Keyed by welfare type id, then by attribute value; createEntry and createSinSurBase read it
     * for every mapped column.
     */
    public void setInsuranceItemMap(Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        this.insuranceItemMap = insuranceItemMap;
    }

    public Map<Long, Map<Date, DynamicObject>> getSinSurPersonBsedVersionMap() {
        return sinSurPersonBsedVersionMap;
    }

    public void setSinSurPersonBsedVersionMap(Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap) {
        this.sinSurPersonBsedVersionMap = sinSurPersonBsedVersionMap;
    }

    public Map<String, DynamicObject> getAllSinSurFiles() {
        return allSinSurFiles;
    }

    /**
     * Keyed by file number; basicValidate rejects any row whose number is missing here.
     */
    public void setAllSinSurFiles(Map<String, DynamicObject> allSinSurFiles) {
        this.allSinSurFiles = allSinSurFiles;
    }

    public DynamicObject getWelfarePayer() {
        return welfarePayer;
    }

    /**
     * Only its id is read, to derive the place of welfare before loading person versions.
     */
    public void setWelfarePayer(DynamicObject welfarePayer) {
        this.welfarePayer = welfarePayer;
    }

    public DynamicObject getSinSurStd() {
        return sinSurStd;
    }

    /**
     * The chosen standard: every new or changed record is linked to it, and its entries decide
     * which stored bases are loaded.
     */
    public void setSinSurStd(DynamicObject sinSurStd) {
        this.sinSurStd = sinSurStd;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    /**
     * Must be set before call(); the finally block counts it down once.
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public Map<Integer, DynamicObject> getColumnWelfareTypeIdMap() {
        return columnWelfareTypeIdMap;
    }

    /**
     * Keys are the insured-flag columns; the two base cells follow at +1 and +2 and the remark at
     * +3.
     */
    public void setColumnWelfareTypeIdMap(Map<Integer, DynamicObject> columnWelfareTypeIdMap) {
        this.columnWelfareTypeIdMap = columnWelfareTypeIdMap;
    }

    public Map<Long, Map<Long, Boolean>> getWelfareTypeInsuranceTypeAttrMap() {
        return welfareTypeInsuranceTypeAttrMap;
    }

    /**
     * Keyed by welfare type id, then by attribute value, telling whether each of the two base
     * values applies.
     */
    public void setWelfareTypeInsuranceTypeAttrMap(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap) {
        this.welfareTypeInsuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap;
    }

    public DynamicObject getCoanddimRef() {
        return coanddimRef;
    }

    /**
     * Its bsed and bsled bound the effective date of every row in validateData.
     */
    public void setCoanddimRef(DynamicObject coanddimRef) {
        this.coanddimRef = coanddimRef;
    }

}
