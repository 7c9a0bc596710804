package kd.sit.hcsi.declare;

import static kd.sit.hcsi.declare.DeclareHost.PAYER_BJ;
import static kd.sit.hcsi.declare.DeclareHost.PAYER_TJ;
import static kd.sit.hcsi.declare.DeclareHost.PERIOD_NOV;
import static kd.sit.hcsi.declare.DeclareHost.PERIOD_OCT;
import static kd.sit.hcsi.declare.DeclareHost.RECORD;
import static kd.sit.hcsi.declare.DeclareHost.RECORD_LOCKED;
import static kd.sit.hcsi.declare.DeclareHost.load;
import static kd.sit.hcsi.declare.DeclareHost.query;
import static kd.sit.hcsi.declare.DeclareHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/** The checks, refusals and messages the declaration jobs rest on (seed declaration/seed-d.json). */
class DeclareRulesHostTest {

    /**
     * Every test changes seeded records, deletes rows or takes locks, so each one starts again
     * from the declaration seed.
     */
    @BeforeEach
    void reseed() throws Exception {
        DeclareHost.reseed();
    }

    /**
     * Sets one field of a seeded declaration record before a run, so the scripted steps start from
     * that state.
     */
    private static void setRecord(long id, String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject record = helper.loadSingle(id);
        record.set(field, value);
        helper.updateOne(record);
    }

    /** Generation form: opened only from a page, period and payer required, a payer without standard refused. */
    @Test
    void generateFormChecks() {
        // The steps hit each check in turn: opening the form directly is cancelled; from the list,
        // OK without a period, then without a payer, then with a payer that has no standard.
        String printed = run("form hcsi_generatedclrecord", "list hcsi_dclrecord", "op donothing_gendcrecord",
                "click btnok", "set period " + PERIOD_NOV, "click btnok", "set insuredcompany [" + PAYER_TJ + "]",
                "click btnok", "f7 insuredcompany");
        assertTrue(printed.contains("not opened (a plug-in cancelled it): hcsi_generatedclrecord"), printed);
        assertTrue(printed.contains("tip: 请按要求填写“社保期间”。"), printed);
        assertTrue(printed.contains("tip: 请按要求填写“实际参保单位”。"), printed);
        assertTrue(printed.contains("error: 参保单位未关联参保标准，无法生成申报名单记录。"), printed);
        // the payer F7 offers only payers with an audited, enabled declaration rule
        assertTrue(printed.contains("WP-D1") && !printed.contains("| number=WP-D2"), printed);
        // None of the refused attempts may leave a November record behind.
        assertEquals(0, query("hcsi_dclrecord", new QFilter("period", "=", PERIOD_NOV)).length);
    }

    /** A locked record of that period and payer is not generated again; no confirm, the record stays. */
    @Test
    void lockedRecordIsNotRegenerated() {
        // "1" is the locked state; the unlock test reads "0" after unlocking and the lock test
        // reads "1" after locking.
        setRecord(RECORD, "lockstatus", "1");
        String printed = run("list hcsi_dclrecord", "op donothing_gendcrecord", "set period " + PERIOD_OCT,
                "set insuredcompany [" + PAYER_BJ + "]", "click btnok");
        assertTrue(printed.contains("北京参保单位：在本期间的全部申报名单记录均为 “已锁定”状态，不允许重复生成。"), printed);
        assertFalse(printed.contains("hcsi_dcrecordconfirm"), printed);
        // "C" is the status the record was seeded with; a refused generation leaves it unchanged.
        assertEquals("C", load("hcsi_dclrecord", RECORD).getString("dclstatus"));
    }

