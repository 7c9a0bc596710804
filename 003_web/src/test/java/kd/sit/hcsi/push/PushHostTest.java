/*
 * Drives the host through scripted command lines against the push seed, then reads the saved
 * persons, tasks and push logs to check where each run left them. A push or recall from a list
 * marks the persons as pushing, writes a push log and puts a message for that log on the salary
 * queue. The test then plays the salary app by calling updateLog, and checks how the persons, the
 * log and the task settle. message polls the queue because the message is published by a pool
 * thread rather than within the run.
 */
package kd.sit.hcsi.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Host;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Pushing through the host: pushing audited results to salary and recalling them, the push log and the
 * scheduled re-push, on the tasks 7110010-7110012 of the seed adjust-push/seed-ap.json. The salary app's answer is
 * the call it makes: CalResultService.updateLog.
 */
class PushHostTest {

    private static final String SEED = "adjust-push/seed-ap.json";
    private static final String QUEUE = "hsas_insurancedata_queue";
    /**
     * A run appends a JSON argument list to this prefix: the type ("1" for a push, "2" for a
     * recall, as the messages show), the ids taken, a map from person id to failure reason, and
     * the log id.
     */
    private static final String ANSWER = "call kd.sit.hcsi.mservice.calresult.CalResultService.updateLog ";

    private static String run(String... lines) {
        return Host.run(SEED, Arrays.asList(lines));
    }

    private static DynamicObject person(long id) {
        return new HRBaseServiceHelper("hcsi_calperson").loadSingle(id);
    }

    private static DynamicObject task(long id) {
        return new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(id);
    }

    private static DynamicObject log(long id) {
        return new HRBaseServiceHelper("hcsi_insurpushlog").loadSingle(id);
    }

    /** The message of the push log on the salary queue (published by a pool thread). */
    private static Map<?, ?> message(long logId) throws InterruptedException {
        // Polls up to 50 times with a 100 ms sleep, so about five seconds in all. The logId must
        // equal a Long, so a message that carries it as another number type is never matched.
        for (int i = 0; i < 50; i++) {
            for (Object m : MQFactory.getMessages(QUEUE)) {
                if (m instanceof Map && Long.valueOf(logId).equals(((Map<?, ?>) m).get("logId"))) {
                    return (Map<?, ?>) m;
                }
            }
            Thread.sleep(100);
        }
        // Failing here fails the test, because the message never reached the queue in time.
        throw new AssertionError("no message of log " + logId + " on " + QUEUE);
    }

