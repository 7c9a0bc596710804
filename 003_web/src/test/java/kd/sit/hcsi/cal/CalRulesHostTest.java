package kd.sit.hcsi.cal;

import static kd.sit.hcsi.cal.CalJobsHostTest.B;
import static kd.sit.hcsi.cal.CalJobsHostTest.query;
import static kd.sit.hcsi.cal.CalJobsHostTest.run;
import static kd.sit.hcsi.cal.CalJobsHostTest.taskRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.SeedLoader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/** The checks and branches the calculation jobs rest on (seed calculation/seed-c.json, see CalJobsHostTest). */
public class CalRulesHostTest {

    @BeforeEach
    void reseed() throws Exception {
        new CalJobsHostTest().reseed();
    }

    /**
     * Stands for the check and calculation threads behind the licence check, which no launch passes here: what they
     * leave in the caches for a launch from the current page over payer 3001 (calculated in report 12001) and payer
     * 3003 (no file).
     */
    public static class CalcApp {
        public static void launched(String recordId) {
            SocialInsuranceCalHelper.writeProgressTotalInfo(FormRuntime.current().getPageId(), recordId, 3,
                    "donothing_launchcal", 1);
            SITAppCache.get(recordId).put("reportIds", Arrays.asList(B + 12001));
            IHRAppCache launch = HRAppCache.get("socialCalParam_" + recordId);
            launch.put("calType", "2");
            launch.put("totalTaskCount", 2);
            launch.put("successTaskCount", 1);
            launch.put("failTaskCount", 1);
            new SinSurCalLaunchMsgHelper().addMessage(recordId,
                    CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED, "东莞参保单位", "2027年02月");
        }

        /** The calculation of the open progress page ends with one failed file (report 12001's failed detail). */
        public static void failsOne() {
            String recordId = (String) FormRuntime.current().getFormShowParameter().getCustomParam("recordId");
            CalTaskProgressInfoDTO info = SITAppCache.get(recordId)
                    .get("CalTaskProgress_" + recordId, CalTaskProgressInfoDTO.class);
            info.setSuccess(info.getTotal() - 1);
            info.setFail(1);
            info.setStatus(2);
            SITAppCache.get(recordId).put("CalTaskProgress_" + recordId, info);
        }
    }

    @Test
    void theProgressPageFollowsTheCalculationFromTheTaskWindowAndShowsWhatFailed() {
        String printed = run("list hcsi_sinsurtask", "call kd.sit.hcsi.cal.CalRulesHostTest$CalcApp.launched [\"r1\"]",
                "bgtask sit_hcsi_caltasklist", "call kd.sit.hcsi.cal.CalRulesHostTest$CalcApp.failsOne", "wait 2",
                "click btn_viewcalfail", "close", "click btn_viewlaunchfail", "close", "close",
                "bgtask sit_hcsi_caltasklist");
        assertTrue(printed.contains("[task window] clicked 发起计算 (running)"), printed);
        assertTrue(printed.contains("labels: welfarepayerlabel=1, wait=3, success=0, fail=0"), printed);
        assertTrue(printed.contains("progressbarap 100%"), printed);
        assertTrue(printed.contains("opened list hcsi_sinsurgendetailf7"), printed);
        assertTrue(printed.contains("rows (1):\n    #1 id=" + (B + 12101)), printed);
        // the launch's own name (LoadingCalculationPlugin read calType from the wrong cache)
        assertTrue(printed.contains("params {\"operationName\":\"发起计算\",\"title\":\"共2条单据，成功1条，失败1条\","
                + "\"messages\":[\"参保单位东莞参保单位在期间2027年02月内不存在社保档案"), printed);
        // the progress page closed after the end completes the background task; its click shows the end state
        assertTrue(printed.contains("[task window] clicked 发起计算 (ended)"), printed);
        FormView progress = FormRuntime.current();
        assertEquals("true", progress.getFormShowParameter().getCustomParam("isTaskEnd"));
        assertEquals("100", ((kd.bos.form.control.Label) progress.getControl("progressnumlabel")).getText());
    }

    @Test
    void thePersonListKeepsTheColumnOfAnItemOfAnotherCountry() {
        SeedLoader.load("{\"bd_country\":[{\"id\":1000002,\"number\":\"HK\",\"name\":\"中国香港\"}]}");
        HRBaseServiceHelper items = new HRBaseServiceHelper("sitbs_insuranceitem");
        DynamicObject item = items.loadSingle(B + 5003);
        item.set("country", new HRBaseServiceHelper("bd_country").loadSingle(1000002L));
        items.saveOne(item);
        String printed = run("list hcsi_sinsurtask", "link number " + taskRow(CalJobsHostTest.TASK1));
        AbstractListView persons = (AbstractListView) FormRuntime.current();
        assertEquals("hcsi_calperson", persons.getBillFormId(), printed);
        assertEquals("200", persons.getShownRows().get(0).get(String.valueOf(B + 5003)), printed);
    }

