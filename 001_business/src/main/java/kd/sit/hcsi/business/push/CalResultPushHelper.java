/*
 * Pushes social insurance calculation results to a message queue, or recalls them, and tracks each
 * run in a push log. checkPushedCalPersonDys screens the candidate calculation-person rows.
 * generatePushRecordAndUpdatePersons then creates the log, marks the rows as pushing or recalling,
 * caches the related task ids and publishes the row ids in batches on a background pool. updateLog
 * records each batch's outcome under a per-log distributed lock. Once success plus fail reaches
 * total, it recomputes the task push status and releases the task mutexes. rePushFailedLog resends
 * logs that have stalled, and after five resends it marks their pending rows as failed.
 */
package kd.sit.hcsi.business.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * @Description 计算结果推送任务
 */
public class CalResultPushHelper {

    private static final Log log = LogFactory.getLog(CalResultPushHelper.class);


    /***
     * @Description : 获取计算结果信息
     */
    public static List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        // The list is sized to the id count. An empty id list returns before any query is built.
        List<Map<String, Object>> results = new ArrayList<>(ids.size());
        if (ids.size() == 0) {
            return results;
        }
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // Only rows that match the id filter produce maps, so unknown ids are dropped and the
        // result order follows the query, not the input list. The entry fields are loaded so each
        // row's entries can be flattened below.
        DynamicObject[] dynamicObjects = calpersonHelper.query("id,sinsurfilev.number,employee.id," +
                        "employee.person.id,sinsurperiod.number,sinsurperiod.perioddate,batchid," +
                        "entryentity,entryentity.seq,entryentity.insuranceitem,entryentity.numvalue," +
                        "entryentity.amountvalue,entryentity.isnull,entryentity.currency,entryentity.storagetype",
                new QFilter("id", "in", ids).toArray());

        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("id", dynamicObject.getLong("id"));
            data.put("filenumber", dynamicObject.getString("sinsurfilev.number"));
            data.put("employee", dynamicObject.getLong("employee.id"));
            data.put("person", dynamicObject.getLong("employee.person.id"));
            data.put("sinsurperiodnumber", dynamicObject.get("sinsurperiod.number"));
            data.put("perioddate", dynamicObject.getDate("sinsurperiod.perioddate"));
            data.put("batchid", dynamicObject.getString("batchid"));
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> entryentityList = new ArrayList<>(10);
            // The entry list is put into the map before it is filled, so the entries added below
            // are visible through the map.
            data.put("entryentity", entryentityList);
            for (DynamicObject entry : entryentity) {
                Map<String, Object> entrydata = new HashMap<>(16);
                entrydata.put("seq", entry.getInt("seq"));
                // Reference fields such as insurance item and currency are reduced to their ids,
                // so the map holds only plain values.
                entrydata.put("insuranceitem", entry.getLong("insuranceitem.id"));
                entrydata.put("numvalue", entry.getBigDecimal("numvalue"));
                entrydata.put("amountvalue", entry.getBigDecimal("amountvalue"));
                entrydata.put("isnull", entry.getBoolean("isnull"));
                entrydata.put("currency", entry.getLong("currency.id"));
                entrydata.put("storagetype", entry.getString("storagetype"));
                entryentityList.add(entrydata);
            }
            results.add(data);
        }
        return results;
    }

    /***
    * @Description : 发送pushmq消息
    */
    public static void sendPushMsg(final List<Long> ids, final String type, final Long logId, final String withholdtype,
                                   final String withholddate) {
        // The work runs on a named thread pool, so the caller returns before any message is
        // published.
        ThreadPools.executeOnce("INSURANCE_CALRESULT_PUSHMSG_POOL_ASYNC", () -> {
            // Ids are split into batches of at most 500. For example, 1200 ids give three messages
            // with 500, 500 and 200 ids, and each message carries the same type, log id and
            // withholding values.
            List<List<Long>> subList = Lists.partition(ids, 500);
            MessagePublisher publisher = MQFactory.get()
                    .createSimplePublisher("swc", "hsas_insurancedata_queue");
            for (List<Long> batchIds : subList) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("ids", batchIds);
                params.put("type", type);
                params.put("logId", logId);
                params.put("withholdtype", withholdtype);
                params.put("withholddate", withholddate);
                publisher.publish(params);
            }
        });
    }

    /***
     * @Description : 更新推送日志
     */
    public static void updateLog(final String pushType, final List<Long> successIds, final Map<Long, String> failReasonMap,
                                 final Long logId) {
        // The lock key is per log. Batches of the same log therefore update its counters one at a
        // time, while different logs proceed in parallel.
        final String lockKey = String.format("update_hcsi_pushlog_%s", logId);
        final DLock lock = DLock.create(lockKey);
        try {
            // Waits up to 300000 ms (5 * 60 * 1000) for the lock. On timeout the batch's outcome
            // is only written to the error log and is not counted.
            if (lock.tryLock(5L * 60 * 1000)) {
                HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
                final DynamicObject pushLog = logHelper.queryOne(logId);
                // The counters are changed in memory first. The completion check further down
                // reads these updated values.
                updateLogField(successIds, failReasonMap, pushLog);

                HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                // Success and failure ids are merged so that one query loads every row this batch
                // touches. An id present in both is loaded once and treated as failed, because
                // addLogEntry checks the failure map first.
                List<Long> calpersonIds = new ArrayList<>(successIds);
                if (failReasonMap != null && failReasonMap.size() > 0) {
                    calpersonIds.addAll(failReasonMap.keySet());
                }
                DynamicObject[] calpersons = getCalpersonInfoForLogEntry(calpersonHelper, calpersonIds);
                addLogEntry(pushType, successIds, failReasonMap, pushLog, calpersonHelper, calpersons);

                // The log header and the calperson statuses are committed in their own
                // transaction. A failure here is logged and rolled back, and the completion check
                // below is then skipped.
                TXHandle txHandle = TX.requiresNew();
                try {
                    // The log header is written before the row statuses, and both share the new
                    // transaction opened above.
                    logHelper.updateOne(pushLog);
                    calpersonHelper.update(calpersons);

                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error("更新推送日志报错：", e);
                    return;
                } finally {
                    txHandle.close();
                }

                //判断是否全部处理完成
                int total = pushLog.getInt("total");
                int success = pushLog.getInt("success");
                int fail = pushLog.getInt("fail");
                if (total == (success + fail)) {
                    @SuppressWarnings("unchecked")
                    final List<Long> taskIds =
                            SITAppCache.get("hcsi").get(String.format("log_with_tasks_cache_%s", logId), List.class);
                    if (taskIds != null) {
                        updateInsurTaskPushStatusAndCount(taskIds);
                        for (Object taskId : taskIds) {
                            // Push type "1" releases the push mutex and any other type releases
                            // the unpush mutex. Both are keyed by the task id as a string.
                            if (SITStringUtils.equals(pushType, "1")) {
                                MutexHelper.release("hcsi_sinsurtask", "donothing_push", String.valueOf(taskId));
                            } else {
                                MutexHelper.release("hcsi_sinsurtask", "donothing_unpush", String.valueOf(taskId));
                            }
                        }
                    }
                }
            } else {
                log.error("获取分布式锁超时");
            }
        } catch (Exception e) {
            log.error("更新推送日志报错" + e);
        } finally {
            // Runs on every path, including lock timeout and the early return after a rollback.
            lock.unlock();
        }
    }



    /**
    * @Description: 设置推送状态，推送次数
    */
    private static void updateInsurTaskPushStatusAndCount(Collection<Long> sinsurTaskIds) {
        //社保薪酬核算任务 - 明细薪酬项目 - 关联社保推送任务 不是空也不是notpush(未推送) 推送状态：已推送，部分已推送
        //任务明细下所有人都已推送，推送状态 已推送

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");

        QFilter filter = new QFilter("sinsurtask", "in", sinsurTaskIds);
        // Loads every calculation person of the given tasks. Only the task id and push status are
        // needed for the aggregation below.
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,pushstatus", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }

        // 该任务下，所有需要推送记录的推送状态
        HashedMap pushStatusMap = new HashedMap(sinsurTaskIds.size());

        HashedMap pushCountMap = new HashedMap(sinsurTaskIds.size());
        // For each task, collects the distinct row statuses and counts the rows that are already
        // pushed.
        for (DynamicObject calPerson : calPersons) {
            String pushStatus = calPerson.getString("pushstatus");
            Long sinsurTaskId = calPerson.getLong("sinsurtask.id");

            @SuppressWarnings("unchecked")
            Set<String> pushStatusSet = (Set<String>) pushStatusMap.computeIfAbsent(sinsurTaskId, (key) -> {
                return new HashSet(3);
            });
            pushStatusSet.add(pushStatus);

            if ("pushed".equals(pushStatus)) {
                // The raw map returns Object, so the stored count is cast back to int before being
                // incremented.
                pushCountMap.put(sinsurTaskId,  (int) pushCountMap.getOrDefault(sinsurTaskId,  0) + 1);
            }
        }

        // Switches the same helper to the task entity. This must come after the calperson query
        // above, which relied on the original entity name.
        helper.setEntityName("hcsi_sinsurtask");

        DynamicObject[] sinsurTasks = helper.query("id,pushstatus,pushcount", new QFilter[]{new QFilter("id", "in", sinsurTaskIds)});
        if (sinsurTasks == null || sinsurTasks.length == 0) {
            return;
        }

        Set<String> pushStatusSet;
        for (DynamicObject sinsurTask : sinsurTasks) {
            Long sinsurTaskId = sinsurTask.getLong("id");

            // A task with no pushed rows gets a count of 0.
            sinsurTask.set("pushcount", pushCountMap.getOrDefault(sinsurTaskId, 0));

            pushStatusSet = (Set<String>) pushStatusMap.getOrDefault(sinsurTaskId, new HashSet(0));
            // Because && binds tighter than ||, the test reads "no statuses, or only notpush".
            // Examples: {notpush} gives "0", {pushed} gives "2", and {pushed, notpush} or
            // {pushing} alone gives "1".
            if (pushStatusSet.size() == 0 || pushStatusSet.size() == 1 && pushStatusSet.contains("notpush")) {
                sinsurTask.set("pushstatus", "0");

            } else if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")){
                sinsurTask.set("pushstatus", "2");

            } else {
                sinsurTask.set("pushstatus", "1");
            }
        }

        helper.save(sinsurTasks);
    }


    /***
     * @Description : 更新日志表头字段
     */
    private static void updateLogField(final List<Long> successIds, final Map<Long, String> failReasonMap, final DynamicObject pushLog) {
        // Total is carried over unchanged. Only success and fail add up across batches.
        int total = pushLog.getInt("total");
        int success = pushLog.getInt("success");
        int fail = pushLog.getInt("fail");
        // successIds must not be null. A null failure map counts as zero failures.
        success = successIds.size() + success;
        if (failReasonMap != null) {
            fail = fail + failReasonMap.size();
        }
        pushLog.set("total", total);
        pushLog.set("success", success);
        pushLog.set("fail", fail);
        // modifytime is refreshed on every batch. While batches keep arriving, this keeps the log
        // out of rePushFailedLog's three-minute staleness filter.
        pushLog.set("modifytime", new Date());
        // The log status moves from the "0" set by initPushLog to "1" once every row is counted.
        // rePushFailedLog selects only logs still at "0".
        if (total == (success + fail)) {
            pushLog.set("endtime", new Date());
            pushLog.set("pushstatus", "1");
        }
    }

    /**
    * @Description: 记录推送、撤回明细，更新计算人员的推送状态
    */
    private static void addLogEntry(final String type, final List<Long> successIds, final Map<Long, String> failReasonMap,
                                    final DynamicObject pushLog, final HRBaseServiceHelper calpersonHelper,
                                    final DynamicObject[] calpersons) {
        // The log metadata supplies the entry types used below to create detail rows.
        MainEntityType metatype = EntityMetadataCache.getDataEntityType("hcsi_insurpushlog");
        switch (type) {
            // 推送日志
            case "1":
                // Push case: a failed row gets a failure detail row and is reset to notpush. A
                // successful row only has its status changed, with no detail row.
                EntityType entityType = metatype.getAllEntities().get("pushfailentity");
                // pushfailentity
                DynamicObjectCollection pushfailentity = pushLog.getDynamicObjectCollection("pushfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");

                    //更新失败原因实体
                    if (failReasonMap != null && failReasonMap.containsKey(id)) {
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("pushfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("pushfailemployee", calperson.getLong("employee.id"));
                        instance.set("pushfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("pushfailcalperson", calperson.getLong("id"));
                        instance.set("pushfailstatus", "0");
                        instance.set("pushfailreason", failReasonMap.get(calperson.getLong("id")));
                        // The batch id is copied into the failure row before it is cleared below.
                        // Reversing the order would lose it.
                        instance.set("pushfailbatchid", calperson.getString("batchid"));

                        // 设置推送状态
                        calperson.set("pushstatus", "notpush");
                        // 失败时清除batchId
                        calperson.set("batchid", null);

                        pushfailentity.add(instance);
                    } else {
                        calperson.set("pushstatus", "pushed");
                    }
                }
                break;
            // 撤回日志
            case "2":
                //查询calllentity
                EntityType calllentityType = metatype.getAllEntities().get("calllentity");
                //查询callfailentity
                EntityType callfailentityType = metatype.getAllEntities().get("callfailentity");

                DynamicObjectCollection calllentity = pushLog.getDynamicObjectCollection("calllentity");

                DynamicObjectCollection callfailentity = pushLog.getDynamicObjectCollection("callfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");


                    // A null map means every row in this batch succeeded.
                    String errMSg = failReasonMap == null ? null : failReasonMap.get(id);

                    if (errMSg != null) {
                        //失败
                        DynamicObject instance = (DynamicObject) callfailentityType.createInstance();
                        instance.set("callfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callfailemployee", calperson.getLong("employee.id"));
                        instance.set("callfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callfailcalperson", calperson.getLong("id"));
                        instance.set("callfailstatus", "0");
                        instance.set("callfailreason", errMSg);
                        instance.set("callfailbatchid", calperson.getString("batchid"));
                        // A failed recall restores the row to pushed and keeps its batch id.
                        callfailentity.add(instance);
                        //设置推送状态
                        calperson.set("pushstatus", "pushed");
                    } else {
                        //成功
                        DynamicObject instance = (DynamicObject) calllentityType.createInstance();
                        instance.set("callsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callemployee", calperson.getLong("employee.id"));
                        instance.set("callsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callcalperson", calperson.getLong("id"));
                        instance.set("callstatus", "1");
                        instance.set("callbatchid", calperson.getString("batchid"));
                        // A successful recall is recorded with status "1". The row then returns to
                        // notpush with no batch id, which is the state checkPushedCalPersonDys
                        // requires for a new push.
                        calllentity.add(instance);
                        //设置推送状态
                        calperson.set("pushstatus", "notpush");
                        // 成功清除batchId
                        calperson.set("batchid", null);
                    }
                }
                break;
            // Other types add no detail rows and change no statuses, but updateLog still saves the
            // counts.
            default:
                break;
        }
    }

    /***
     * @Description : 获取计算结果信息，记录日志使用
     */
    private static DynamicObject[] getCalpersonInfoForLogEntry(final HRBaseServiceHelper calpersonHelper, final Collection<Long> ids) {
        // Loads exactly the fields addLogEntry reads, plus pushstatus and batchid, which it
        // writes.
        return calpersonHelper.query("id,sinsurfilev.id,employee.id,sinsurperiod.id,batchid,pushstatus", new QFilter("id", "in", ids).toArray());
    }


    /**
    * @Description: 获取当前时间字符串
    */
    private static String getStringDate() {
        Date currentTime = new Date();

        // A new formatter is created on each call and never shared, since SimpleDateFormat is not
        // thread-safe. Output has 14 digits, year down to second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        return formatter.format(currentTime);
    }


    /**
    * @Description: 更新记录，保存日志
    */
    public static void generatePushRecordAndUpdatePersons(String pushType,
                                                          DynamicObject[] socInsurancePersonDys,
                                                          Collection<Long> socInsuranceCalIds,
                                                          String withholdtype, String withholddate) {

        HRBaseServiceHelper pushLogHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        // An empty log object is passed to the code rule so the batch number can be generated
        // before any field is set.
        DynamicObject pushLogDy = pushLogHelper.generateEmptyDynamicObject();
        // The id is generated up front so it can serve as the cache key and message field before
        // the log is saved.
        long logId = DB.genGlobalLongId();
        String batchId = CodeRuleHelper.getNumber(pushLogDy, null);
        // 先初始化日志
        initPushLog(pushLogDy, logId, pushType, batchId, socInsurancePersonDys.length, withholdtype, withholddate);

        // 更新个人的推送状态 及 批次号
        updateInsurancePersonPushStatus(socInsurancePersonDys, pushType, pushLogDy.getLong("id"), batchId);

        // Saving the log, updating the rows and caching the task ids all run in a new transaction.
        // Any exception rolls it back and is rethrown, so no message is sent.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 保存推送日志
            pushLogHelper.saveOne(pushLogDy);
            // 更新推送记录
            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
            // The rows already carry their new status, batch id and log id from
            // updateInsurancePersonPushStatus.
            personHelper.update(socInsurancePersonDys);

            // 保存推送日志相关的社保计算任务
            SITAppCache.get("hcsi").put(String.format("log_with_tasks_cache_%s", logId), socInsuranceCalIds);

        } catch (Exception e) {
            txHandle.markRollback();
            throw e;

        } finally {
            txHandle.close();

        }

        //执行异步推送
        List<Long> personIds = Arrays.stream(socInsurancePersonDys).map(o->o.getLong("id")).collect(Collectors.toList());
        // Messages go out only after the commit, so updateLog's queryOne on this log id can find
        // the saved log.
        sendPushMsg(personIds, pushType, logId, withholdtype, withholddate);
    }

    /**
    * @Description: 更新个人的推送状态
    */
    private static void updateInsurancePersonPushStatus(DynamicObject[] socInsurancePersonDys, String pushType, long pushLogId, String batchId) {
        // Recall leaves each row's existing batch id in place. addLogEntry later copies it into
        // the recall detail rows.
        for (DynamicObject socInsurancePersonDy : socInsurancePersonDys) {
            if (SITStringUtils.equals(pushType, "1")) {
                // 正在推送
                socInsurancePersonDy.set("pushstatus", "pushing");
                // 插入批次号
                socInsurancePersonDy.set("batchid", batchId);
            } else {
                // 正在撤回
                socInsurancePersonDy.set("pushstatus", "recalling");
            }
            // 插入所属日志ID
            socInsurancePersonDy.set("pushlog", pushLogId);
        }
    }


    /**
    * @Description: 初始化推送日志
    */
    private static void initPushLog(DynamicObject pushLogDy, long logId, String pushType, String batchId, int personAccount,
                                    String withholdtype, String withholddateStr) {
        // The current user is recorded as both creator and modifier.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currentDate  = new Date();

        // Push gets a "P" prefix and recall an "R" prefix. Any other type leaves the number unset.
        if (SITStringUtils.equals(pushType, "1")) {
            pushLogDy.set("number", "P" + batchId);
        } else if (SITStringUtils.equals(pushType, "2")) {
            pushLogDy.set("number", "R" + batchId);
        }
        // The id is set explicitly so the caller's getLong("id") returns the same logId used for
        // the cache key and the messages.
        pushLogDy.set("id", logId);
        pushLogDy.set("pushtype", pushType);
        // 推送状态
        pushLogDy.set("pushstatus", "0");
        // 总数
        pushLogDy.set("total", personAccount);
        // 成功数
        pushLogDy.set("success", 0);
        // 失败数
        pushLogDy.set("fail", 0);
        //创建者
        pushLogDy.set("creator", currUserId);
        // 开始时间和创建时间
        pushLogDy.set("starttime", currentDate);
        pushLogDy.set("batchid", batchId);
        pushLogDy.set("modifier", currUserId);
        pushLogDy.set("modifytime", currentDate);
        pushLogDy.set("createtime", currentDate);

        pushLogDy.set("withholdtype", withholdtype);

        Date withholddate = null;
        // A null or empty string stores a null date. Otherwise the value is parsed as yyyy-MM, and
        // a parse failure becomes a KDBizException before anything is saved.
        if (SITStringUtils.isNotEmpty(withholddateStr)) {
            try {
                // 代扣时间
                withholddate = SITDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }

        pushLogDy.set("withholddate", withholddate);

        // 重推次数
        pushLogDy.set("repushnum", 0);
    }


    /***
     * @Description : 检查3个参数是否满足业务要求, 并提供可以正常处理的业务数据
     */
    public static ApiResult checkPushedCalPersonDys(Collection<Long> calPersonIds,
                                                    String pushType,
                                                    List<DynamicObject> couldPushedCalPersonDys,
                                                    String entityNumber) {
        // The result's data is one JSON object holding the error messages and the rejected ids.
        // The loop fills both lists in place, and the same object is returned on every path.
        ApiResult apiResult = new ApiResult();
        JSONObject errInfoJson = new JSONObject();
        apiResult.setData(errInfoJson);

        List<String> errorList = new ArrayList<>(10);
        List<Long> errCalPeronIds = new ArrayList<>(10);
        errInfoJson.put("errInfo", errorList);
        errInfoJson.put("errCalPeronIds", errCalPeronIds);

        // 需要推送的个人社保
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);

        // Ids with no matching row are skipped silently.
        DynamicObject[] personDys = calPersonHelper.query("id,sinsurfilev.number,pushstatus,pushlog,batchid,calstatus,sinsurtask.id",  filter.toArray());

        // When the parameters are invalid, no row is examined and couldPushedCalPersonDys stays
        // empty.
        if (personDys == null || personDys.length == 0
                || !KDSocInsuranceSdkHelper.PUSH_AND_RECALL_TYPE_SET.contains(pushType)
                || HRStringUtils.isEmpty(entityNumber)) {
            apiResult.setSuccess(false);
            apiResult.setMessage(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrInfo());
            apiResult.setErrorCode(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrCode());
            return apiResult;
        }

        for (DynamicObject personDy : personDys) {
            String pushStatusInDb = personDy.getString("pushstatus");
            String calStatusInDb = personDy.getString("calstatus");
            String sinsurFileNumber = personDy.getString("sinsurfilev.number");
            Long calPersonId = personDy.getLong("id");

            if (SITStringUtils.equals(pushType, "1")) {
                // 推送条件：未推送状态则可以执行推送
                if (!SITStringUtils.equals(pushStatusInDb, "notpush") || !SITStringUtils.equals(calStatusInDb, "2")) {
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            } else if (SITStringUtils.equals(pushType, "2")) {
                // 撤回推送条件：只有推送成功的社保个人记录才可以进行撤回
                if (!SITStringUtils.equals(pushStatusInDb, "pushed")) {
                    errorList.add(HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            }

            // Accepted rows go into the caller's list. A type in the allowed set other than "1" or
            // "2" accepts every row.
            couldPushedCalPersonDys.add(personDy);
        }

        // One rejected row fails the whole result, though accepted rows stay in the caller's list.
        // Example: three ids with one already pushed gives the push error code, one message, one
        // rejected id and two accepted rows.
        if (errorList.size() > 0) {
            String errorCode = SITStringUtils.equals(pushType, "1")
                    ? HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrCode()
                    : HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrCode();

            apiResult.setSuccess(false);
            apiResult.setMessage("");
            apiResult.setErrorCode(errorCode);
            return apiResult;
        }

        // Success is returned only when both lists are empty.
        return ApiResult.success(errInfoJson);
    }

    /**
     * 记录推送、撤回的操作日志
     */
    public static void addPushOperateLog(String pushType, String entityName) {
        //记录操作日志
        AppLogInfo log = new AppLogInfo();
        // The application id is fixed, and the business object is the entity name passed in.
        log.setBizAppID("2AXKDRPJUQ77");
        log.setBizObjID(entityName);
        // Type "1" is logged as a push, and any other value as a recall.
        if (SITStringUtils.equals(pushType, "1")) {
            log.setOpName(SocialOperationEnum.OP_PUSH.getOperationName());
            log.setOpDescription(ResManager.loadKDString("已成功发起推送", "CalResultPushHelper_0", "sit-hcsi-business"));
        } else {
            log.setOpName(SocialOperationEnum.OP_UNPUSH.getOperationName());
            log.setOpDescription(ResManager.loadKDString("已成功发起撤回", "CalResultPushHelper_1", "sit-hcsi-business"));
        }

        LogServiceHelper.addLog(log);
    }

    public static ListShowParameter getPushLogListForm() {
        // Opens the push log list in a new main tab, using the standard list form bound to the log
        // entity.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_insurpushlog");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    public static FormShowParameter getPushStartForm(List<Long> dataIds) {
        FormShowParameter parameter = new FormShowParameter();

        // Opens the start form as a modal. Its close callback is routed by the class-name string
        // and action id below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hcsi_pushstart");
        String callbackId = "kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList";
        String actionId = "hcsi_pushstart";
        CloseCallBack closeCallBack = new CloseCallBack(callbackId, actionId);
        parameter.setCloseCallBack(closeCallBack);

        // The ids are passed as a JSON array string in the custom parameters.
        parameter.setCustomParam("dataIds",JSON.toJSONString(dataIds));

        return parameter;
    }


    public static void rePushFailedLog() {
        // Picks logs that are still at status "0" and have repushnum of 5 or less.
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");

        // 推送最后更新时间大于3分钟
        QFilter qFilter = new QFilter("pushstatus", "=", "0");
        // 3 * 60 * 1000 = 180000 ms, so only logs untouched for three minutes are treated as
        // stalled.
        Date date = new Date(new Date().getTime() - 3 * 60 * 1000);
        qFilter.and(new QFilter("modifytime", "<", date));
        // 已经重新推送次数小于等于5
        qFilter.and(new QFilter("repushnum", "<=", 5));

        DynamicObject[] failLogs = logHelper.query("id,pushtype,repushnum,withholddate,withholdtype" ,qFilter.toArray());

        // A log resent at repushnum 0 through 4 reaches 5 after its fifth resend. The next scan
        // then finds 5 and fails it.
        for (DynamicObject failLog : failLogs) {
            int repushnum = failLog.getInt("repushnum");
            // 重推次数
            if (repushnum < 5) {
                resendLogMsg(failLog);
            } else {
                setLogFail(failLog);
            }
        }
    }

    /**
    * @Description: 设置日志失败, 更新状态和修改时间，且生成失败原因
    */
    private static void setLogFail(DynamicObject failLog) {
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");

        long logId = failLog.getLong("id");
        // Only rows of this log still marked pushing or recalling are selected. Rows already
        // settled by earlier batches are left alone.
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));

        DynamicObject[] pushDatas = calpersonHelper.query("pushstatus", filter.toArray());

        String pushType = failLog.getString("pushtype");

        String errMsg = ResManager.loadKDString("系统错误，请联系管理员", "CalResultPushHelper_2", "sit-hcsi-business");

        // Every pending row gets the same generic message. On a duplicate id, the merge keeps the
        // first entry.
        Map<Long, String> errMap = Arrays.stream(pushDatas).collect(Collectors.toMap(o->o.getLong("id"), o->errMsg, (x, y)->x));

        // The success list is empty, so all pending rows count as failures. updateLog then handles
        // the counts, the detail rows and the completion check.
        updateLog(pushType, new ArrayList<>(10), errMap, logId);
    }

    /**
    * @Description: 重新发送消息
    */
    private static void resendLogMsg(DynamicObject failLog) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");

        long logId = failLog.getLong("id");
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));

        // Only rows still pending are resent. Rows that already have an outcome are not pushed
        // again.
        DynamicObject[] pushDatas = calpersonHelper.query("id", filter.toArray());

        List<Long> personIds = Arrays.stream(pushDatas).map(o->o.getLong("id")).collect(Collectors.toList());

        // The resend count is saved before the messages are sent, so every attempt counts toward
        // the limit of 5.
        failLog.set("repushnum", failLog.getInt("repushnum") + 1);
        logHelper.saveOne(failLog);

        String withholdtype = failLog.getString("withholdtype");
        Date withholddate = failLog.getDate("withholddate");

        // The stored date is formatted back to yyyy-MM, the same form initPushLog parsed.
        sendPushMsg(personIds, failLog.getString("pushtype"), logId, withholdtype, SITDateTimeUtils.format(withholddate, "yyyy-MM"));
    }

}
