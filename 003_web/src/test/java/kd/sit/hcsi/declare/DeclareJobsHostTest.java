/*
 * Drives the declaration record and person forms through DeclareHost. Each test hands run a script
 * of user steps, and run returns the printed transcript of messages, opened forms and operation
 * results. The test then checks that transcript together with reopened views, stored records, sent
 * messages, the app cache and mutex locks. Before every test the seed is reloaded, because the
 * steps abandon, mark and renew records and would otherwise leak into the next test. Where the
 * declaration app would act, the test writes its cache entries and then polls the progress form.
 */
package kd.sit.hcsi.declare;

import static kd.sit.hcsi.declare.DeclareHost.B;
import static kd.sit.hcsi.declare.DeclareHost.PAYER_BJ;
import static kd.sit.hcsi.declare.DeclareHost.PAYER_HB;
import static kd.sit.hcsi.declare.DeclareHost.PERIOD_NOV;
import static kd.sit.hcsi.declare.DeclareHost.PERIOD_OCT;
import static kd.sit.hcsi.declare.DeclareHost.RECORD;
import static kd.sit.hcsi.declare.DeclareHost.click;
import static kd.sit.hcsi.declare.DeclareHost.load;
import static kd.sit.hcsi.declare.DeclareHost.messages;
import static kd.sit.hcsi.declare.DeclareHost.open;
import static kd.sit.hcsi.declare.DeclareHost.poll;
import static kd.sit.hcsi.declare.DeclareHost.query;
import static kd.sit.hcsi.declare.DeclareHost.run;
import static kd.sit.hcsi.declare.DeclareHost.shownRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/**
 * The declarations, one test per job, through the host as a user would, on declaration/seed-d.json: record DR000001
 * (2026-10, 北京参保单位, two persons, an exception file) and locked DR000002 (河北参保单位, one person); the
 * declaration app (sitcs) that consumes the generation messages is not here: its output is seeded where needed.
 */
class DeclareJobsHostTest {

    /**
     * Every test starts from the same seed, since most of them change record or person status.
     */
    @BeforeEach
    void reseed() throws Exception {
        DeclareHost.reseed();
    }

    /** Record list, the exception-file warning ("不再提醒"), lock (refused) / abandon with confirm, the person-list link. */
    @Test
    void recordList() {
        // Steps run in the given order. The cancel on the exception-file warning returns opResult
        // 0. Both records are then selected for lock and for abandon. Only unlocked DR000001 is
        // abandoned. Opening the person list last feeds the label check at the end.
        String printed = run("list hcsi_dclrecord", "link fileexp 1", "op donothing_cancel",
                "select 1 2", "op donothing_lock", "op donothing_abandonment", "confirm yes", "link name 1");
        AbstractListView list = (AbstractListView) open("hcsi_dclrecord");
        assertEquals("DR000001", shownRow(list, RECORD).get("number"));
        assertEquals("", shownRow(list, DeclareHost.RECORD_LOCKED).get("fileexp")); // "0" shown blank
        assertTrue(printed.contains("opened form hcsi_dclrecordstdwarn"), printed);
        assertTrue(printed.contains("returning {\"opResult\":\"0\"}"), printed);
        // The warning's cancel reset the record's flag to "0" and deleted its exception rows, as
        // the next line checks.
        assertEquals("0", load("hcsi_dclrecord", RECORD).getString("fileexp"));
        assertEquals(0, query("hcsi_dclfileexp", new QFilter("dclrecord", "=", RECORD)).length);
        // neither is locked: DR000001 is not declared, DR000002 is locked already
        assertTrue(printed.contains("只有名单申报记录的“锁定状态=未锁定”且“申报状态=已申报/空”的数据才能锁定。"), printed);
        assertTrue(printed.contains("confirm: 废弃后数据将不可恢复，是否继续？"), printed);
        assertTrue(printed.contains("operation failed: 申报名单记录已锁定，不允许废弃。"), printed);
        // Abandon applies only to the unlocked record, so DR000001 ends as D while the locked one
        // keeps lockstatus "1".
        assertEquals("D", load("hcsi_dclrecord", RECORD).getString("dclstatus"));
        assertEquals("1", load("hcsi_dclrecord", DeclareHost.RECORD_LOCKED).getString("lockstatus"));
        // Asking for the lock's holder returns no success when nothing holds the record, so this
        // proves the refused and completed operations left no mutex behind.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(RECORD), "x").isSuccess());
        FormView persons = open("hcsi_dclperson");
        // The person list heads itself with the record's name plus its abandoned status.
        assertEquals("202610北京参保单位增员申报-已废弃", ((Label) persons.getControl("dcl_record_name_val")).getText());
    }

