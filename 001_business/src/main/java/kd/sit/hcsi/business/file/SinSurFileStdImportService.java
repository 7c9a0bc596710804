/*
 * Runs a social insurance base import over rows already read from a sheet, in one of two modes
 * chosen by importType. doImport wraps each row with its sheet row number; type "2" then runs file
 * base import tasks, while type "1" first loads welfare type ids, insurance items, the welfare
 * payer's files and insurance type attribute settings, then runs standard import tasks. Rows are
 * split into batches of 5000, each batch runs as one task on a shared two-thread pool, and all
 * tasks of a run share one concurrent person version cache. Error maps returned by every task are
 * appended to errDataList, so callers must set dataRows, importType and a non-null errDataList,
 * plus sinSurStd and welfarePayer for type "1", before doImport.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.thread.SinSurFileBaseImportRowEntity;
import kd.sit.hcsi.business.file.thread.SinSurFileBaseImportThread;
import kd.sit.hcsi.business.file.thread.SinSurFileStdImportThread;

public class SinSurFileStdImportService {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdImportService.class);
    /**
     * Static, so every instance shares these two threads and at most two batches run at once
     * across all imports.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("sinSurFileBaseImportThread", 2);
    /**
     * Batch size for splitting rows into tasks; also used for the starting list capacity in
     * dealDataRows.
     */
    private static final int DEFAULT_COUNT = 5000;


    private String importType;
    /**
     * 待导入的行数据
     */
    private List<Map<Integer, String>> dataRows;
    /**
     * 待导入的实体
     */
    private List<SinSurFileBaseImportRowEntity> sinSurFileBaseImportRowEntities;
    /**
     * 表头数据
     */
    private List<Map<Integer, String>> dataHead;
    /**
     * 错误数据
     */
    private List<Map<String, String>> errDataList;
    /**
     * 福利缴费主体
     */
    private DynamicObject welfarePayer;
    /**
     * 所属社保标准
     */
    private DynamicObject sinSurStd;

    private DynamicObject coanddimRef;
    /**
     * allSinSurFileMap
     */
    private Map<String, DynamicObject> allSinSurFiles;
    /**
     * columnWelfareTypeIdMap
     */
    private Map<Integer, DynamicObject> columnWelfareTypeIdMap;

    private Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap;

    private Map<Long, Map<Long, DynamicObject>> insuranceItemMap;

    private List<Long> welfareTypeIds;

    public void doImport() {

        long startTime = System.currentTimeMillis();
        // 处理数据行数据
        dealDataRows();

        // With no rows nothing runs, nothing is logged and errDataList is left unchanged.
        if (sinSurFileBaseImportRowEntities.size() == 0) {
            return;
        }

        // Any importType other than "1" or "2" builds the row entities but runs no import.
        if (HRStringUtils.equals(importType, "2")) {

            doSinSurFileBaseImport();

        } else if (HRStringUtils.equals(importType, "1")) {

            // 引入前置构造数据
            this.init();
            // 社保基数数据
            doSinSurFileStdImport();
        }

        long endTime = System.currentTimeMillis();
        LOGGER.info("社保基数引入总耗时：{}", endTime - startTime);
    }

    /**
     * 引入社保基数
     */
    private void doSinSurFileStdImport() {

        // 如果数据行数大于5000，则分割
        List<List<SinSurFileBaseImportRowEntity>> partitions = Lists.partition(sinSurFileBaseImportRowEntities, DEFAULT_COUNT);
        // Futures are added in the same order as partitions, which dealErrDataList relies on to
        // match a failed future to its batch.
        List<Future<List<Map<String, String>>>> futureList = new ArrayList<>(partitions.size());
        // 每个分片计数一次
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        // 一个全局人员版本缓存
        Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap = new ConcurrentHashMap<>(16);
        partitions.forEach(partition -> {

            SinSurFileStdImportThread sinSurFileStdImportThread = new SinSurFileStdImportThread();
            // Unlike the file base mode, these tasks also get the standard, payer, files, column
            // map, insurance items and attribute settings.
            sinSurFileStdImportThread.setCoanddimRef(coanddimRef);
            sinSurFileStdImportThread.setCountDownLatch(countDownLatch);
            sinSurFileStdImportThread.setSinSurFileBaseImportRowEntities(partition);
            sinSurFileStdImportThread.setSinSurPersonBsedVersionMap(sinSurPersonBsedVersionMap);
            sinSurFileStdImportThread.setAllSinSurFiles(allSinSurFiles);
            sinSurFileStdImportThread.setColumnWelfareTypeIdMap(columnWelfareTypeIdMap);
            sinSurFileStdImportThread.setDataHead(dataHead);
            sinSurFileStdImportThread.setInsuranceItemMap(insuranceItemMap);
            sinSurFileStdImportThread.setSinSurStd(sinSurStd);
            sinSurFileStdImportThread.setWelfarePayer(welfarePayer);
            sinSurFileStdImportThread.setWelfareTypeInsuranceTypeAttrMap(welfareTypeInsuranceTypeAttrMap);

            futureList.add(THREAD_POOL.submit(sinSurFileStdImportThread));
        });

        try {
            // Waits at most 30 minutes; on timeout no results are collected, so no batch adds
            // errors, and an interruption is only logged.
            boolean await = countDownLatch.await(30L, TimeUnit.MINUTES);
            if (await) {
                // 统计单个线程的处理结果
                dealErrDataList(futureList, partitions);
            }
        } catch (InterruptedException e) {
            LOGGER.error("引入社保基数设置线程等待超时", e);
        }
    }

    /**
     * 引入社保档案基数
     */
    private void doSinSurFileBaseImport() {
        // 如果数据行数大于5000，则分割
        List<List<SinSurFileBaseImportRowEntity>> partitions = Lists.partition(sinSurFileBaseImportRowEntities, DEFAULT_COUNT);
        List<Future<List<Map<String, String>>>> futureList = new ArrayList<>(partitions.size());
        // 每个分片计数一次
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        // 一个全局人员版本缓存
        Map<Long, Map<Date, DynamicObject>> sinSurPersonBsedVersionMap = new ConcurrentHashMap<>(16);
        partitions.forEach(partition -> {
            // These tasks get only the latch, their rows, the header and the shared cache; init is
            // not run for this mode.
            SinSurFileBaseImportThread sinSurFileBaseImportThread = new SinSurFileBaseImportThread();
            sinSurFileBaseImportThread.setCountDownLatch(countDownLatch);
            sinSurFileBaseImportThread.setSinSurFileBaseImportRowEntities(partition);
            sinSurFileBaseImportThread.setDataHead(dataHead);
            sinSurFileBaseImportThread.setSinSurPersonBsedVersionMap(sinSurPersonBsedVersionMap);
            futureList.add(THREAD_POOL.submit(sinSurFileBaseImportThread));
        });
        try {
            boolean await = countDownLatch.await(30L, TimeUnit.MINUTES);
            if (await) {
                // 统计单个线程的处理结果
                dealErrDataList(futureList, partitions);
            }
        } catch (InterruptedException e) {
            LOGGER.error("引入社保基数设置线程等待超时", e);
        }
    }

    private void dealErrDataList(List<Future<List<Map<String, String>>>> futureList,
                                 List<List<SinSurFileBaseImportRowEntity>> partitions) {
        // Results are added in partition order. A task that threw reports each row of its
        // partition with the exception message.
        futureList.forEach(e -> {
            try {
                // get blocks until the task finishes and appends that batch's error maps in order.
                errDataList.addAll(e.get());
            } catch (Exception exception) {
                LOGGER.error("import sinSurFileBase Error:", exception);
                SinsurBaseImportService importService = new SinsurBaseImportService();
                // indexOf gives the future's position, which equals its batch index; for example,
                // a failure in the second future reports every row in list positions 5000 to 9999,
                // each with the exception message.
                for (SinSurFileBaseImportRowEntity rowEntity : partitions.get(futureList.indexOf(e))) {
                    errDataList.add(importService.assembleErrMap(rowEntity.getRowIndex(), false,
                            rowEntity.getDataRow().get(0), exception.getMessage()));
                }
            }
        });
    }

    private void init() {

        // Only used to log how long the lookups take.
        long startTime = System.currentTimeMillis();

        // 初始化福利类型id
        initWelfareTypeIds();
        // 初始化缴费项目
        initInsuranceItemMap();
        // 初始化所有福利档案
        initSinSurFiles();
        // 初始化社保属性列对应福利类型的属性值
        initWelfareTypeInsuranceTypeAttrMap();

        long endTime = System.currentTimeMillis();
        LOGGER.info("社保基数引入前置构造数据总耗时：{}", endTime - startTime);
    }

    private void dealDataRows() {

        // This value only sets the starting capacity and the list grows as rows are added; for
        // example, 12000 rows start at capacity 2000.
        sinSurFileBaseImportRowEntities = new ArrayList<>(dataRows.size() % DEFAULT_COUNT);
        int index = 0;
        // Row numbering starts at 5 for type "2" and 7 for type "1", so a type "1" import numbers
        // its rows 7, 8, 9 and so on; any other type starts at 0.
        if (HRStringUtils.equals(importType, "2")) {
            index = 5;
        } else if (HRStringUtils.equals(importType, "1")) {
            index = 7;
        }
        // Rows keep their input order, and each number is one more than the previous row's.
        for (Map<Integer, String> dataRow : dataRows) {
            SinSurFileBaseImportRowEntity sinSurFileBaseImportRowEntity = new SinSurFileBaseImportRowEntity(index, dataRow);
            sinSurFileBaseImportRowEntities.add(sinSurFileBaseImportRowEntity);
            index++;
        }
    }

    private void initInsuranceItemMap() {
        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
    }

    private void initWelfareTypeIds() {
        welfareTypeIds = new ArrayList<>(10);
        // Each entry of the standard's stdentryentity adds one id read from insurtype.id;
        // duplicates are kept.
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        for (DynamicObject dynamicObject : stdentryentity) {
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }
    }

    private void initSinSurFiles() {

        allSinSurFiles = SinSurFileStdImportServiceHelper.queryAllSinSurFile(welfarePayer.getLong("id"), null);
    }

    private void initWelfareTypeInsuranceTypeAttrMap() {

        // Queries the settings for the collected welfare type ids and for every value in the
        // helper's field-to-attribute map.
        welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
    }

    public List<Map<String, String>> getErrDataList() {
        return errDataList;
    }

    public void setErrDataList(List<Map<String, String>> errDataList) {
        this.errDataList = errDataList;
    }

    public List<Map<Integer, String>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, String>> dataRows) {
        this.dataRows = dataRows;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    public DynamicObject getWelfarePayer() {
        return welfarePayer;
    }

    public void setWelfarePayer(DynamicObject welfarePayer) {
        this.welfarePayer = welfarePayer;
    }

    public DynamicObject getSinSurStd() {
        return sinSurStd;
    }

    public void setSinSurStd(DynamicObject sinSurStd) {
        this.sinSurStd = sinSurStd;
    }

    public Map<Integer, DynamicObject> getColumnWelfareTypeIdMap() {
        return columnWelfareTypeIdMap;
    }

    public void setColumnWelfareTypeIdMap(Map<Integer, DynamicObject> columnWelfareTypeIdMap) {
        this.columnWelfareTypeIdMap = columnWelfareTypeIdMap;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public DynamicObject getCoanddimRef() {
        return coanddimRef;
    }

    public void setCoanddimRef(DynamicObject coanddimRef) {
        this.coanddimRef = coanddimRef;
    }
}
