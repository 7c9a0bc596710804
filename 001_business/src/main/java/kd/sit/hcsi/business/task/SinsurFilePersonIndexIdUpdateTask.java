/*
 * Fills the fpersonindexid column of t_hcsi_sinsurfile rows where it is zero or null, taking the
 * value from the matching hrpi_person record. execute calls the batch method repeatedly. Each call
 * reads up to 5000 rows from a result set kept in a field across calls, groups file ids by person
 * id, loads those persons in one query and writes all updates in one JDBC batch. A file whose
 * person is not found gets -1. When the rows run out, or on any exception (which is only logged),
 * the task disables its own job and schedule.
 */
package kd.sit.hcsi.business.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * @Description 补充档案表的hrpi_person_indexid
 */
public class SinsurFilePersonIndexIdUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SinsurFilePersonIndexIdUpdateTask.class);
    private static final int batchSize = 5000;
    private static final String tableName = "t_hcsi_sinsurfile";
    private static final String sql = "select fid, fpersonid from t_hcsi_sinsurfile where fpersonindexid = 0 or fpersonindexid is null";
    /**
     * Open result set shared between calls so that each batch continues where the previous one
     * stopped; it is created lazily on the first call.
     */
    private DataSet rows = null;
    /**
     * Count of full 5000-row batches read since rows was last opened; at 1000, which is 5,000,000
     * rows, the query is reopened.
     */
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        try {
            boolean flag = true;
            // Each call returns true after handling a batch and false once no rows remain, which
            // ends the loop.
            while (flag) {
                flag = updateSinsurFilePersonIndexId();
            }
        } catch (Exception e) {
            LOG.error("SinsurFilePersonIndexIdUpdateTask execute error:", e);
        } finally {
            // In finally, so the job and schedule are disabled even when a batch throws.
            disableTask();
        }

        LOG.info("SinsurFilePersonIndexIdUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
    }

    private boolean updateSinsurFilePersonIndexId() {
        LOG.info("start to deal sinsurfile ：" + tableName);
        long startTimeMillis = System.currentTimeMillis();
        if (rows == null) {
            rows = DB.queryDataSet("querySinsurFileSQl", SITConstants.SIT_ROUTE, sql);
        }
        // 每完成1000批次查询后,dataset 进行重置,防止超时!
        if (queryBatch >= 1000) {
            rows.close();
            rows = DB.queryDataSet("querySinsurFileSQl", SITConstants.SIT_ROUTE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }
        if (!rows.hasNext()) {
            return false;
        }
        Set<Long> personSet = new HashSet<>(10);
        Map<Long, List<Long>> personToSinsurFileMap = Maps.newHashMapWithExpectedSize(batchSize);
        int count = 0;
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong("fid");
            Long personId = row.getLong("fpersonid");
            personSet.add(personId);

            // Several insurance files can belong to one person, so each person id maps to the list
            // of all its file ids in this batch.
            List<Long> sinsurFileId = personToSinsurFileMap.getOrDefault(personId, new ArrayList<>());
            sinsurFileId.add(id);
            personToSinsurFileMap.put(personId, sinsurFileId);

            // The row is added before the check, so a full batch holds exactly 5000 rows; a
            // shorter last batch ends because the set is exhausted and does not raise queryBatch.
            if (++count >= batchSize) {
                queryBatch++;
                break;
            }
        }
        long endTimeMillis = System.currentTimeMillis();
        LOG.info(" execute query sinsurfile used : " + (endTimeMillis - startTimeMillis));
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        String selectProperties = "id,personindexid";
        DynamicObject[] personColl = personHelper.queryOriginalArray(selectProperties,
                new QFilter[]{new QFilter("id", QCP.in, personSet)});
        Map<Long, DynamicObject> personIdToObjMap = new HashMap<>(16);
        for (DynamicObject person : personColl) {
            personIdToObjMap.put(person.getLong("id"), person);
        }

        long queryPersonEndTime = System.currentTimeMillis();
        LOG.info(" execute query sinsurfile used : " + (queryPersonEndTime - endTimeMillis));

        updateSinsurFilePersonIndexId(personToSinsurFileMap, personIdToObjMap);

        LOG.info(" execute update sinsurfile used : " + (System.currentTimeMillis() - queryPersonEndTime));
        return true;
    }

    private void updateSinsurFilePersonIndexId(Map<Long, List<Long>> personToSinsurFileMap,
                                               Map<Long, DynamicObject> personIdToObjMap) {
        String updateSql = "update t_hcsi_sinsurfile set fpersonindexid = ? where fid = ?";
        List<Object[]> updateList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : personToSinsurFileMap.entrySet()) {
            LOG.info("salaryFileIdToObjMap size：" + personIdToObjMap.size());
            Long personID = entry.getKey();
            List<Long> sinSurFileIDs = entry.getValue();
            DynamicObject person = personIdToObjMap.get(personID);
            if (person == null) {
                LOG.error("person id {} not query", personID);
                for (Long sinsurFileId : sinSurFileIDs) {
                    // -1 marks the file as handled without a person; since -1 is neither zero nor
                    // null, the file is not selected again.
                    Object[] obj = {-1L, sinsurFileId};
                    updateList.add(obj);
                }
                continue;
            }
            for (Long sinsurFileId : sinSurFileIDs) {
                Object[] obj = {person.getLong("personindexid"), sinsurFileId};
                updateList.add(obj);
            }
        }
        // One batch statement per call, with one parameter pair per file id, so a full batch of
        // 5000 rows sends 5000 updates.
        DB.executeBatch(SITConstants.SIT_ROUTE, updateSql, updateList);
    }

    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