    /** Generation for two payers; one refused (its rule has no business), one record, batches, message, progress. */
    @Test
    void generateRecords() {
        // The count is taken first, so exactly one new message can be asserted whatever the seed
        // already queued.
        int before = messages().size();
        // The period and both payers are set on the generation form, and btnok submits. The two
        // payers are handled one by one.
        String printed = run("list hcsi_dclrecord", "op donothing_gendcrecord", "set period " + PERIOD_NOV,
                "set insuredcompany [" + PAYER_BJ + "," + PAYER_HB + "]", "click btnok");
        DynamicObject[] made = query("hcsi_dclrecord", new QFilter("period", "=", PERIOD_NOV));
        // Only one record is made, because the Hebei payer is refused and produces nothing.
        assertEquals(1, made.length, printed);
        DynamicObject record = made[0];
        assertEquals("202611北京参保单位增员申报", record.getString("name"));
        assertEquals("E", record.getString("dclstatus"));
        assertEquals("0", record.getString("lockstatus"));
        // The new record takes its rule version, display scheme version and standards from the
        // Beijing payer's seeded setup.
        assertEquals(B + 202, record.getLong("sinsurdclrulev.id"));
        assertEquals(B + 902, record.getLong("dcldisplayscmv.id"));
        assertEquals(B + 402, record.getDynamicObjectCollection("mulsinsurstd").get(0).getLong("fbasedataid.id"));
        // The summary counts both payers and the one failure; the failure's reason is listed per
        // payer on the next line.
        assertTrue(printed.contains("共2个参保单位，1个参保单位生成失败"), printed);
        assertTrue(printed.contains("河北参保单位：参保单位未维护已审核可用的申报名单规则"), printed);

        List<Object> sent = messages();
        assertEquals(before + 1, sent.size());
        // The newest message belongs to this generation: a map naming the record, the cache key
        // and the batch id.
        Map<?, ?> message = (Map<?, ?>) sent.get(sent.size() - 1);
        assertEquals(record.getLong("id"), ((Number) message.get("dclRecordId")).longValue());
        ISITAppCache cache = SITAppCache.get((String) message.get("cacheKey"));
        // The batch of file ids is kept in the app cache under batchId as a Base64 string and is
        // decoded here to check that both seeded files are in it.
        List<Long> batch = SerializationUtils.deSerializeFromBase64(cache.get((String) message.get("batchId"), String.class));
        assertTrue(batch.containsAll(Arrays.asList(B + 701, B + 702)), String.valueOf(batch));

        // The progress form starts at one record and 0%, until something writes an end into the
        // cache.
        FormView progress = open("hcsi_dclupdatelist");
        assertEquals("1", ((Label) progress.getControl("sumdclrecordnumlb")).getText());
        assertEquals("生成中（0%）", ((Label) progress.getControl("tipslb")).getText());
        // the declaration app reports its end
        String key = "DclRecordProgress_" + message.get("cacheKey");
        // The progress DTO sits in the cache under "DclRecordProgress_" plus the message's cache
        // key. Setting success to 2 and status 2 and putting it back is what the next poll reads.
        CalTaskProgressInfoDTO done = cache.get(key, CalTaskProgressInfoDTO.class);
        done.setSuccess(2);
        done.setStatus(2);
        cache.put(key, done);
        // Polling fires the progress bar's tick, which rereads the cache. That turns the tip to
        // 100% and shows the finish panel.
        poll(progress, "progressbarap");
        assertEquals("生成中（100%）", ((Label) progress.getControl("tipslb")).getText());
        assertEquals(Boolean.TRUE, progress.getVisibility().get("panelfinish"));
    }

