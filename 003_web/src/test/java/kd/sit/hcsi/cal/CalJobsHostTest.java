/*
 * Drives the social insurance calculation jobs end to end through Host.run, which takes a list of
 * user script lines (list, select, link, op, set, click, confirm, wait, call) over the seed and
 * returns the printed text. Each test is reseeded first, then checks three things: the views left
 * open in FormRuntime, the stored rows read through HRBaseServiceHelper, and message counts on the
 * batch calculation queue from MQFactory. Task rows are found by id with taskRow, and the printed
 * text is passed as the assertion message so a failure shows the whole session.
 */
package kd.sit.hcsi.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.SeedLoader;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * The calculation, one test per job, driven through the host as a user would, on the seed
 * calculation/seed-c.json: tasks 10001 (payer 3001, sealed files) / 10002 (payer 3002, unsealed) / 10003 (for the
 * update) / 10004 (closed), the calculation app's results (hcsi_calperson rows) and report 12001.
 */
class CalJobsHostTest {

    /**
     * The path is relative to the project root; seedPath falls back to the parent directory when
     * the working directory is 003_web itself.
     */
    static final String SEED = "003_web/src/test/resources/calculation/seed-c.json";
    /**
     * Offset added to every seeded id, so ids in the tests read as B plus the seed's short number,
     * e.g. TASK1 = B + 10001.
     */
    static final long B = 1970000000000000L;
    static final long TASK1 = B + 10001;
    static final long TASK2 = B + 10002;
    static final long TASK3 = B + 10003;

    /** Each test starts from the seeded rows (the calculation app finished: no task lock is left). */
    @BeforeEach
    void reseed() throws Exception {
        // Runs the host over the seed with no script lines before the seed's rows are loaded
        // directly below.
        Host.run(seedPath(), new ArrayList<String>());
        // Reloads the seed JSON, so statuses, deleted tasks and results changed by an earlier test
        // are back as seeded.
        SeedLoader.load(new String(Files.readAllBytes(Paths.get(seedPath())), StandardCharsets.UTF_8));
        // Drops every mutex lock, so a lock left by an earlier operation cannot make this test's
        // operations refuse a task.
        MutexServiceHelper.clearAll();
    }

    static String seedPath() {
        // Both candidates name the same file; the "../" form resolves when the tests run from
        // inside 003_web.
        return Files.exists(Paths.get(SEED)) ? SEED : "../" + SEED;
    }

    static String run(String... lines) {
        // The returned text holds what the host printed for these lines: tips, errors, confirms,
        // opened forms and downloads, which the tests search.
        return Host.run(seedPath(), Arrays.asList(lines));
    }

    /** The 1-based row of the task in the task list (other seeds' tasks may be listed too). */
    static int taskRow(long taskId) {
        // The lookup reads the first open view, so the task list is opened by a fresh run right
        // before.
        run("list hcsi_sinsurtask");
        List<Map<String, String>> rows = ((AbstractListView) FormRuntime.openViews().get(0)).getShownRows();
        for (int i = 0; i < rows.size(); i++) {
            // Ids are compared as text because shown rows hold string cells; TASK1 matches the row
            // whose id cell is String.valueOf(B + 10001).
            if (String.valueOf(taskId).equals(rows.get(i).get("id"))) {
                // Made 1-based because the scripts' select and link lines count rows from 1.
                return i + 1;
            }
        }
        throw new AssertionError("task " + taskId + " not listed");
    }

    static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    static DynamicObject[] query(String entity, QFilter filter) {
        // filter.toArray gives the array form the helper takes; an empty result means no stored
        // row matches.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filter.toArray());
    }

    static FormView open(String formId) {
        for (FormView v : FormRuntime.openViews()) {
            // A list view also matches on the bill form it lists, so open("hcsi_calperson") finds
            // the person list even though its own form id differs.
            if (formId.equals(v.getFormId()) || v instanceof AbstractListView && formId.equals(((AbstractListView) v).getBillFormId())) {
                return v;
            }
        }
        // Returns null when no open view matches.
        return null;
    }