    /** Records held by another controlled operation are left out, with the lock messages (record and person list). */
    @Test
    void mutexLocks() {
        // Holds RECORD under another operation's key, as if a person-list update were running on
        // it.
        MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(RECORD), "donothing_update_person");
        // Lock record 1 alone (refused), then unlock records 1 and 2 together (one refused, one
        // done), then mark the person list of record 1 (refused).
        String printed = run("list hcsi_dclrecord", "select 1", "op donothing_lock", "select 1 2", "op donothing_unlock",
                "close", "link name 1", "select 1", "op donothing_mark_declare");
        assertTrue(printed.contains("tip: 编码为DR000001的申报记录：正在更新名单中，不能进行锁定操作。"), printed);
        assertTrue(printed.contains("operation donothing_unlock (donothing): success"), printed);
        // The batch result counts both selected records: two in total, one unlocked, one refused
        // with the lock message.
        assertTrue(printed.contains("\"title\":\"共2条数据，撤销锁定成功1条，失败1条\",\"messages\":[\"编码为DR000001的申报记录：正在更新名单中，不能进行撤销锁定操作。\"]"), printed);
        assertTrue(printed.contains("tip: 当前申报记录正在更新名单中，无法进行标记申报操作。"), printed);
        // the other operation's lock is still held, the record without it is free again
        assertEquals("donothing_update_person", MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord",
                String.valueOf(RECORD), "x").getData().getOpKey());
        // The unlock of RECORD_LOCKED releases its own lock when it ends, so no lock is left on
        // it.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(RECORD_LOCKED), "x").isSuccess());
    }

    /** Person list refusals: update on an abandoned record, marking a record without persons, exporting nothing. */
    @Test
    void personListRefusals() {
        // "D" is the abandoned status named in the refusal below.
        setRecord(RECORD, "dclstatus", "D");
        // With no persons left, RECORD_LOCKED has nothing to mark as declared and nothing to
        // export.
        new HRBaseServiceHelper("hcsi_dclperson").deleteByFilter(new QFilter("dclrecord", "=", RECORD_LOCKED).toArray());
        String printed = run("list hcsi_dclrecord", "link name 1", "op donothing_update_person",
                "list hcsi_dclrecord", "link name 2", "op donothing_mark_declare", "confirm yes",
                "list hcsi_dclrecord", "select 2", "op donothing_export_person");
        assertTrue(printed.contains("tip: 社保申报记录为“已废弃”或“已锁定”状态，不能更新名单。"), printed);
        // The update form must never open once the refusal is shown.
        assertFalse(printed.contains("hcsi_dclupdatelist"), printed);
        assertTrue(printed.contains("tip: 当前操作无名单数据可以申报。"), printed);
        assertTrue(printed.contains("tip: 暂无数据可以引出。"), printed);
        // A refused operation must not leave RECORD_LOCKED locked.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", String.valueOf(RECORD_LOCKED), "x").isSuccess());
    }

    /** The exception-file link: with no exception rows left the flag is cleared; "查看详情" lists the files. */
    @Test
    void exceptionFiles() {
        String printed = run("list hcsi_dclrecord", "link fileexp 1", "op donothing_show_detail", "close");
        assertTrue(printed.contains("opened list hcsi_dclfileexp"), printed);
        assertTrue(printed.contains("sinsurfilev.number=DSF001"), printed);

        // Removing the exception rows makes the next click of the link clear the record's fileexp
        // flag.
        new HRBaseServiceHelper("hcsi_dclfileexp").deleteByFilter(new QFilter("dclrecord", "=", RECORD).toArray());
        printed = run("list hcsi_dclrecord", "link fileexp 1");
        assertTrue(printed.contains("tip: 暂无异常名单。"), printed);
        assertEquals("0", load("hcsi_dclrecord", RECORD).getString("fileexp"));
    }

    /** Exporting two records: a record whose scheme has no columns does not take the other record's columns away. */
    @Test
    void exportKeepsEachRecordsSchemeColumns() throws Exception {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject locked = helper.loadSingle(RECORD_LOCKED);
        // RECORD_LOCKED is given scheme B+903, so the two selected records are exported with
        // different schemes.
        locked.set("dcldisplayscmv", DeclareHost.B + 903);
        helper.updateOne(locked);
        String printed = run("list hcsi_dclrecord", "select 1 2", "op donothing_export_person");
        Matcher zip = Pattern.compile("download: (\\S+\\.zip)").matcher(printed);
        assertTrue(zip.find(), printed);
        try (ZipInputStream in = new ZipInputStream(LocalFileStore.open(zip.group(1)))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // The wrapper's close does nothing, so whatever the workbook closes, the zip
                // stream stays open for getNextEntry.
                XSSFWorkbook book = new XSSFWorkbook(new java.io.FilterInputStream(in) {
                    @Override
                    public void close() {
                        // the next entry follows in the same stream
                    }
                });
                // Cell 1 of row 0 is the second header column. It differs between the two schemes,
                // so it shows which columns each file got.
                String second = book.getSheetAt(0).getRow(0).getCell(1).getStringCellValue();
                assertEquals(entry.getName().startsWith("202610北京") ? "档案编号" : "参保险种", second, entry.getName());
            }
        }
    }

    /** The record list filtered (as from its filter panel) by the display scheme's or the standard's name. */
    @Test
    void recordListFiltersByNames() {
        // a third record of neither that name
        kd.bos.orm.store.SeedLoader.load("{'hcsi_dclrecord':[{'id':" + (RECORD + 2) + ",'number':'DR000003','period':"
                + PERIOD_OCT + ",'insuredcompany':" + PAYER_BJ + ",'dcldisplayscmv':" + (DeclareHost.B + 903) + "}]}");
        // Each filter must match exactly two of the three records; the record added above matches
        // neither name.
        for (QFilter filter : new QFilter[] {new QFilter("dcldisplayscmv.name", "=", "增员名单方案"),
                new QFilter("mulsinsurstd.fbasedataid.name", "=", "北京社保标准")}) {
            run();
            kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
            p.setBillFormId("hcsi_dclrecord");
            p.setFormId("bos_list");
            // Added as a list filter parameter, the way a filter chosen in the filter panel
            // reaches the list.
            p.getListFilterParameter().getQFilters().add(filter);
            kd.bos.mvc.FormRuntime.open(p, null);
            kd.bos.mvc.list.AbstractListView list = (kd.bos.mvc.list.AbstractListView) DeclareHost.open("hcsi_dclrecord");
            assertEquals(2, list.getShownRows().size(), filter.toString());
        }
    }

    /**
     * Unlock and lock: DR000002 unlocked (twice: refused); DR000001 declared in full (record status A) and locked: its
     * person list refuses the update and the undeclare.
     */
    @Test
    void lockedRecordRefusesUpdateAndUndeclare() {
        // The second unlock finds the record already unlocked and is refused.
        String printed = run("list hcsi_dclrecord", "select 2", "op donothing_unlock", "op donothing_unlock");
        assertEquals("0", load("hcsi_dclrecord", RECORD_LOCKED).getString("lockstatus"));
        assertTrue(printed.contains("operation failed: 只有锁定状态为已锁定的数据才能撤销锁定。"), printed);
        // Declaring every person of record 1 sets its status to A. Once locked, it refuses both
        // the update and the undeclare.
        printed = run("list hcsi_dclrecord", "link name 1", "op donothing_mark_declare", "confirm yes",
                "list hcsi_dclrecord", "select 1", "op donothing_lock", "link name 1", "op donothing_update_person",
                "select 1", "op donothing_undeclare");
        assertEquals("A", load("hcsi_dclrecord", RECORD).getString("dclstatus"));
        assertEquals("1", load("hcsi_dclrecord", RECORD).getString("lockstatus"));
        assertTrue(printed.contains("tip: 社保申报记录为“已废弃”或“已锁定”状态，不能更新名单。"), printed);
        // "0 done" means the undeclare changed nothing in its only batch.
        assertTrue(printed.contains("batch 1: 0 done | 只有“申报名单记录的锁定状态=未锁定”且“名单的申报状态=已申报”的数据才能撤销申报。"), printed);
    }

    /**
     * Rule save refusals: per row (an empty field, a scheme or 险种 deleted meanwhile), per 变动类型 (two rows not
     * naming 险种; rows naming and not naming 险种; a 险种 named twice); the rule stays as stored.
     */
    @Test
    void ruleSaveRefusals() {
        // Rows 3 to 6 are added to the stored two-row rule. Row 5 names 险种 B+501 and scheme B+903;
        // row 6 has no business name.
        run("form hcsi_sinsurdclrule pkid=" + DeclareHost.RULE_INSUR, "op newentry", "set dclbusinessname 增员二 #3",
                "set modifytype A #3", "op newentry", "set dclbusinessname 减员二 #4", "set modifytype B #4",
                "op newentry", "set dclbusinessname 减员三 #5", "set modifytype B #5", "set haswelfaretype 1 #5",
                "set welfaretypemul [" + (DeclareHost.B + 501) + "] #5", "set dcldisplayscm " + (DeclareHost.B + 903) + " #5",
                "op newentry", "set modifytype C #6");
        // Deleted after the rows reference them, so the save finds a scheme and a 险种 that no
        // longer exist.
        new HRBaseServiceHelper("hcsi_dcldisplayscm").delete(new Object[] {DeclareHost.B + 903});
        new HRBaseServiceHelper("sitbs_welfaretype").delete(new Object[] {DeclareHost.B + 501});
        DeclareHost.open("hcsi_sinsurdclrule").invokeOperation("save");
        String printed = String.join("\n", kd.bos.mvc.FormRuntime.drain());
        String[] messages = {"请填写“申报名单规则”第6行：申报业务名称。", "“申报名单规则”第5行：显示方案不存在。",
                "“申报名单规则”第2行：存在险种被删除，请重新选择险种。", "“申报名单规则”第5行：存在险种被删除，请重新选择险种。",
                "相同的变动类型不允许同时存在多条【是否指定险种=否】的规则，请检查变动类型=增员规则。",
                "相同的变动类型不允许同时存在【是否指定险种=是】和【是否指定险种=否】的规则，请检查变动类型=减员的规则。",
                "相同变动类型的规则“指定险种”不允许重叠，请检查变动类型=减员的规则。"};
        for (String message : messages) {
            assertTrue(printed.contains(message), printed);
        }
        // The refused save leaves the stored rule with its two original rows.
        assertEquals(2, load("hcsi_sinsurdclrule", DeclareHost.RULE_INSUR).getDynamicObjectCollection("entryentity").size());
        // confirmchange must report the same messages and store nothing either.
        DeclareHost.open("hcsi_sinsurdclrule").invokeOperation("confirmchange");
        String changed = String.join("\n", kd.bos.mvc.FormRuntime.drain());
        for (String message : messages) {
            assertTrue(changed.contains(message), changed);
        }
        assertEquals(2, load("hcsi_sinsurdclrule", DeclareHost.RULE_INSUR).getDynamicObjectCollection("entryentity").size());
    }
}