    /** Generation when the record of that period and payer exists: the user confirms the update, the record is renewed; progress in the background. */
    @Test
    void generateAgainUpdatesTheRecord() {
        // The first btnok submits the generation form. The second confirms on the confirm form,
        // which returns "update" for the existing October record. Close shuts the progress while
        // it runs, and bgtask shows the task window.
        String printed = run("list hcsi_dclrecord", "op donothing_gendcrecord", "set period " + PERIOD_OCT,
                "set insuredcompany [" + PAYER_BJ + "]", "click btnok", "click btnok", "close", "bgtask");
        assertTrue(printed.contains("opened form hcsi_dcrecordconfirm"), printed);
        assertTrue(printed.contains("returning {\"radiogroupfield\":\"update\"}"), printed);
        // Renewing resets the record: status E, and both the exception flag and its exception rows
        // cleared.
        DynamicObject record = load("hcsi_dclrecord", RECORD);
        assertEquals("E", record.getString("dclstatus"));
        assertEquals("0", record.getString("fileexp"));
        assertEquals(0, query("hcsi_dclfileexp", new QFilter("dclrecord", "=", RECORD)).length);
        assertTrue(printed.contains("\"dclRecordId\":" + RECORD), printed);
        // the progress closed while running goes to the task window; its click (FloatingDclRecordPlugin) reopens it
        assertTrue(printed.contains("clicked 生成申报名单记录 (running)"), printed);
        // The reopened progress still carries isTaskEnd "false", since nothing has reported an
        // end.
        assertEquals("false", open("hcsi_dclupdatelist").getFormShowParameter().getCustomParam("isTaskEnd"));
    }

