/*
 * Runs the parent checks for continuing a period's recalculation, then narrows the shared table of
 * tasks by period and company. The constructor sets the calculation type and the operation key.
 * checkDataForBase calls the parent check, then the running-task filter, then addMutexLock for
 * each task, so the table must already be filled when it runs.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description 续接该期重算任务业务类
 */
public class UpdateCalServiceImpl extends AbsCalService {

    public UpdateCalServiceImpl(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "3";
        // opKey is passed to each addMutexLock call below.
        this.opKey = "donothing_updatecal";
    }

    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap,
            Map<Long, DynamicObject> insuredCompanyIdAndInfoMap){

        super.checkDataForBase(periodIdAndInfoMap,insuredCompanyIdAndInfoMap);

        // 存在运行中的人员计算任务时，不允许续接重算
        SocialInsuranceCalFilterHelper.filterCallingTask(periodIdAndCompanyIdTaskDyTable, apiResult);
        Set<Long> noSplitPeriodSet = new HashSet<>(16);
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        boolean hasInvalid;
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            // Reset for each cell; it turns true once any addMutexLock call for the cell returns
            // false.
            hasInvalid=false;
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskCell.getValue();
            // Cells with a null or empty task list are skipped, so they stay in the table.
            if (CollectionUtils.isEmpty(taskList)) {
                continue;
            }
            // There is no break, so a lock is tried for each task in the cell even after one call
            // returns false.
            for (DynamicObject task : taskList) {
                long taskId = task.getLong("id");

                // 尝试占用任务锁
                boolean isInvalid = SocialInsuranceCalFilterHelper
                        .addMutexLock(periodIdAndCompanyIdTaskCell.getRowKey(), periodIdAndCompanyIdTaskCell
                                .getColumnKey(), taskId, opKey, apiResult);
                if (!isInvalid) {
                    hasInvalid=true;
                }
            }
            if(!hasInvalid) {
                // A cell is removed only when every lock call returned true. For example, results
                // true, true drop the cell, while true, false keep it. Removing through the
                // cell-set iterator avoids changing the table by another path while it is being
                // walked.
                iterator.remove();
            }
        }
        // No step adds to this set, so it is returned empty.
        return noSplitPeriodSet;
    }




}