    @Test
    void taskListNumberLinkOpensThePersonListWithItemColumnsAndSums() {
        // The row position is looked up first because the link line needs it.
        int row = taskRow(TASK1);
        // Linking the number cell of the task row opens that task's person list as the current
        // view.
        String printed = run("list hcsi_sinsurtask", "link number " + row);
        AbstractListView persons = (AbstractListView) FormRuntime.current();
        assertEquals("hcsi_calperson", persons.getBillFormId(), printed);
        assertEquals("社保明细-SSJS-202610-01", persons.getFormShowParameter().getCaption());
        assertEquals("深圳参保单位", ((kd.bos.form.control.Label) persons.getControl("welfarename")).getText());
        List<Map<String, String>> rows = persons.getShownRows();
        assertEquals(2, rows.size(), printed);
        assertEquals("张三", rows.get(0).get("namedb"));
        // Item columns are keyed by the item id as text, so item 5001 is the column B + 5001.
        assertEquals("800", rows.get(0).get(String.valueOf(B + 5001)));
        // sum item 5101 = 5001 + 5003
        assertEquals("1000", rows.get(0).get(String.valueOf(B + 5101)));
        // Summaries are keyed the same way as the item columns and add up both persons of the
        // task.
        assertEquals("1400", persons.getShownSummaries().get(String.valueOf(B + 5001)));
        assertEquals("1750", persons.getShownSummaries().get(String.valueOf(B + 5101)));
    }

    @Test
    void launchOverSealedOrUnsealedFilesEndsInTheLicenceMessage() {
        // payer 3001's files are sealed, payer 3002's are not: the licence stand-in refuses both
        int published = MQFactory.getMessages("sitcs_batchcal_queue").size();
        // Two launches in one session: period 2003 with payer 3001, then period 2004 with payer
        // 3002, each confirmed with btnok and followed by wait 2.
        String printed = run("list hcsi_sinsurtask", "op donothing_launchcal", "set sinsurperiod " + (B + 2003),
                "set welfarepayer [" + (B + 3001) + "]", "click btnok", "wait 2", "op donothing_launchcal",
                "set sinsurperiod " + (B + 2004), "set welfarepayer [" + (B + 3002) + "]", "click btnok", "wait 2");
        assertTrue(printed.contains("tip: 许可校验异常，无法计算，请联系系统管理员确认许可信息。"), printed);
        assertTrue(printed.contains("error: 王五（P003）许可校验异常，无法计算，请联系系统管理员确认许可信息。"), printed);
        // No task may exist for either period after the launches are refused.
        assertEquals(0, query("hcsi_sinsurtask", new QFilter("sinsurperiod", "in", Arrays.asList(B + 2003, B + 2004))).length);
        assertEquals(published, MQFactory.getMessages("sitcs_batchcal_queue").size(), printed);
        // The loading form is never opened because each launch stops before any calculation
        // starts.
        assertTrue(!printed.contains("hcsi_loadingcalculation"), printed);
    }