    /** Person list by the record's scheme, mark declare / undeclare as batch operations (all rows: confirm); the record's status. */
    @Test
    void personListAndMarkDeclare() {
        // Row 1 is marked alone. Then an empty selection means every row, so a confirm is asked.
        // Both rows are sent, but row 1 is already declared and is refused. Finally row 2 is
        // undeclared.
        String printed = run("list hcsi_dclrecord", "link name 1", "select 1", "op donothing_mark_declare",
                "select", "op donothing_mark_declare", "confirm yes", "select 2", "op donothing_undeclare");
        AbstractListView persons = (AbstractListView) open("hcsi_dclperson");
        Map<String, String> row = shownRow(persons, B + 1101);
        // The fixed columns come first. The last one is keyed by a numeric id and is the column
        // the record's display scheme adds.
        assertEquals(Arrays.asList("id", "sinsurfilev.number", "namedb", "empnumberdb", "dclstatus", "insurtypepropa",
                String.valueOf(B + 601)), Arrays.asList(row.keySet().toArray()));
        assertEquals("赵六", row.get("namedb"));
        assertEquals("养老保险", row.get("insurtypepropa"));
        // The scheme column holds the formatted amount, so only its ending is compared.
        assertTrue(row.get(String.valueOf(B + 601)).endsWith("8000.00"), row.toString());
        assertEquals("增员", ((Label) persons.getControl("modify_type_val")).getText());
        assertTrue(printed.contains("batch operation donothing_mark_declare: 1 row(s) in 1 batch(es)"), printed);
        assertTrue(printed.contains("confirm: 当前操作将对全部名单执行标记申报操作，是否继续？"), printed);
        assertTrue(printed.contains("batch operation donothing_mark_declare: 2 row(s) in 1 batch(es)"), printed);
        assertTrue(printed.contains("batch operation donothing_undeclare: 1 row(s) in 1 batch(es)"), printed);
        // the first person was marked already; the record follows its persons (writeBackDclRecordStatus)
        assertTrue(printed.contains("batch 1: 1 done | 只有“申报状态为未申报”的数据才能标记申报。"), printed);
        // After all steps the first person stays A and the second, undeclared, is C. The record's
        // status, worked out from its persons, is B.
        assertEquals("A", load("hcsi_dclperson", B + 1101).getString("dclstatus"));
        assertEquals("C", load("hcsi_dclperson", B + 1102).getString("dclstatus"));
        assertEquals("B", load("hcsi_dclrecord", RECORD).getString("dclstatus"));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(RECORD), "x").isSuccess());
    }

    /** Update persons, the progress, then the changed persons report (tabs, export). */
    @Test
    void updatePersonsAndChangedPersonsReport() throws Exception {
        // Updating persons sends a message for the record and opens the progress form titled for
        // the update.
        String printed = run("list hcsi_dclrecord", "link name 1", "op donothing_update_person");
        assertTrue(printed.contains("\"dclRecordId\":" + RECORD), printed);
        FormView progress = open("hcsi_dclupdatelist");
        assertEquals("更新申报名单", ((Label) progress.getControl("title")).getText());
        // The progress form gets the cache key as a custom parameter, and the same key names the
        // app cache whose entries the form reads at the end.
        String cacheKey = (String) progress.getFormShowParameter().getCustomParam("cacheKey");
        // the declaration app's output: the changed files and the end of the progress
        ISITAppCache cache = SITAppCache.get(cacheKey);
        // After the end the form reads these keys: file ids added, deleted and updated, plus the
        // records that have exception files.
        cache.put("addFiles", JSONArray.parseArray("[" + (B + 701) + "]"));
        cache.put("deleteFiles", JSONArray.parseArray("[" + (B + 702) + "]"));
        cache.put("updateFiles", new JSONArray());
        cache.put("hcsi_dclfileexp", JSONArray.parseArray("[" + RECORD + "]"));
        // One exception row is saved for the record and file 701, so the exception list shows
        // exactly that row.
        HRBaseServiceHelper expHelper = new HRBaseServiceHelper("hcsi_dclfileexp");
        DynamicObject exp = expHelper.generateEmptyDynamicObject();
        exp.set("dclrecord", RECORD);
        exp.set("sinsurfilev", B + 701);
        expHelper.saveOne(exp);
        // Status 2 marks the run as ended, so the poll shows the report and exception-file
        // buttons.
        CalTaskProgressInfoDTO done = cache.get("DclRecordProgress_" + cacheKey, CalTaskProgressInfoDTO.class);
        done.setStatus(2);
        cache.put("DclRecordProgress_" + cacheKey, done);
        poll(progress, "progressbarap");
        assertEquals(Boolean.TRUE, progress.getVisibility().get("viewreport"));
        // the files whose standard differs from the payer's (exception files) open in their own list, with export
        assertEquals(Boolean.TRUE, progress.getVisibility().get("viewexpfiile"));
        click(progress, "viewexpfiile");
        AbstractListView expFiles = (AbstractListView) open("hcsi_dclfileexp");
        // The exception files open in their own list layout, whose export button runs the HR list
        // export.
        assertEquals("hcsi_dclfileexpf7", expFiles.getFormId());
        assertEquals("DSF001", shownRow(expFiles, exp.getLong("id")).get("sinsurfilev.number"));
        assertTrue(click(expFiles, "btnexport").contains("operation export_from_list_hr"));
        expFiles.close();

        // The report's tab titles count the cache arrays: one id added, one deleted, none updated.
        click(progress, "viewreport");
        FormView report = open("hcsi_dclpersonupdated");
        assertEquals("新增1人", ((TabPage) report.getControl("tabaddap")).getText().getLocaleValue());
        assertEquals("删除1人", ((TabPage) report.getControl("tabdelap")).getText().getLocaleValue());
        assertEquals("更新0人", ((TabPage) report.getControl("tabupdateap")).getText().getLocaleValue());
        String exported = click(report, "btnexport");
        // The download path may or may not be quoted, and it ends in .xlsx. The first group takes
        // it without the quote.
        Matcher url = Pattern.compile("download: \"?([^\"\\s]+\\.xlsx)").matcher(exported);
        assertTrue(url.find(), exported);
        try (InputStream in = LocalFileStore.open(url.group(1)); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // There is one sheet per tab, with the header in row 0. The update sheet has no data
            // row, so row 1 is null.
            assertEquals("DSF001", book.getSheet("新增人员").getRow(1).getCell(0).getStringCellValue());
            assertEquals("DSF002", book.getSheet("删除人员").getRow(1).getCell(0).getStringCellValue());
            assertNull(book.getSheet("更新人员").getRow(1));
        }
    }

    /** Export persons from the person list (xlsx) and of two records from the record list (zip). */
    @Test
    void exportPersons() throws Exception {
        // Exporting from one record's person list gives a single workbook.
        String printed = run("list hcsi_dclrecord", "link name 1", "op donothing_export_person");
        Matcher url = Pattern.compile("download: (\\S+\\.xlsx)").matcher(printed);
        assertTrue(url.find(), printed);
        try (InputStream in = LocalFileStore.open(url.group(1)); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row head = sheet.getRow(0);
            // Cells 0, 1 and 6 are the serial-number, file-number and pension-base headers. Row 1
            // is the first person, still undeclared.
            assertEquals("序号", head.getCell(0).getStringCellValue());
            assertEquals("档案编号", head.getCell(1).getStringCellValue());
            assertEquals("养老个人缴费基数", head.getCell(6).getStringCellValue());
            assertEquals("DSF001", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("未申报", sheet.getRow(1).getCell(4).getStringCellValue());
        }
        // Each export also writes an export log entry for the person entity.
        DynamicObject[] logs = query("bos_exportlog", new QFilter("entity", "=", "hcsi_dclperson"));
        assertTrue(logs.length > 0);

        // With both records selected on the record list, the export gives one workbook per record,
        // packed in a zip.
        printed = run("list hcsi_dclrecord", "select 1 2", "op donothing_export_person");
        Matcher zip = Pattern.compile("download: (\\S+\\.zip)").matcher(printed);
        assertTrue(zip.find(), printed);
        int files = 0;
        try (ZipInputStream in = new ZipInputStream(LocalFileStore.open(zip.group(1)))) {
            while (in.getNextEntry() != null) {
                files++;
            }
        }
        // Two entries: one per selected record.
        assertEquals(2, files);
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(RECORD), "x").isSuccess());
    }

    /** The rule form: a new row gets the default scheme, a repeated business name is cleared, no add-on clears types. */
    @Test
    void declarationRule() {
        // The rule is opened by its id. A new row is added, and every "#2" targets that second
        // row. A repeated business name, then a 险种 flag switched on, given a type and switched
        // off, is what the asserts below follow.
        String printed = run("list hcsi_sinsurdclrule", "form hcsi_sinsurdclrule pkid=" + DeclareHost.RULE, "op newentry",
                "set dclbusinessname 增员申报 #2", "set haswelfaretype 1 #2", "set welfaretypemul [" + (B + 501) + "] #2",
                "set haswelfaretype 0 #2");
        FormView rule = open("hcsi_sinsurdclrule");
        assertEquals(2, rule.getModel().getEntryEntity("entryentity").size(), printed);
        DynamicObject row = rule.getModel().getEntryEntity("entryentity").get(1);
        // A new row is given the default display scheme without the user picking one.
        assertTrue(row.getBoolean("dcldisplayscm.isdefaultscheme"), printed);
        assertTrue(printed.contains("tip: 申报业务名称不能重复。"), printed);
        // A cleared name may come back as null or as empty, so both count as cleared.
        assertEquals("", row.getString("dclbusinessname") == null ? "" : row.getString("dclbusinessname"));
        assertTrue(row.getDynamicObjectCollection("welfaretypemul").isEmpty(), printed);
    }

    /** A stored rule whose row has 险种 saves again as it is, then with a new row; its version keeps the 险种. */
    @Test
    void declarationRuleSaves() {
        // The stored rule is saved unchanged, then saved again with a third row of 变动类型 C. Both
        // saves must succeed.
        String printed = run("form hcsi_sinsurdclrule pkid=" + DeclareHost.RULE_INSUR, "op save", "op newentry",
                "set dclbusinessname 基数调整申报 #3", "set modifytype C #3", "op save");
        // The split keeps trailing empties with -1, so the piece count minus one is the number of
        // occurrences. Two successes give three pieces.
        assertEquals(2, printed.split("operation save: success", -1).length - 1, printed);
        // Querying by boid returns every row sharing that id. Two are expected, and each must have
        // three rule rows, with row 2 still holding its 险种.
        DynamicObject[] rows = query("hcsi_sinsurdclrule", new QFilter("boid", "=", DeclareHost.RULE_INSUR));
        assertEquals(2, rows.length);
        for (DynamicObject rule : rows) {
            assertEquals(3, rule.getDynamicObjectCollection("entryentity").size());
            assertEquals(B + 501, rule.getDynamicObjectCollection("entryentity").get(1)
                    .getDynamicObjectCollection("welfaretypemul").get(0).getLong("fbasedataid_id"));
        }
    }
}
