/*
 * Walks the base import for social-insurance files as a user would, then the lists and the change
 * of a file's standard. Each test runs Host scripts on the seed shared with SinsurFileJobsTest. It
 * reads the printed transcript for a template download path, and filled writes rows into that
 * template and saves it as a temporary file. The tests upload that file in the next script, then
 * check the stored standard and base versions with base and value. The main test's steps depend on
 * one another: mode 2 and the change after audit build on the bases that mode 1 stored.
 */
package kd.sit.hcsi.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The bases of files through the host: the base import from the base list in both modes (template downloaded,
 * filled as a user would, uploaded), the import log, the base list and its history, and the change of a file's
 * standard after audit.
 */
class SinSurBaseImportTest {

    /**
     * Runs the given steps on the shared seed and returns the printed transcript.
     */
    static String run(String... lines) {
        return Host.run(SinsurFileJobsTest.SEED, Arrays.asList(lines));
    }

    /**
     * Opens the import in mode 1 for payer 400001 and picks the first standard link in the F7.
     * Tests append the download or upload steps to it with lines.
     */
    static final String[] OPEN_MODE_1 = {"list hcsi_sinsurbase", "op donothing_import", "set radiogroupfield 1",
        "set welfarepayer 400001", "f7 coanddimref", "select entryentity 1", "click btnok"};

