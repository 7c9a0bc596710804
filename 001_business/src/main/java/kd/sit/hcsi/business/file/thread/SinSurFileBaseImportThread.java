/*
 * Imports one batch of spreadsheet rows that update the insurance-base records of existing social
 * insurance files, and runs as a Callable whose result is the list of per-row error maps. call()
 * runs the stages in a fixed order. mustInputValidate checks the required cells and collects file
 * numbers and insurance names. Queries then load files, insurance types, employment start dates
 * and type-attribute settings, and validateData checks the rows against them. prepareBusinessData
 * loads the remaining lookups, dealData builds one changed base object per surviving row, and
 * excuteTransaction saves them. Each row's validateResult flag, cleared by setErrorMessage,
 * decides whether later stages still touch that row, and the latch is counted down once per call
 * whatever happens.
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
import java.util.stream.Collectors;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;

/**
 * Callers must set the row entities, dataHead, the person-version cache map and the latch through
 * the setters before call(). The lookup maps are filled by call() itself, and the sets, lists and
 * importRowMap only grow, so one instance serves one batch.
 */
public class SinSurFileBaseImportThread implements Callable<List<Map<String, String>>>, SITBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseImportThread.class);

    /**
     * Number of base-value columns per row. Column c (1 or 2) is read from cell 3 + STEP + c, so
     * the base values sit in cells 6 and 7.
     */
    private static final int STEP = 2;
    /**
     * Maps a base-column ordinal to the insurance-type attribute id stored on each entry and used
     * as the key into insuranceItemMap and the attribute settings. It is filled only in the static
     * block and only read afterwards.
     */
    private static final Map<Integer, Long> COLUMN_INSURANCE_TYPE_ATTR_MAP = new HashMap<>(16);

    static {
        // Column 1 (cell 6) carries the attribute that dealChangeData labels as the personal
        // contribution base in its too-long error message.
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put(1, 1010L);
        // Column 2 (cell 7) carries the attribute labelled as the unit contribution base in that
        // same message.
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put(2, 1020L);
    }

    /**
     * 社保人员信息缓存，key：员工id，value：key为生效日期、value为社保人员信息版本
     */
    private Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap;

    /**
     * 待引入的社保基数后台实体集合
     */
    private List<SinSurFileBaseImportRowEntity> sinSurFileBaseImportRowEntities;

    /**
     * 数据表头：下标2为字段标识行，下标3为列名行
     */
    private List<Map<Integer, String>> dataHead;

    /**
     * 错误数据列表
     */
    private List<Map<String, String>> errDataList = new ArrayList<>(10);

    /**
     * Counted down in call()'s finally block, so a waiting caller is released after early returns
     * and exceptions as well.
     */
    private CountDownLatch countDownLatch;

    /**
     * SinsurBaseImportService对象
     */
    private SinsurBaseImportService importService = new SinsurBaseImportService();
    /**
     * 保险项目
     */
    private Map<Long, Map<Long, DynamicObject>> insuranceItemMap;
    /**
     * 福利类型
     */
    private Map<String, DynamicObject> welfareTypeMap;

    /**
     * 档案
     */
    private Map<String, DynamicObject> sinSurFileMap;
    /**
     * 档案编号对应的人员用工开始日期
     */
    private Map<String, Date> employeeDateMap;

    /**
     * 人员的社保基数
     */
    private Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases;

    /**
     * 福利类型保险类型属性配置信息
     */
    private Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap;
    /**
     * 档案的社保基数，key：档案编号
     */
    private Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases;
    /**
     * 参保标准和版本信息对应
     */
    private Map<Long, List<DynamicObject>> sinSurStdVersions;
    /**
     * 缴纳单位对应的参保地
     */
    private Map<Long, Long> placeOfWelfareIds;

    /**
     * 人员ID
     */
    private Set<Long> personIndexIds = new HashSet<>(16);

    /**
     * 档案编号
     */
    private Set<String> sinSurFileNumbers = new HashSet<>(16);

    /**
     * 福利类型名称
     */
    private Set<String> welfareTypeNnames = new HashSet<>(16);
    /**
     * 变更的社保基数
     */
    private List<DynamicObject> hisChangeSinSurBases = new ArrayList<>(10);

    /**
     * 社保基数id与引入行的对应关系
     */
    private Map<Long, SinSurFileBaseImportRowEntity> importRowMap = new HashMap<>(16);

    /**
     * Builds both the changed base objects and their empty entryentity rows in dealChangeData.
     */
    HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");

    @Override
    public List<Map<String, String>> call() {

        long startTime = System.currentTimeMillis();
        try {

            // 1.必录性校验
            int successCount = mustInputValidate();
            // Zero means every row failed the required-field checks, so the queries are skipped.
            // The finally block still counts down the latch.
            if (successCount == 0) {
                return errDataList;
            }
            // 2.查询预存数据
            sinSurFileMap = SinSurFileStdImportServiceHelper.querySinSurFile(sinSurFileNumbers, null);

            welfareTypeMap = SinSurFileStdImportServiceHelper.queryWelfareType(welfareTypeNnames, null);

            // Employment start dates keyed by file number. validateData uses them to reject
            // effective dates that fall before employment began.
            employeeDateMap = SinSurFileStdImportServiceHelper.queryEmployee(sinSurFileMap.values());

            List<Long> welfareTypeIds = welfareTypeMap.values().stream().map(welfareType -> welfareType.getLong("id")).collect(Collectors.toList());

            // For each insurance type, records whether each base attribute is enabled. This
            // decides which base cells validateData requires and which entries dealChangeData
            // fills.
            welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

            // 3.校验保存数据
            successCount = validateData();
            if (successCount == 0) {
                return errDataList;
            }

            long prepareStartTime = System.currentTimeMillis();

            // Depends on the person ids that validateData collected from the rows that passed.
            prepareBusinessData(welfareTypeIds);

            long prepareEndTime = System.currentTimeMillis();
            LOGGER.info("仅更新社保基数prepareBusinessData耗时：{}", prepareEndTime - prepareStartTime);

            long dealStartTime = System.currentTimeMillis();

            dealData();

            long endTime = System.currentTimeMillis();
            LOGGER.info("仅更新社保基数处理数据耗时：{}", endTime - dealStartTime);

            long transactionStartTime = System.currentTimeMillis();
            // Only bases built by dealData for rows that are still valid reach the save.
            excuteTransaction();
            LOGGER.info("仅更新社保基数保存数据耗时：{}", System.currentTimeMillis() - transactionStartTime);
        } catch (Exception exception) {

            LOGGER.error("社保基数引入系统异常", exception);
            // Rows that already failed keep only their earlier error. Each row still marked valid
            // is reported with the exception's message.
            for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {

                if (sinSurFileBaseImportRowEntity.isValidateResult()) {

                    String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                    errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false, sinSurFileNumber, exception.getMessage()));
                }
            }
        } finally {

            countDownLatch.countDown();
        }

        // Reached only when neither early return was taken, so the total time is logged only for
        // batches that got past both validation stages.
        long endTime = System.currentTimeMillis();
        LOGGER.info("仅更新社保基数耗时：{}", endTime - startTime);

        return errDataList;
    }

    private void excuteTransaction() {

        // An exception thrown by the save marks this handle for rollback. Failures reported inside
        // the returned OperationResult are instead mapped back to rows, and the handle is still
        // committed.
        TXHandle txHandle = TX.required();
        try {
            // Errors are mapped to rows before the commit, through importRowMap, which
            // dealChangeData filled.
            dealOperationResult(SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases));

            txHandle.commit();
        } catch (Exception exception) {

            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();

            // After a rollback, every row still marked valid is reported with the exception
            // message.
            for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {

                if (sinSurFileBaseImportRowEntity.isValidateResult()) {

                    String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                    errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false, sinSurFileNumber, exception.getMessage()));
                }
            }
        } finally {
            // Runs after both the commit path and the rollback path.
            txHandle.close();
        }
    }

    /**
     * 处理操作结果错误提示
     */
    private void dealOperationResult(OperationResult operationResult) {

        // A null result or a successful one adds no errors.
        if (operationResult != null && !operationResult.isSuccess()) {

            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {

                // The pk value of each error is the id that dealData reserved for the base.
                // importRowMap maps it back to its import row, and errors whose id is not in the
                // map are ignored.
                SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity = importRowMap.get(iOperateInfo.getPkValue());
                if (sinSurFileBaseImportRowEntity != null) {
                    // Only rows still marked valid are reported here, so a row does not receive a
                    // second error.
                    if (sinSurFileBaseImportRowEntity.isValidateResult()) {
                        String sinSurFileNumber = sinSurFileBaseImportRowEntity.getDataRow().get(0);
                        errDataList.add(importService.assembleErrMap(sinSurFileBaseImportRowEntity.getRowIndex(), false, sinSurFileNumber, iOperateInfo.getMessage()));
                    }
                }
            }
        }
    }


    /**
     * 处理业务所需数据
     */
    private void prepareBusinessData(List<Long> welfareTypeIds) {

        // Insurance items keyed by insurance type id and then by attribute id. dealChangeData
        // reads them per base column.
        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);

        // Existing bases of every person in the batch. dealChangeData uses them to detect the same
        // insurance being insured on another file in an overlapping period.
        personIndexSinSurBases = SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, welfareTypeIds);

        // Bases keyed by file number, each split by a Boolean. dealData searches the TRUE list for
        // the current base setting and the FALSE list for the dated versions.
        allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFileMap.values());

        Set<Long> sinSurStdIds = new HashSet<>(16);

        // Collects only the standard ids referenced by the FALSE-keyed versions of rows that are
        // still valid. querySinSurStdVersions therefore loads just the standards that
        // dealChangeData can reach.
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {

            if (sinSurFileBaseImportRowEntity.isValidateResult()) {

                Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
                String sinSurFileNumber = dataRow.get(0);
                Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFileNumber);

                if (DBSinSurFileBases == null) {
                    continue;
                }
                List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);

                if (currentSinSurFileBaseVersions == null) {

                    continue;
                }
                for (DynamicObject currentSinSurFileBaseVersion : currentSinSurFileBaseVersions) {

                    DynamicObject sinSurStd = currentSinSurFileBaseVersion.getDynamicObject("sinsurstd");

                    if (sinSurStd == null) {

                        continue;
                    }
                    sinSurStdIds.add(sinSurStd.getLong("id"));
                }
            }
        }
        sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);

        // Welfare payer ids of every loaded file. They are mapped to their place of welfare, which
        // is needed for the person-version lookup.
        Set<Long> welfarePayerIds = sinSurFileMap.values().stream().map(welfareType -> welfareType.getLong("welfarepayer.id")).collect(Collectors.toSet());
        placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
    }

    /**
     * 处理数据，组装BO后实体
     */
    private void dealData() {

        // Counts the valid rows so that exactly that many base ids are reserved in one call. For
        // example, with 5 rows of which 2 failed, 3 ids are reserved. The index advances only when
        // dealChangeData is called, so rows that fail inside this loop leave unused ids at the end
        // of the array.
        int size = 0;
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            if (sinSurFileBaseImportRowEntity.isValidateResult()) {
                size++;
            }
        }
        long[] sinSurBaseIds = DB.genLongIds("hcsi_sinsurbase", size);

        int index = 0;
        for (int i = 0; i < sinSurFileBaseImportRowEntities.size(); i++) {

            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity = sinSurFileBaseImportRowEntities.get(i);
            if (!sinSurFileBaseImportRowEntity.isValidateResult()) {
                continue;
            }
            Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
            int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
            String sinSurFileNumber = dataRow.get(0);
            String bsedString = dataRow.get(4);
            Date bsed;
            try {
                // Both validation stages already parsed this date. This catch handles a failure
                // the same way they do.
                bsed = HRDateTimeUtils.parseDate(bsedString, "yyyy-MM-dd");
            } catch (ParseException e) {

                LOGGER.error("日期转换异常", e);
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：{2}格式不正确", "SinSurFileStdImportThread_18", "sit-hcsi-business", new Object[]{}),
                        sinSurFileNumber, ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business", new Object[]{}), bsedString));
                continue;
            }

            // Always found here, because validateData rejected rows whose insurance name was not
            // among the loaded types.
            DynamicObject welfareType = welfareTypeMap.get(dataRow.get(3));
            Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFileNumber);
            if (DBSinSurFileBases == null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：不存在险种基数设置", "SinSurFileStdImportThread_22", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }
            List<DynamicObject> currentSinSurFileBases = DBSinSurFileBases.get(Boolean.TRUE);
            if (currentSinSurFileBases == null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：不存在险种基数设置", "SinSurFileStdImportThread_22", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }
            // Picks the current base setting for this insurance type out of the file's TRUE-keyed
            // list.
            DynamicObject currentSinSurFileBase = SinSurFileStdImportServiceHelper.getSinSurBase(welfareType.getLong("id"), currentSinSurFileBases);
            if (currentSinSurFileBase == null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：不存在险种基数设置", "SinSurFileStdImportThread_22", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }

            // An effective date earlier than firstbsed gives a negative compareTo and is rejected.
            // A date equal to firstbsed passes.
            if (bsed.compareTo(currentSinSurFileBase.getDate("firstbsed")) < 0) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：" +
                        "填入的生效日期不能早于档案可参保该险种的最早生效日期{1}", "SinSurFileBaseImportThread_6", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, HRDateTimeUtils.format(currentSinSurFileBase.getDate("firstbsed"), "yyyy-MM-dd")));
                continue;
            }
            List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);

            // The version chosen for this date and insurance type supplies the end date and the
            // standard that dealChangeData reuses.
            DynamicObject currentSinSurFileBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(bsed, currentSinSurFileBaseVersions, welfareType.getLong("id"));
            if (currentSinSurFileBaseVersion == null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：数据不存在", "SinSurFileBaseImportThread_3", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }

            // The only place that consumes a reserved id, so ids stay paired with the rows that
            // actually reach dealChangeData.
            dealChangeData(sinSurFileBaseImportRowEntity, bsed, currentSinSurFileBaseVersion, sinSurBaseIds[index++]);
        }
    }

    /**
     * Records the error and clears the row's flag. Every later stage and the exception handlers
     * check that flag, so they skip the row and do not report it again.
     */
    private void setErrorMessage(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, int rowIndex, String sinSurFileNumber, String errorMessage) {
        errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber, errorMessage));
        sinSurFileBaseImportRowEntity.setValidateResult(false);
    }

    /**
     * 处理变更的数据
     */
    private void dealChangeData(SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity, Date bsed, DynamicObject currentSinSurFileBaseVersion, long sinSurBaseId) {

        Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
        int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
        String welfareTypeName = dataRow.get(3);

        String sinSurFileNumber = dataRow.get(0);
        // True only when cell 5 equals the localized yes text. mustInputValidate already limited
        // the cell to the yes or no text.
        boolean insured = HRStringUtils.equals(dataRow.get(5), ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[]{}));

        DynamicObject welfareType = welfareTypeMap.get(welfareTypeName);
        long welfareTypeId = welfareType.getLong("id");
        DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileNumber);
        // The new base keeps the matched version's end date. Only the start date, the insured
        // flag, the description and the base values come from the row.
        Date bsled = currentSinSurFileBaseVersion.getDate("bsled");

        // 校验同一人员的其他档案在同时间段内是否已参保该险种
        if (insured) {
            // Only insured rows are checked. This looks for another file of the same person that
            // is insured for this type between bsed and bsled, using the person bases loaded in
            // prepareBusinessData.
            DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed, sinSurFile, personIndexSinSurBases, welfareTypeId, bsled);
            if (insuredSinSurBase != null) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：同时间段内，{1}在人员社保档案：{2}中已参保，不可重复参保。",
                        "SinSurFileStdImportThread_10", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, welfareType.getString("name"), insuredSinSurBase.getString("number")));
                return;
            }
        }
        DynamicObject sinSurStd = currentSinSurFileBaseVersion.getDynamicObject("sinsurstd");

        // A version without a standard cannot be updated, so the row is rejected with the
        // insurance name in the message.
        if (sinSurStd == null) {

            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：在填入的生效时间点使用的参保标准中无{1}，不能进行更新险种基数操作。", "SinSurFileBaseImportThread_5", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, welfareType.getString("name")));

            return;
        }
        // Can be null when no version of the standard covers bsed. It is passed on unchanged to
        // the truncation helpers.
        DynamicObject sinSurStdVersion = querySinSurStdVersion(bsed, sinSurStd.getLong("id"));
        Long placeOfWelfareId = placeOfWelfareIds.get(sinSurFile.getLong("welfarepayer.id"));
        // Served from the shared per-employee, per-date cache when an entry is present.
        DynamicObject sinSurPersonVersion = querySinSurPersonVersion(bsed, sinSurFile.getLong("employee.id"), placeOfWelfareId);

        // Builds a changed copy of the matched version. The fields set below override the copied
        // values.
        DynamicObject sinSurBase = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurBaseServiceHelper, currentSinSurFileBaseVersion);

        sinSurBase.set("bsed", bsed);
        sinSurBase.set("bsled", bsled);
        sinSurBase.set("insured", insured);
        sinSurBase.set("description", dataRow.get(8));

        // 设置修改人和修改时间
        setUpdateBaseFiled(sinSurBase);

        Map<String, Object> attribute = new HashMap<>(16);

        // Header row 2 holds field identifiers. Every column after cell 8 becomes an attribute
        // keyed by its identifier and carrying the row's cell value, and the extension event
        // receives these attributes.
        for (Map.Entry<Integer, String> integerStringEntry : dataHead.get(2).entrySet()) {
            Integer key = integerStringEntry.getKey();
            if (key > 8) {
                attribute.put(dataHead.get(2).get(key), dataRow.get(key));
            }
        }
        SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent = new SinSurFileBaseAddAttributeEvent(sinSurBase, attribute);
        SinSurFileStdServiceHelper.addImportAttribute(sinSurFileBaseAddAttributeEvent);
        // A false status means the attribute handling rejected the row. Its message is reported
        // together with the file number.
        if (!sinSurFileBaseAddAttributeEvent.isStatus()) {
            setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}", "SinSurFileBaseImportThread_7", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, sinSurFileBaseAddAttributeEvent.getMessage()));
            return;
        }

        DynamicObjectCollection sinSurBaseEntries = sinSurBase.getDynamicObjectCollection("entryentity");

        // Appends one entry per base column. When the item is missing, the entry has no item or
        // value. When the attribute is disabled or the row is not insured, the entry has no value.
        for (int column = 1; column <= STEP; column++) {

            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            Long insuranceTypeId = COLUMN_INSURANCE_TYPE_ATTR_MAP.get(column);
            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            DynamicObject insuranceItem = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId);
            if (insuranceItem != null) {
                Long insuranceItemId = insuranceItem.getLong("id");
                sinSurBaseEntry.set("insuranceitem", insuranceItemId);


                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);

                // Base values are written only when this attribute is enabled for the insurance
                // type and the row is insured.
                if (insuranceTypeAttr.get(insuranceTypeId) && insured) {

                    String truncationCode = null;

                    // A truncation code is looked up only when the standard version has a rule for
                    // this item. With standard dimensions, the person version is needed to match
                    // the standard row, and an empty code rejects the row. Without dimensions, the
                    // code may be empty, and the raw cell is then stored.
                    if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {

                        if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {

                            if (sinSurPersonVersion == null) {
                                LOGGER.error("找不到社保人员信息版本");
                                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值" +
                                                " 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                        "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, welfareTypeName));
                                return;
                            }

                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                            if (HRStringUtils.isEmpty(truncationCode)) {
                                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值" +
                                                " 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。",
                                        "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, welfareTypeName));
                                return;
                            }
                        } else {

                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                        }
                    }

                    if (HRStringUtils.isNotEmpty(truncationCode)) {

                        // Applies the code to the base cell. The adjusted value's integer part is
                        // checked again, because an adjustment that carries would lengthen it. For
                        // example, 99999999999.6 passes validateData with 11 integer digits but
                        // has 12 if it becomes 100000000000.
                        BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(dataRow.get(3 + STEP + column)), truncationCode);
                        String[] split = bigDecimalValue.toString().split("\\.");
                        // Counts the characters before the decimal point, including a leading
                        // minus sign.
                        if (split[0].length() > 11) {
                            String insuranceTypeName;
                            if (insuranceTypeId == 1010L) {
                                insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdImportThread_23", "sit-hcsi-business", new Object[]{});
                            } else {
                                insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdImportThread_24", "sit-hcsi-business", new Object[]{});
                            }
                            // This error goes straight into errDataList and the method returns, so
                            // this row's base is not added to the save list.
                            errDataList.add(
                                    importService.assembleErrMap(rowIndex, false, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurFileStdImportThread_9", "sit-hcsi-business", new Object[]{}), welfareType.getString("name"), insuranceTypeName)));
                            return;
                        }

                        sinSurBaseEntry.set("numvalue", bigDecimalValue);
                    } else {
                        // With no truncation code, the cell text is stored unchanged.
                        sinSurBaseEntry.set("numvalue", dataRow.get(3 + STEP + column));
                    }
                }
            }
            sinSurBaseEntries.add(sinSurBaseEntry);
        }

        // Reserves one id for each base column, matching the STEP entries appended above.
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", STEP);

        for (int i = 0; i < sinSurBaseEntries.size(); i++) {

            sinSurBaseEntries.get(i).set("entryboid", sinSurBaseEntIds[i]);
        }

        // Uses the id reserved in dealData. importRowMap links this id back to the row so that
        // save errors can be reported against it.
        sinSurBase.set("id", sinSurBaseId);

        hisChangeSinSurBases.add(sinSurBase);

        importRowMap.put(sinSurBaseId, sinSurFileBaseImportRowEntity);
    }

    /**
     * Returns the first version of the standard whose range contains bsed, with both bounds
     * inclusive. A version ending on the same day as bsed therefore matches. Returns null when the
     * standard id is unknown or no version covers the date.
     */
    private DynamicObject querySinSurStdVersion(Date bsed, Long sinSurStdId) {

        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStdId);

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
     * Cached per employee and then per effective date. A null lookup result is stored but reads
     * back as a miss, so the query runs again the next time.
     */
    private DynamicObject querySinSurPersonVersion(Date bsed, Long employeeId, Long placeOfWelfareId) {

        Map<Date, DynamicObject> sinSurPersonBsedVersions = sinSurPersonBsedVersionMap.get(employeeId);

        if(sinSurPersonBsedVersions==null){
            sinSurPersonBsedVersions = new HashMap<>(16);
        }
        DynamicObject sinSurPersonVersion = sinSurPersonBsedVersions.get(bsed);

        if (sinSurPersonVersion == null) {
            sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(bsed, employeeId, placeOfWelfareId);
            sinSurPersonBsedVersions.put(bsed, sinSurPersonVersion);
        }
        // Stores the inner map again so that a map created just above becomes part of the shared
        // cache.
        sinSurPersonBsedVersionMap.put(employeeId, sinSurPersonBsedVersions);
        return sinSurPersonVersion;
    }

    private void setUpdateBaseFiled(DynamicObject dynamicObject) {

        // Stamps the current request user and the current time.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * Checks each row in turn. Only the first failing check of a row is recorded. Returns the
     * number of rows that passed, and only those rows add their file number and insurance name to
     * the query sets.
     */
    private int mustInputValidate() {

        int successCount = 0;
        // The label lets the extension-column loop below abandon the rest of the current row.
        rowLoop:
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();

            Map<Integer, String> dataRow = sinSurFileBaseImportRowEntity.getDataRow();
            String sinSurFileNumber = dataRow.get(0);
            if (HRStringUtils.isEmpty(sinSurFileNumber)) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, ResManager.loadKDString("档案编号为空", "SinSurFileStdImportThread_2", "sit-hcsi-business", new Object[]{}));
                continue;
            }

            String welfareTypeNname = dataRow.get(3);
            if (HRStringUtils.isEmpty(welfareTypeNname)) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}为空", "SinSurFileStdImportThread_0", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, ResManager.loadKDString("险种名称", "SinSurFileBaseImportThread_0", "sit-hcsi-business", new Object[]{})));
                continue;
            }

            // 必录性校验
            String bsedString = dataRow.get(4);
            if (HRStringUtils.isEmpty(bsedString)) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}为空", "SinSurFileStdImportThread_0", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business", new Object[]{})));
                continue;
            }
            Date bsed;
            try {
                bsed = HRDateTimeUtils.parseDate(bsedString, "yyyy-MM-dd");
            } catch (ParseException e) {

                LOGGER.error("日期转换异常", e);
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：{2}格式不正确", "SinSurFileStdImportThread_18", "sit-hcsi-business", new Object[]{}),
                        sinSurFileNumber, ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business", new Object[]{}), bsedString));
                continue;
            }

            // Dates after the bound returned by generateBsledDate are rejected.
            if (bsed.after(SinSurFileStdServiceHelper.generateBsledDate())) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：生效日期超出限制", "SinSurFileStdImportThread_16", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }

            String insured = dataRow.get(5);
            if (HRStringUtils.isEmpty(insured)) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：未填写“{1}”", "SinSurFileStdImportThread_14", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, ResManager.loadKDString("是否参保", "SinSurFileBaseImportThread_2", "sit-hcsi-business", new Object[]{})));
                continue;
            }

            // Accepts only the localized yes or no text. The message names the column by its
            // header in row 3, position 5.
            if (!(HRStringUtils.equals(insured, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[]{})) ||
                    HRStringUtils.equals(insured, ResManager.loadKDString("否", "SinsurBaseImportService_16", "sit-hcsi-business", new Object[]{})))) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}不符合数据规则", "SinSurFileStdImportThread_17", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, dataHead.get(3).get(5)));
                continue;
            }

            String description = dataRow.get(8);
            // Length is measured after trimming. Empty or missing remarks pass.
            if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：备注字段超出长度限制", "SinSurFileStdImportThread_15", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                continue;
            }

            for (Map.Entry<Integer, String> data : dataHead.get(3).entrySet()) {
                Integer index = data.getKey();
                String columnName = data.getValue();

                // Extension columns whose header name contains "*" are mandatory.
                if (index > 8 && columnName.contains("*")) {

                    if (HRStringUtils.isEmpty(dataRow.get(index))) {
                        setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：未填写“{1}”", "SinSurFileStdImportThread_14", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, columnName));
                        continue rowLoop;
                    }
                }
            }

            sinSurFileNumbers.add(sinSurFileNumber);
            welfareTypeNnames.add(welfareTypeNname);

            successCount++;
        }
        return successCount;
    }

    /**
     * Revisits only the rows that passed mustInputValidate. It checks that the file was loaded,
     * the insurance type exists, the file and type pair is the first of its kind, the date is not
     * before employment start, and the insured base values are valid. Returns the number of rows
     * that pass.
     */
    private int validateData() {

        int successCount = 0;
        Set<String> repeatData = new HashSet<>(16);
        for (SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity : sinSurFileBaseImportRowEntities) {
            if (sinSurFileBaseImportRowEntity.isValidateResult()) {
                int rowIndex = sinSurFileBaseImportRowEntity.getRowIndex();
                Map<Integer, String> dataRows = sinSurFileBaseImportRowEntity.getDataRow();

                // 档案存在性校验
                String sinSurFileNumber = dataRows.get(0);
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileNumber);
                if (sinSurFile == null) {

                    setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}引入失败，可能的原因是：" +
                            "1.无档案的数据权限；2.档案不存在或档案非已审核状态", "SinSurFileBaseImportThread_4", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                    continue;
                }
                String welfareTypeName = dataRows.get(3);
                DynamicObject welfareType = welfareTypeMap.get(welfareTypeName);
                if (welfareType == null) {

                    setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：" +
                            "险种不存在或险种不为已审核且可用的状态。", "SinSurFileBaseImportThread_1", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                    continue;
                }

                // The key is the file number followed by the insurance name. The first row with a
                // given pair is kept, and each later one is rejected.
                if (!repeatData.add(sinSurFileNumber + welfareTypeName)) {

                    setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：" +
                            "同批次下档案编号+险种重复，仅处理第一条数据。", "SinSurFileBaseImportThread_8", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                    continue;
                }

                String bsedString = dataRows.get(4);
                Date bsed;
                try {
                    bsed = HRDateTimeUtils.parseDate(bsedString, "yyyy-MM-dd");
                } catch (ParseException e) {

                    LOGGER.error("日期转换异常", e);
                    setErrorMessage(sinSurFileBaseImportRowEntity, rowIndex, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}：{2}格式不正确", "SinSurFileStdImportThread_18", "sit-hcsi-business", new Object[]{}),
                            sinSurFileNumber, ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business", new Object[]{}), bsedString));
                    continue;
                }

                // 生效日期不能早于档案对应人员的用工开始日期
                Date employeeDate = employeeDateMap.get(sinSurFileNumber);
                if (employeeDate == null) {

                    setErrorMessage(sinSurFileBaseImportRowEntity, sinSurFileBaseImportRowEntity.getRowIndex(), sinSurFileNumber, MessageFormat.format(ResManager
                            .loadKDString("档案编号{0}：未查询到人员信息", "SinSurFileStdImportThread_5", "sit-hcsi-business", new Object[]{}), sinSurFileNumber));
                    continue;
                }

                // A date on the employment start day itself passes. Only earlier dates are
                // rejected.
                if (bsed.before(employeeDate)) {

                    setErrorMessage(sinSurFileBaseImportRowEntity, sinSurFileBaseImportRowEntity.getRowIndex(), sinSurFileNumber,
                            MessageFormat.format(ResManager.loadKDString("档案编号{0}：填入的生效日期不能早于档案人员用工开始日期{1}",
                                    "SinSurFileStdImportThread_6","sit-hcsi-business", new Object[]{}), sinSurFileNumber,
                                    HRDateTimeUtils.format(employeeDate, "yyyy-MM-dd")));
                    continue;
                }
                // For insured rows, each enabled base column must be present, numeric and have at
                // most 11 integer digits. The first failing column stops the loop. For example,
                // "123456789012.5" splits to "123456789012", which has 12 digits and is rejected,
                // while "12345678901.99" passes.
                Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareType.getLong("id"));
                String insured = dataRows.get(5);
                boolean flag = true;
                if (HRStringUtils.equals(insured, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[]{}))) {

                    for (int column = 1; column <= STEP; column++) {
                        if (insuranceTypeAttr.get(COLUMN_INSURANCE_TYPE_ATTR_MAP.get(column))) {

                            String baseValue = dataRows.get(3 + STEP + column);
                            if (HRStringUtils.isEmpty(baseValue)) {
                                // These errors are added directly, and the flag then clears the
                                // row's validateResult below.
                                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：未填写“{1}”", "SinSurFileStdImportThread_14", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, dataHead.get(3).get(3 + STEP + column))));
                                flag = false;
                                break;
                            }
                            try {
                                new BigDecimal(baseValue);
                            } catch (NumberFormatException numberFormatException) {
                                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}必须为数值类型",
                                        "SinSurFileStdImportThread_13", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, dataHead.get(3).get(3 + STEP + column))));
                                flag = false;
                                break;
                            }
                            String[] split = baseValue.split("\\.");
                            if (split[0].length() > 11) {
                                errDataList.add(importService.assembleErrMap(rowIndex, false, sinSurFileNumber, MessageFormat.format(ResManager.loadKDString("档案编号{0}：{1}整数位不能超过11位", "SinSurFileStdImportThread_19", "sit-hcsi-business", new Object[]{}), sinSurFileNumber, dataHead.get(3).get(3 + STEP + column))));
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (!flag) {
                    sinSurFileBaseImportRowEntity.setValidateResult(false);
                    continue;
                }

                sinSurFileBaseImportRowEntity.setSinSurFile(sinSurFile);

                // Person ids of the passing rows drive the person-base query in
                // prepareBusinessData.
                personIndexIds.add(sinSurFile.getLong("personindexid"));

                successCount++;
            }
        }
        return successCount;
    }

    public Map<Long, Map<Date, DynamicObject>> getSinSurPersonBsedVersionMap() {
        return sinSurPersonBsedVersionMap;
    }

    /**
     * Must be set before call(). querySinSurPersonVersion both reads this map and adds entries to
     * it.
     */
    public void setSinSurPersonBsedVersionMap(Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap) {
        this.sinSurPersonBsedVersionMap = sinSurPersonBsedVersionMap;
    }

    public List<SinSurFileBaseImportRowEntity> getSinSurFileBaseImportRowEntities() {
        return sinSurFileBaseImportRowEntities;
    }

    public void setSinSurFileBaseImportRowEntities(List<SinSurFileBaseImportRowEntity> sinSurFileBaseImportRowEntities) {
        this.sinSurFileBaseImportRowEntities = sinSurFileBaseImportRowEntities;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    /**
     * Read by position: index 2 must hold field identifiers and index 3 column names.
     */
    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }
}