    @Test
    void pushAndRecallFromTheTaskList() throws Exception {
        // The withhold date and type are filled into the push dialog before confirming it; the
        // task is picked by id, not by row position.
        String printed = run("list hcsi_sinsurtask", "select id=7110010", "op donothing_push",
                "set withholddate 2026-11-01", "set withholdtype 1", "click btnok");
        assertTrue(printed.contains("opened form hcsi_pushstart [Modal"), printed);
        assertTrue(printed.contains("success: 已成功发起推送。"), printed);
        DynamicObject pushing = person(7111101L);
        assertEquals("pushing", pushing.getString("pushstatus"));
        // The log is reached through the person's pushlog reference. One log covers both persons
        // of the task, which is why total is 2.
        long logId = pushing.getLong("pushlog.id");
        DynamicObject log = log(logId);
        assertEquals("1", log.getString("pushtype"));
        assertEquals("0", log.getString("pushstatus"));
        assertEquals(2, log.getInt("total"));
        // The log number is "P" followed by the batch id stamped on the pushed person.
        assertEquals("P" + pushing.getString("batchid"), log.getString("number"));
        Map<?, ?> message = message(logId);
        assertEquals(Arrays.asList(7111101L, 7111102L), message.get("ids"));
        // The withhold date goes onto the message cut down to year and month.
        assertEquals("2026-11", message.get("withholddate"));
        // the confirmed dialog leaves the task locked until the salary app answers
        assertTrue(MutexHelper.isLocked("hcsi_sinsurtask", "donothing_push", "7110010"));

        // the salary app takes both
        run(ANSWER + "[\"1\",[7111101,7111102],{}," + logId + "]");
        // The answer takes both ids with no failures, so the persons become pushed, the log gets
        // status 1 with success 2, and the task gets status 2 with a count of 2.
        assertEquals("pushed", person(7111102L).getString("pushstatus"));
        log = log(logId);
        assertEquals("1", log.getString("pushstatus"));
        assertEquals(2, log.getInt("success"));
        assertEquals("2", task(7110010L).getString("pushstatus"));
        assertEquals(2, task(7110010L).getInt("pushcount"));

        // A recall writes a new log, and the person's pushlog reference moves to it; its message
        // carries type "2".
        printed = run("list hcsi_sinsurtask", "select id=7110010", "op donothing_unpush");
        assertTrue(printed.contains("success: 已成功发起撤回。"), printed);
        long recallId = person(7111101L).getLong("pushlog.id");
        assertEquals("2", message(recallId).get("type"));
        run(ANSWER + "[\"2\",[7111101,7111102],{}," + recallId + "]");
        assertEquals("notpush", person(7111101L).getString("pushstatus"));
        // The recall answer clears the batch id, returns the person to notpush and the task to
        // status 0, and the recall log keeps one row for each of the two persons.
        assertEquals("", person(7111101L).getString("batchid"));
        assertEquals("0", task(7110010L).getString("pushstatus"));
        assertEquals(2, log(recallId).getDynamicObjectCollection("calllentity").size());
        // the answer ended the recall and freed the task: it can be pushed again
        printed = run("list hcsi_sinsurtask", "select id=7110010", "op donothing_push", "close");
        assertTrue(printed.contains("opened form hcsi_pushstart"), printed);
    }

    @Test
    void pushFromThePersonListWithAFailedAnswerAndItsLog() throws Exception {
        // The person list opens for task 7110011 alone; selecting row 1 pushes only its first
        // person.
        String printed = run("list hcsi_calperson formId=hcsi_calpersonlist taskId=7110011", "select 1",
                "op donothing_push", "set withholddate 2026-11-01", "set withholdtype 2", "click btnok");
        assertTrue(printed.contains("success: 已成功发起推送。"), printed);
        long logId = person(7111111L).getLong("pushlog.id");
        assertEquals(Arrays.asList(7111111L), message(logId).get("ids"));
        // only the selected person was pushed
        assertEquals("notpush", person(7111112L).getString("pushstatus"));

        // An empty taken list plus a reason keyed by the id string sends the person back to
        // notpush, counts one failure on the log and leaves the task at 0.
        run(ANSWER + "[\"1\",[],{\"7111111\":\"薪资档案不存在\"}," + logId + "]");
        assertEquals("notpush", person(7111111L).getString("pushstatus"));
        assertEquals(1, log(logId).getInt("fail"));
        assertEquals("0", task(7110011L).getString("pushstatus"));

        run("list hcsi_calperson formId=hcsi_calpersonlist taskId=7110011", "op donothing_viewpushlog");
        AbstractListView logList = (AbstractListView) FormRuntime.current();
        List<Map<String, String>> rows = logList.getShownRows();
        int row = 0;
        // The position of this log among the shown rows is not fixed, so the loop searches by id.
        // If the id is absent, the loop runs past the end and throws.
        while (!String.valueOf(logId).equals(rows.get(row).get("id"))) {
            row++;
        }
        assertEquals("1", rows.get(row).get("fail"));
        // Link numbers count from 1 while row counts from 0, hence row + 1.
        printed = run("list hcsi_insurpushlog", "link number " + (row + 1), "rows", "op exportentry_pushfail");
        FormView bill = FormRuntime.current();
        assertEquals("hcsi_insurpushlog", bill.getFormId());
        // The recall-success panel stays hidden on a push log.
        assertEquals(Boolean.FALSE, bill.getVisibility().get("recallsuccessap"));
        assertTrue(printed.contains("pushfailentity rows (1):"), printed);
        assertTrue(printed.contains("pushfailcalperson=#7111111 | pushfailstatus=0 | pushfailreason=薪资档案不存在"), printed);
        // The download path of the exported failure sheet is cut out of the printed output.
        String url = printed.replaceAll("(?s).*download: (\\S+_pushfailentity\\.xlsx).*", "$1");
        try (java.io.InputStream in = kd.bos.fileservice.LocalFileStore.open(url);
                org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getSheetAt(0);
            // Two rows: a header and the single failed person, whose cells include the reason.
            assertEquals(2, sheet.getPhysicalNumberOfRows());
            List<String> cells = new java.util.ArrayList<String>();
            for (org.apache.poi.ss.usermodel.Cell c : sheet.getRow(1)) {
                cells.add(c.getStringCellValue());
            }
            assertTrue(cells.contains("薪资档案不存在"), cells.toString());
        }
        // recall needs pushed rows
        printed = run("list hcsi_calperson formId=hcsi_calpersonlist taskId=7110011", "select 1", "op donothing_unpush");
        assertTrue(printed.contains("error: APF001:只有已推送的数据才可撤回推送。"), printed);
    }