    @Test
    void launchRefusesMissingInputAndReportsPayersWithoutFiles() {
        String printed = run("list hcsi_sinsurtask", "op donothing_launchcal", "set welfarepayer []",
                "set sinsurperiod " + (B + 2001), "click btnok");
        assertTrue(printed.contains("tip: 请按要求填写“实际参保单位”。"), printed);
        // payer 3003 has no file: nobody's licence is checked, the launch ends in its message and no task
        printed = run("list hcsi_sinsurtask", "op donothing_launchcal", "set sinsurperiod " + (B + 2005),
                "set welfarepayer [" + (B + 3003) + "]", "click btnok", "wait 2");
        FormShowParameter result = FormRuntime.current().getFormShowParameter();
        assertEquals("bos_operationresult", result.getFormId(), printed);
        assertEquals("发起计算", result.getCustomParam("operationName"));
        assertTrue(((List<?>) result.getCustomParam("messages")).get(0).toString().contains("东莞参保单位"), printed);
        assertEquals(0, query("hcsi_sinsurtask", new QFilter("sinsurperiod", "=", B + 2005)).length);
    }

    @Test
    void auditRefusesClosedCalculatingAndLockedTasks() {
        String printed = run("list hcsi_sinsurtask", "select " + taskRow(B + 10004), "op donothing_audit");
        assertTrue(printed.contains("tip: 选中的所有社保任务均已关闭，不能进行审核操作。"), printed);
        // report 12002 of task 10002 is still running
        printed = run("list hcsi_sinsurtask", "select " + taskRow(B + 10002), "op donothing_audit");
        assertTrue(printed.contains("tip: 选中的所有社保任务正在计算中，不能进行审核操作。"), printed);
        // the update's check holds the task until the calculation app ends
        MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(B + 10003), "donothing_updatecal");
        printed = run("list hcsi_sinsurtask", "select " + taskRow(B + 10003), "op donothing_audit");
        assertTrue(printed.contains("error: 编码为SSJS-202611-03的社保计算：正在更新人员并计算中，不能进行审核操作。"), printed);
    }

    @Test
    void updateRefusesClosedTasks() {
        String printed = run("list hcsi_sinsurtask", "select " + taskRow(B + 10004), "op donothing_updatecal", "wait 2");
        assertTrue(printed.contains("SSJS-202611-04：社保任务计算状态为已关闭，无法更新人员并计算，请撤销关闭后重新操作。"), printed);
    }

    @Test
    void theSecondDevListRefusesUnsupportedOperationsAndExportsItsOwnSheet() {
        String printed = run("list hcsi_calperson_jh", "select 1", "op donothing_delete", "op donothing_exportdetail");
        // CalPersonOpList released a lock it had not taken yet (no "taskIds" option at that point)
        assertTrue(printed.contains("tip: 暂不支持删除人员操作，请联系管理员。"), printed);
        // the extension export's sheet key is not a task id (SocialDetailDownLoadTask parsed it as one)
        assertTrue(printed.contains("file written: ") && printed.contains("引出社保明细_"), printed);
    }

    @Test
    void servicesRefuseMissingParameters() {
        String printed = run("call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal ["
                + (B + 2003) + ", [], \"1\", {}]",
                "call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal ["
                + (B + 2003) + ", [" + (B + 3001) + "], \"9\", {}]",
                "call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.getSocInsurancePersons [[], [1], \"id\"]");
        assertEquals(2, printed.split("社保期间为空，参保单位为空，或计算类型不为").length - 1, printed);
    }

    /** Close (confirmed) closes the task: the update refuses it, closing it again is refused; cancel opens it. */
    @Test
    void closedTaskRefusesTheCalculationUntilCancelled() {
        int row = taskRow(B + 10003);
        String printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_close", "confirm yes",
                "select " + row, "op donothing_updatecal", "wait 2", "close", "select " + row, "op donothing_close",
                "confirm yes");
        assertEquals("1", CalJobsHostTest.load("hcsi_sinsurtask", B + 10003).getString("taskstatus"));
        assertTrue(printed.contains("SSJS-202611-03：社保任务计算状态为已关闭，无法更新人员并计算，请撤销关闭后重新操作。"), printed);
        assertTrue(printed.contains("error: SSJS-202611-03：社保任务已关闭，不能进行关闭任务操作。"), printed);
        run("list hcsi_sinsurtask", "select " + row, "op donothing_cancel");
        assertEquals("0", CalJobsHostTest.load("hcsi_sinsurtask", B + 10003).getString("taskstatus"));
    }

    /** Delete task (confirmed) removes the task with its persons. */
    @Test
    void deleteTaskRemovesTheTaskAndItsPersons() {
        run("list hcsi_sinsurtask", "select " + taskRow(B + 10003), "op donothing_deletetask", "confirm yes");
        assertEquals(0, query("hcsi_sinsurtask", new QFilter("id", "=", B + 10003)).length);
        assertEquals(0, query("hcsi_calperson", new QFilter("sinsurtask", "=", B + 10003)).length);
    }

    /** Delete persons (confirmed): the unaudited one goes, the audited one is refused; the task counts the rest. */
    @Test
    void deletePersonsRemovesOnlyTheUnaudited() {
        String printed = run("list hcsi_sinsurtask", "link number " + taskRow(B + 10001), "select 2", "op donothing_audit",
                "select 1 2", "op donothing_delete", "confirm yes");
        assertTrue(printed.contains("F002：只有状态为已计算的社保明细才能删除。"), printed);
        assertEquals(0, query("hcsi_calperson", new QFilter("id", "=", B + 11001)).length);
        assertEquals(1, CalJobsHostTest.load("hcsi_sinsurtask", B + 10001).getInt("personcount"));
        assertEquals("2", CalJobsHostTest.load("hcsi_sinsurtask", B + 10001).getString("calstatus"));
    }
}