    /** Downloads the template of the open import form and writes it with the rows added (cells by column). */
    static Path filled(String out, int firstRow, String[][] rows, String payerName) throws Exception {
        // The transcript prints the template's store path after "download:", and the first match
        // is used.
        Matcher m = Pattern.compile("download: (\\S+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        Path file = Files.createTempFile("base-import", ".xlsx");
        try (InputStream in = LocalFileStore.open(m.group(1)); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // A payer name, when given, replaces the header text so the template names another
            // payer than the one chosen.
            if (payerName != null) {
                Row head = sheet.getRow(0); // a new cell: the template's inline text would stay in the old one
                head.removeCell(head.getCell(0));
                head.createCell(0).setCellValue("参保单位=“" + payerName + "”");
            }
            // firstRow is zero-based. With 6, the second row goes to index 7, which the import
            // reports as 第8行. Null cells are left blank.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(firstRow + r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            // The filled workbook is written to the temporary file, and the downloaded one is left
            // as it was.
            try (OutputStream o = Files.newOutputStream(file)) {
                wb.write(o);
            }
        }
        return file;
    }

    /**
     * A fresh list is built because Arrays.asList cannot grow, and this also leaves OPEN_MODE_1
     * unchanged.
     */
    static List<String> lines(String[] head, String... tail) {
        List<String> all = new ArrayList<String>(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        return all;
    }

    /**
     * Reads one base of a file and welfare type, from either the current version or a history
     * version, with only the fields the asserts need.
     */
    static DynamicObject base(long file, long welfareType, boolean current) {
        return new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("bsed,bsled,insured,status,entryentity.insuranceprop,"
                + "entryentity.numvalue", new QFilter[] {new QFilter("sinsurfile", "=", file),
                    new QFilter("welfaretype", "=", welfareType), new QFilter("iscurrentversion", "=", current)});
    }

    /**
     * Finds the entry for the insurance property and parses its numvalue, or returns null when the
     * base has no such entry.
     */
    static BigDecimal value(DynamicObject base, long prop) {
        for (DynamicObject e : base.getDynamicObjectCollection("entryentity")) {
            if (e.getLong("insuranceprop.id") == prop) {
                return new BigDecimal(e.getString("numvalue"));
            }
        }
        return null;
    }

    // import in mode 1 and 2, the base lists and the change after audit, one run of a user's day
    @Test
    void importStandardsAndBasesThenUpdateBasesAndChangeTheStandard() throws Exception {
        String out = Host.run(SinsurFileJobsTest.SEED, lines(OPEN_MODE_1, "click btndownload"));
        // Picking the standard link fills in its standard, which fixes the template's columns.
        assertTrue(out.contains("changed coanddimref:  -> REF01 上海参保单位关联标准"), out);
        assertTrue(out.contains("changed sinsurstd:  -> STD01 上海社保标准"), out);
        // SF0001 exists in the seed and SF9999 does not, so one row succeeds and one fails.
        Path mode1 = filled(out, 6, new String[][] {
            {"SF0001", "张三", "E001", "2024-01-01", "是", "8000", "9000", null, "否"},
            {"SF9999", "王五", "E009", "2024-01-01", "是", "8000", "8000", null, "否"}}, null);
        out = Host.run(SinsurFileJobsTest.SEED, lines(OPEN_MODE_1, "upload btnupload " + mode1, "click btnok",
                "click viewlog"));
        assertTrue(out.contains("labels: successcount=1, successall=1, failcount=1"), out);
        assertTrue(out.contains("succeedcount=1, failedcount=1, errmsg1=第8行 档案编号SF9999引入失败"), out);
        DynamicObject std = new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("sinsurstd,bsed,status", new QFilter[] {
            new QFilter("sinsurfile", "=", 800001L), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        assertEquals(740001L, std.getLong("sinsurstd.id"));
        DynamicObject pension = base(800001L, 700001L, true);
        // saved and audited (status C) with the audited file
        assertEquals("CC", std.getString("status") + pension.getString("status"));
        // Property 1010 holds the row's 8000 and 1020 its 9000.
        assertEquals(0, new BigDecimal("8000").compareTo(value(pension, 1010L)));
        assertEquals(0, new BigDecimal("9000").compareTo(value(pension, 1020L)));
        assertEquals(Boolean.FALSE, base(800001L, 700002L, true).getBoolean("insured"));

        // mode 2: new bases of the pension from 2024-09-01; a file without bases is refused
        out = run("list hcsi_sinsurbase", "op donothing_import", "set radiogroupfield 2", "click btndownload");
        // In the mode 2 template data starts at index 4, so SF0008 at index 5 is reported as 第6行.
        Path mode2 = filled(out, 4, new String[][] {
            {"SF0001", "张三", "E001", "养老保险", "2024-09-01", "是", "8500", "9500"},
            {"SF0008", "王五", "E003", "养老保险", "2024-09-01", "是", "8500", "9500"}}, null);
        out = run("list hcsi_sinsurbase", "op donothing_import", "set radiogroupfield 2", "upload btnupload " + mode2,
                "click btnok", "click viewlog");
        assertTrue(out.contains("errmsg1=第6行 档案编号SF0008：不存在险种基数设置"), out);
        pension = base(800001L, 700001L, true);
        // The current pension base now holds 8500 and starts on 2024-09-01.
        assertEquals(0, new BigDecimal("8500").compareTo(value(pension, 1010L)));
        assertEquals("2024-09-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(pension.getDate("bsed")));

        // the base list from the file list, and the versions list
        int row = SinsurFileJobsTest.row("hcsi_sinsurfile", "SF0001");
        out = run("list hcsi_sinsurfile", "select " + row, "op donothing_viewsinsurbase", "list hcsi_sinsurfile",
                "select " + row, "op donothing_viewhissinsurbase");
        // The current base shows the mode 2 values. The version list keeps the mode 1 base, which
        // now ends 2024-08-31, the day before the new start.
        assertTrue(out.contains("sinsurfile.number=SF0001 | sinsurfile.name=张三 | welfaretype.name=养老保险 | insured=true | "
                + "personalcontribution=8,500.00 | companycontribution=9,500.00 | bsed=2024-09-01"), out);
        assertTrue(out.contains("\"社保基数设置版本\""), out);
        assertTrue(out.contains("personalcontribution=8,000.00 | companycontribution=9,000.00 | bsed=2024-01-01 | "
                + "bsled=2024-08-31"), out);
        // a base record's file field opens the file (SinsurFileBaseDataEdit view-detail)
        out = run("list hcsi_sinsurbase", "link sinsurfile.number 1", "detail sinsurfile");
        assertTrue(out.contains("opened form hcsi_filebase"), out);

        // the standard changed after audit from 2024-10-01 (a new version of the file's standard)
        row = SinsurFileJobsTest.row("hcsi_sinsurfile", "SF0001");
        // The audited file is changed from 2024-10-01 with a newly picked standard. The first save
        // after audit is refused because row 2 has no bases. Row 2 is then set as not insured and
        // saved again.
        out = run("list hcsi_sinsurfile", "link number " + row, "in hcsi_sinsurfilestd op modifyafteraudit",
                "in hcsi_sinsurfilestd set bsed 2024-10-01", "confirm yes", "in hcsi_sinsurfilestd f7 sinsurstd", "select 1",
                "close", "in hcsi_sinsurfilestd set personalcontribution 8800 #1",
                "in hcsi_sinsurfilestd set companycontribution 9900 #1", "in hcsi_sinsurfilestd op saveafteraudit", "close",
                "in hcsi_sinsurfilestd select entryentity 2", "in hcsi_sinsurfilestd set insured false #2",
                "in hcsi_sinsurfilestd op saveafteraudit");
        assertTrue(out.contains("\"isOnlyView\":\"true\""), out); // the audited file opens for viewing
        assertTrue(out.contains("\"messages\":[\"医疗保险的个人缴费基数未填写。\",\"医疗保险的单位缴费基数未填写。\"]"), out);
        assertTrue(out.contains("[hcsi_sinsurfilestd] operation saveafteraudit: success"), out);
        DynamicObject[] versions = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("bsed,bsled", new QFilter[] {
            new QFilter("boid", "=", std.getLong("id")), new QFilter("iscurrentversion", "=", Boolean.FALSE)}, "bsed");
        // History versions are sorted by bsed. Two are expected, and the first now ends
        // 2024-09-30, the day before the change.
        assertEquals(2, versions.length);
        assertEquals("2024-09-30", new java.text.SimpleDateFormat("yyyy-MM-dd").format(versions[0].getDate("bsled")));
    }

    // the import log list shows how long each import took (SinSurBaseImportLogListPlugin reads modifytime)
    @Test
    void importLogListShowsTheDuration() {
        // The seeded log runs from 10:00:00 to 10:01:05, that is 65 seconds, shown as 1分钟5秒.
        String out = run("call kd.bos.orm.store.SeedLoader.load [\"{'hcsi_surbaseimportlog':[{'id':880901,'billno':'L1',"
                + "'createtime':'2024-01-01 10:00:00','modifytime':'2024-01-01 10:01:05'}]}\"]", "list hcsi_sinsurbase",
                "op donothing_importlog");
        assertTrue(out.contains("id=880901 | billno=L1"), out);
        assertTrue(out.contains("usetime=1分钟5秒"), out);
    }

    // a template whose header does not match the chosen payer fails every row, numbered from the first data row
    @Test
    void templateOfAnotherPayerFailsAllRows() throws Exception {
        String out = Host.run(SinsurFileJobsTest.SEED, lines(OPEN_MODE_1, "click btndownload"));
        // The header names the Beijing payer while the form chose Shanghai. Both rows then fail,
        // at indices 6 and 7, reported as 第7行 and 第8行 and joined by CRLF.
        Path wrong = filled(out, 6, new String[][] {
            {"SF0003", "李四", "E002", "2024-05-01", "是", "6000", "6000", null, "否"},
            {"SF0007", "王五", "E003", "2024-05-01", "是", "6000", "6000", null, "否"}}, "北京参保单位");
        out = Host.run(SinsurFileJobsTest.SEED, lines(OPEN_MODE_1, "upload btnupload " + wrong, "click btnok",
                "click viewlog"));
        assertTrue(out.contains("labels: successcount=0, successall=0, failcount=2"), out);
        assertTrue(out.contains("errmsg1=第7行 填写的参保单位：“北京参保单位”与所选的参保单位：“上海参保单位”不符，请检查后重新填写。\r\n"
                + "第8行 "), out);
        // With every row failed, no file standard is stored for file 800003.
        assertNull(new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("id",
                new QFilter[] {new QFilter("sinsurfile", "=", 800003L)}));
    }
}
