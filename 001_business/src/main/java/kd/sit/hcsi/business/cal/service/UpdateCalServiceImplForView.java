/*
 * Continues a recalculation for a given set of task ids rather than for period and company
 * selections, and rebuilds the inherited task and file tables from those tasks. The constructor
 * gives the parent empty period and company sets and keeps the task ids. checkDataForBase loads
 * the tasks and reads the task-to-file map from extendParams. It then loads the files named in
 * that map, groups tasks and files by period and company, and finally applies the running-task
 * filter. It does not call the parent check and makes no addMutexLock calls.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 续接该期重算的子类
 * <p>
 * 重写checkDataForBase
 *
 */

public class UpdateCalServiceImplForView extends UpdateCalServiceImpl {

    private static final Log log = LogFactory.getLog(UpdateCalServiceImplForView.class);
    private Set<Long> taskIds;

    public UpdateCalServiceImplForView(String pageId, Set<Long> taskIds, Map<String, Object> extendParams) {
        super(pageId, new HashSet<Long>(0), new HashSet<Long>(0), extendParams);
        this.calType = "4";
        this.taskIds = taskIds;
    }

    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap,
            Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        // One helper is reused, and it is switched to the file entity afterwards, so this task
        // load must stay ahead of setEntityName.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(filter.toArray());

        // extendParams must hold calTaskToFileMap, keyed by task id with that task's file ids; if
        // the map is absent, the values() call fails.
        Map<Long, Set<Long>> calTaskToFileMap = (Map<Long, Set<Long>>) extendParams.get("calTaskToFileMap");
        // The file ids of all tasks are merged so that the files come from a single query instead
        // of one query per task.
        Set<Long> allFileIdSet = new HashSet<>(16);
        for (Set<Long> idSet : calTaskToFileMap.values()) {
            if (CollectionUtils.isNotEmpty(idSet)) {
                allFileIdSet.addAll(idSet);
            }
        }

        helper.setEntityName("hcsi_sinsurfile");
        DynamicObjectCollection files = helper
                .queryOriginalCollection("id,boid,welfarepayertheory.id,welfarepayer.id,welfarepayertheory.name,welfarepayer.name",
                        new QFilter[] {new QFilter("id", "in", allFileIdSet)});
        // Collectors.toMap throws IllegalStateException if two returned rows share an id.
        Map<Long, DynamicObject> fileMap = files.stream()
                .collect(Collectors.toMap(file -> file.getLong("id"), file -> file));

        for (DynamicObject taskDy : taskDys) { // 重算任务
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            // Tasks are grouped with the period id as the row and the company id as the column;
            // the list for a pair is created the first time the pair is seen.
            List<DynamicObject> taskList =
                    periodIdAndCompanyIdTaskDyTable.get(periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdAndCompanyIdTaskDyTable.put(periodDy.getLong("id"), insuredCompanyDy.getLong("id"), taskList);
            }
            taskList.add(taskDy);
            // The caller's info maps gain entries under the same ids as the table, and a later
            // task with the same id overwrites the earlier object.
            periodIdAndInfoMap.put(periodDy.getLong("id"), taskDy.getDynamicObject("sinsurperiod"));
            insuredCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), taskDy.getDynamicObject("welfarepayer"));

            // Every loaded task needs an entry in the map; a task id missing from it leaves
            // fileIdSet null, and the size call then throws.
            Set<Long> fileIdSet = calTaskToFileMap.get(taskDy.getLong("id"));
            List<DynamicObject> fileList = new ArrayList<>(fileIdSet.size());
            for (Long fileId : fileIdSet) {
                // File ids that the query did not return are left out of the list.
                DynamicObject file = fileMap.get(fileId);
                if (file != null) {
                    fileList.add(file);
                }
            }
            // Tasks sharing a period and company pair add their files to the same list for that
            // pair.
            List<DynamicObject> hisFileList = periodIdAndCompanyIdToHisFileMap
                    .get(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"));
            if (hisFileList != null) {
                fileList.addAll(hisFileList);
            }
            // Example: task A and then task B, both for period P and company C, with files {10,
            // 11} and {12}. After A the pair holds [10, 11]; after B it holds [12, 10, 11],
            // because the new files come first and the earlier list is added after them.
            periodIdAndCompanyIdToHisFileMap
                    .put(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"), fileList);
        }
        // 存在运行中的人员计算任务时，不允许续接重算
        return SocialInsuranceCalFilterHelper.filterCallingTask(periodIdAndCompanyIdTaskDyTable, apiResult);
    }

    /**
     * A null message list skips the parent call, so no check error is shown.
     */
    @Override
    public void showCheckError(List<String> extMsgs) {
        if (extMsgs != null) {
            super.showCheckError(extMsgs);
        }
    }
}