    @Test
    void updatePersonsAndCalculateEndsInTheLicenceMessageAndFreesTheTasks() {
        int published = MQFactory.getMessages("sitcs_batchcal_queue").size();
        // task 10003 has payer 3001's sealed files, task 10002 payer 3002's unsealed ones
        int row = taskRow(TASK3);
        int row2 = taskRow(TASK2);
        // Updates task 10003, then task 10002, waiting after each; the final export reselects task
        // 10002 after its update.
        String printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_updatecal", "wait 2",
                "select " + row2, "op donothing_updatecal", "wait 2", "select " + row2, "op donothing_exportdetail");
        assertTrue(printed.contains("tip: 许可校验异常，无法计算，请联系系统管理员确认许可信息。"), printed);
        assertTrue(printed.contains("error: 王五（P003）许可校验异常，无法计算，请联系系统管理员确认许可信息。"), printed);
        assertEquals(published, MQFactory.getMessages("sitcs_batchcal_queue").size(), printed);
        // the unaudited results stay, no run is reported, and the lock was given back: the next operation runs
        assertEquals(1, query("hcsi_calperson", new QFilter("sinsurtask", "=", TASK3)).length);
        assertEquals(0, query("hcsi_sinsurgenrecord", new QFilter("sinsurtask", "=", TASK3)).length);
        assertTrue(printed.contains("引出社保明细_"), printed);
    }

    @Test
    void auditAndUnauditTasksChangeThePersonsCalStatus() {
        int row = taskRow(TASK1);
        // The audit opens hcsi_sinsurcalaudit and, once it finishes, sets status 2 on the task and
        // on its person 11001.
        String printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_audit", "wait 2");
        assertTrue(printed.contains("opened form hcsi_sinsurcalaudit"), printed);
        assertTrue(printed.contains("success: 审核成功。"), printed);
        assertEquals("2", load("hcsi_sinsurtask", TASK1).getString("calstatus"));
        assertEquals("2", load("hcsi_calperson", B + 11001).getString("calstatus"));
        // Unaudit puts the task and its person 11002 back to status 0.
        printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_unaudit", "wait 2");
        assertTrue(printed.contains("success: 反审核成功。"), printed);
        assertEquals("0", load("hcsi_sinsurtask", TASK1).getString("calstatus"));
        assertEquals("0", load("hcsi_calperson", B + 11002).getString("calstatus"));
    }

    @Test
    void closeAsksFirstAndTheReportsListLinksToTheFailedDetails() {
        int row = taskRow(TASK2);
        // The log count is taken first: the confirmed close must add at least one entry.
        int logs = kd.bos.servicehelper.log.LogServiceHelper.getLogs().size();
        String printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_close", "confirm yes");
        assertTrue(printed.contains("confirm: 选中的1条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？"), printed);
        assertTrue(kd.bos.servicehelper.log.LogServiceHelper.getLogs().size() > logs);
        // Answering no to the delete prompt cancels it, so task 10002 stays.
        printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_deletetask", "confirm no");
        assertTrue(printed.contains("confirm: 删除选中的1条记录后将无法恢复，确定要删除该记录吗？"), printed);
        assertTrue(printed.contains("answered Cancel"), printed);
        row = taskRow(TASK1);
        // From task 10001's report list, link failcount 1 opens the failed details of the first
        // report, which btnexport then exports.
        printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_viewcalreport", "link failcount 1",
                "click btnexport");
        AbstractListView details = (AbstractListView) FormRuntime.current();
        assertEquals("hcsi_sinsurgendetailf7", details.getBillFormId(), printed);
        assertEquals("参保标准缺少险种项目", details.getShownRows().get(0).get("errormsg"));
        assertTrue(printed.contains("hcsi_sinsurgendetailf7.xlsx"), printed);
        assertTrue(printed.contains("genduration=00:01:30"), printed);
    }

    @Test
    void personListAuditsAndUnauditsTheSelectedPersons() {
        int row = taskRow(TASK1);
        // Only row 1 of the person list is selected, so only that person is audited and the task's
        // status becomes 1 while its other person stays at 0.
        String printed = run("list hcsi_sinsurtask", "link number " + row, "select 1", "op donothing_audit");
        assertTrue(printed.contains("success: 审核成功。"), printed);
        assertEquals("2", load("hcsi_calperson", B + 11001).getString("calstatus"));
        assertEquals("0", load("hcsi_calperson", B + 11002).getString("calstatus"));
        assertEquals("1", load("hcsi_sinsurtask", TASK1).getString("calstatus"));
        // Row 2 was never audited, so the unaudit is refused with the status message.
        printed = run("list hcsi_sinsurtask", "link number " + row, "select 2", "op donothing_unaudit");
        assertTrue(printed.contains("只有状态为已审核且未推送算薪的社保档案才能进行反审核操作"), printed);
        // Task 10001's payer has no display scheme, so changing the scheme is refused with a tip.
        printed = run("list hcsi_sinsurtask", "link number " + row, "op donothing_changedisplaysch");
        assertTrue(printed.contains("tip: 当前参保单位未配置显示方案，请配置完成后重新操作。"), printed);
        // the persons' own list (their F7): a picked row carries the file number (CalPersonF7List)
        printed = run("list hcsi_calperson", "select id=" + (B + 11002));
        assertEquals("F002", ((AbstractListView) FormRuntime.current()).getSelectedRows().get(0).getBillNo(), printed);
    }

    @Test
    void personListAndItsExportFollowThePayersDisplayScheme() throws Exception {
        // scheme DS01 of payer 3003: 员工姓名 (namedb), filenumberdb, 养老个人 (item 5001), the sum item; 5002 hidden
        int row = taskRow(B + 10005);
        String printed = run("list hcsi_sinsurtask", "link number " + row, "op donothing_exportdetail", "confirm yes");
        AbstractListView persons = (AbstractListView) open("hcsi_calperson");
        // The scheme id reaches the person list as its displaySchId custom parameter.
        assertEquals(Long.valueOf(B + 13001), persons.getFormShowParameter().getCustomParam("displaySchId"), printed);
        // Keys of the first shown row give the column order: id, then the scheme's fields in
        // order; item 5002 is absent.
        assertEquals(Arrays.asList("id", "namedb", "filenumberdb", String.valueOf(B + 5001), String.valueOf(B + 5101)),
                new ArrayList<String>(persons.getShownRows().get(0).keySet()));
        // The download URL is the rest of the line after "download: " (10 characters), trimmed.
        String url = printed.substring(printed.indexOf("download: ") + 10).split("\n")[0].trim();
        // Opens the exported workbook from the local file store; try-with-resources closes it
        // after the checks.
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(
                kd.bos.fileservice.LocalFileStore.open(url))) {
            org.apache.poi.ss.usermodel.Row head = book.getSheetAt(0).getRow(0);
            // Cells follow the shown column order with id in cell 0, so namedb is cell 1, item
            // 5001 cell 3 and the sum item cell 4.
            assertEquals("员工姓名", head.getCell(1).getStringCellValue());
            assertEquals("养老个人", head.getCell(3).getStringCellValue());
            assertEquals("王五", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            // the sum item keeps the precision of its items: 500.13 + 100.13
            assertEquals(600.26d, book.getSheetAt(0).getRow(1).getCell(4).getNumericCellValue(), 0.001);
        }
    }

    @Test
    void exportDetailWritesTheWorkbookFromTheTaskListAndThePersonList() {
        int row = taskRow(TASK1);
        // Exporting from a selected task offers a download of the workbook.
        String printed = run("list hcsi_sinsurtask", "select " + row, "op donothing_exportdetail");
        assertTrue(printed.contains("download: ") && printed.contains("引出社保明细_"), printed);
        // With no selection, the export asks for period 2002 and payer 3001 and goes through
        // hcsi_sintaskconfirm; that path writes the file rather than offering a download.
        printed = run("list hcsi_sinsurtask", "op donothing_exportdetail", "set sinsurperiod " + (B + 2002),
                "set welfarepayer [" + (B + 3001) + "]", "op donothing_ok");
        assertTrue(printed.contains("opened form hcsi_sintaskconfirm"), printed);
        assertTrue(printed.contains("file written: ") && printed.contains("引出社保明细_"), printed);
        // From task 10001's person list the export first asks to confirm the number of details,
        // here 2.
        printed = run("list hcsi_sinsurtask", "link number " + row, "op donothing_exportdetail", "confirm yes");
        assertTrue(printed.contains("confirm: 当前操作将引出2张社保明细，确定是否引出？"), printed);
        assertTrue(printed.contains("file written: "), printed);
    }

    @Test
    void reportShowsTheChosenItemsThroughTheExtensionPoint() {
        // Filters the report by period and payer, refreshes it, then chooses item 5001 as the only
        // item shown.
        String printed = run("form hcsi_calpersonrpt", "set period [" + (B + 2002) + "]",
                "set actwelfarepayer [" + (B + 3001) + "]", "op refresh", "set sinsuritem [" + (B + 5001) + "]");
        // The most recently opened view is the list the report shows.
        AbstractListView list = (AbstractListView) FormRuntime.openViews().get(FormRuntime.openViews().size() - 1);
        assertEquals("hcsi_calperson_jh", list.getBillFormId(), printed);
        assertEquals(2, list.getShownRows().size(), printed);
        assertEquals("800", list.getShownRows().get(0).get(String.valueOf(B + 5001)), printed);
        // Item 5002 was not chosen, so the row has no cell for it.
        assertEquals(null, list.getShownRows().get(0).get(String.valueOf(B + 5002)));
    }

    @Test
    void servicesReturnThePersonsAndEndTheCalculationInTheLicenceMessage() {
        // The arguments are a JSON array: a list of period ids, a second id list and the
        // comma-separated fields to return.
        String persons = run("call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.getSocInsurancePersons [["
                + (B + 2002) + "], [" + (B + 7101) + "], \"id,namedb,calstatus\"]");
        assertTrue(persons.contains("\"namedb\":\"张三\""), persons);
        int published = MQFactory.getMessages("sitcs_batchcal_queue").size();
        // Three calls: period 2004 with payer 3001 and with payer 3002, both calc type "1", then
        // period 2002 with payer 3001 and calc type "3".
        String printed = run("call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal ["
                + (B + 2004) + ", [" + (B + 3001) + "], \"1\", {}]",
                "call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal ["
                + (B + 2004) + ", [" + (B + 3002) + "], \"1\", {}]",
                "call kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal ["
                + (B + 2002) + ", [" + (B + 3001) + "], \"3\", {}]");
        // Splitting and subtracting one counts occurrences: three failed calls give four pieces.
        assertEquals(3, printed.split("\"success\":false").length - 1, printed);
        // Two failures carry the plain licence message; the third starts with the person's name
        // and number.
        assertEquals(2, printed.split("\"errorMsgs\":\\[\"许可校验异常，无法计算").length - 1, printed);
        assertTrue(printed.contains("\"errorMsgs\":[\"王五（P003）许可校验异常"), printed);
        assertEquals(published, MQFactory.getMessages("sitcs_batchcal_queue").size());
        // No task is created for period 2004, and task 10001 keeps both its persons.
        assertEquals(0, query("hcsi_sinsurtask", new QFilter("sinsurperiod", "=", B + 2004)).length);
        assertEquals(2, query("hcsi_calperson", new QFilter("sinsurtask", "=", TASK1)).length);
    }
}