    @Test
    void onlyAuditedUnpushedRowsArePushedAndOnlyPushedRowsRecalled() {
        // task AP-T1: calculated, not audited
        String printed = run("list hcsi_sinsurtask", "select id=7110001", "op donothing_push", "op donothing_unpush",
                "list hcsi_calperson formId=hcsi_calpersonlist taskId=7110001", "select 1", "op donothing_push",
                "select 1", "op donothing_push");
        // Task 7110001 is calculated but not audited, so both the task-list push and recall are
        // refused, as is each push from its person list.
        assertTrue(printed.contains("error: 所选任务内，不存在可推送至算薪的社保明细数据。"), printed);
        assertTrue(printed.contains("error: 所选任务内，不存在可撤回推送的社保明细数据。"), printed);
        assertTrue(printed.contains("error: APF001:只有已审核且未推送的数据才可推送算薪。"), printed);
        // each refusal gave the task back: the second try is refused for the rows, not for a lock
        assertEquals(2, printed.split("只有已审核且未推送的数据才可推送算薪").length - 1, printed);
        assertTrue(!printed.contains("opened form hcsi_pushstart"), printed);
        assertEquals("notpush", person(7111011L).getString("pushstatus"));
    }

    @Test
    void scheduledRePushResendsOrFailsTheLogsTheSalaryAppDidNotAnswer() throws Exception {
        // Runs one pass of the scheduled re-push.
        String printed = run("task kd.sit.hcsi.business.push.task.InsuranceDataPushScheduleTask");
        assertTrue(printed.contains("done"), printed);
        // resent with one more try counted
        assertEquals(Arrays.asList(7111121L), message(7113001L).get("ids"));
        // Log 7113001 had tries left: it is resent with repushnum raised to 1 and still waits at
        // status 0.
        assertEquals(1, log(7113001L).getInt("repushnum"));
        assertEquals("0", log(7113001L).getString("pushstatus"));
        // out of tries: the rows still in flight fail
        DynamicObject failed = log(7113002L);
        // Log 7113002 is out of tries: it ends at status 1 with one failure and a generic reason.
        assertEquals("1", failed.getString("pushstatus"));
        assertEquals(1, failed.getInt("fail"));
        assertEquals("系统错误，请联系管理员", failed.getDynamicObjectCollection("pushfailentity").get(0).getString("pushfailreason"));
        // The failed log's person returns to notpush, while the resent log's person stays pushing.
        assertEquals("notpush", person(7111122L).getString("pushstatus"));
        assertEquals("pushing", person(7111121L).getString("pushstatus"));
    }
}
