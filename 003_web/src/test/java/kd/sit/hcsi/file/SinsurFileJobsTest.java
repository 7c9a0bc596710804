package kd.sit.hcsi.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The files through the host on the file seed (file/seed.json), as a user would: a new file from the file
 * list, audit and delete on the list, the insurance status change, the file's base page and the person records.
 */
class SinsurFileJobsTest {

    /**
     * Every run boots this seed, so a test sees no changes made by another run.
     */
    static final String SEED = "file/seed.json";

    /**
     * Starts from SEED on each call, like Host.run with the same path.
     */
    static String run(String... lines) {
        return Host.run(SEED, Arrays.asList(lines));
    }

    /** The list row (from 1) that shows this file number, read from the list as the user sees it. */
    static int row(String entity, String number) {
        run("list " + entity);
        // The list opened by the run above is the first open view. Its shown rows follow the
        // list's order, so row numbers are read rather than fixed.
        List<Map<String, String>> rows = ((AbstractListView) FormRuntime.openViews().get(0)).getShownRows();
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).get("number"))) {
                // Returned from 1 because the script's "select N" and "link number N" count from
                // 1.
                return i + 1;
            }
        }
        // Fails loudly instead of letting a test act on some other row.
        throw new IllegalStateException(number + " not listed");
    }

    static DynamicObject file(String number) {
        return new HRBaseServiceHelper("hcsi_sinsurfile").queryOne("number,status,sinsurstatus,bsed,bsled,comment",
                new QFilter[] {new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    // a new file from the file list
    @Test
    void newFileFromTheListSavesFileAndPersonAndOpensIt() {
        // Org and region come before "f7 welfarepayer"; without them the lookup is refused (see
        // the next test). "in hcsi_sinsurperson" sends the next steps to the embedded person form.
        String out = run("list hcsi_sinsurfile", "op new", "set org 100001", "set employeehr 600002",
                "set manageregion 1000001", "f7 welfarepayer", "select 1", "close", "set empgroup 300001",
                "set bsed 2024-08-01", "in hcsi_sinsurperson set registertype 770001",
                "in hcsi_sinsurperson set sinsuraccount SH-B-0002", "op save");
        assertTrue(out.contains("opened form hcsi_sinsurperson [InContainer"), out);
        assertTrue(out.contains("[hcsi_sinsurperson] changed bsed:  -> 2024-08-01"), out); // follows the file's bsed
        FormView base = FormRuntime.current();
        assertEquals("hcsi_filebase", base.getFormId(), out);
        // The number comes from the code rule, so the saved file is found by the id the base page
        // was opened with.
        Long fileId = (Long) base.getFormShowParameter().getCustomParam("sinsur_file_id");
        DynamicObject saved = new HRBaseServiceHelper("hcsi_sinsurfile").queryOne(fileId);
        assertEquals(600002L, saved.getLong("employee.id"));
        assertEquals(500002L, saved.getLong("person.id"));
        assertFalse(saved.getString("number").isEmpty()); // the code rule's number
        assertEquals("李四", saved.getString("name")); // the save operation's default: the employee's name
        DynamicObject person = new HRBaseServiceHelper("hcsi_sinsurperson").queryOne("employee,placeofwelfare,sinsuraccount",
                new QFilter[] {new QFilter("sinsuraccount", "=", "SH-B-0002")});
        assertNotNull(person, out);
        assertEquals(200001L, person.getLong("placeofwelfare.id"));
    }

    // the payer F7 needs the region and the organisation
    @Test
    void welfarePayerLookupWithoutRegionAndOrgIsRefused() {
        String out = run("list hcsi_sinsurfile", "op new", "f7 welfarepayer");
        assertTrue(out.contains("tip: 请先选择社保管理属地。"), out);
        assertTrue(out.contains("tip: 请先选择社保公积金管理组织。"), out);
        assertFalse(out.contains("opened list sitbs_welfarepayer"), out);
    }

    // audit checks the licence (the stand-in refuses a paying file) and audits the file's person record,
    // standard and bases with it; the licence message comes with the audit of a sealed file
    @Test
    void listAuditChecksTheLicenceAndAuditsTheRelatedRecords() {
        // Two audits in one run. 800006 is refused and stays submitted (B). 800012 succeeds with
        // the licence text only as a note.
        String out = run("list hcsi_sinsurfile", "select id=800006", "op audit", "select id=800012", "op audit");
        assertTrue(out.contains("operation failed:  | licence server not available: the stand-in grants no licence"), out);
        assertEquals("B", file("SF0006").getString("status"));
        assertTrue(out.contains("success: licence server not available: the stand-in grants no licence"), out);
        assertEquals("C", file("SF0012").getString("status"));
        // The person record, standard and base audited with SF0012 carry their own ids: 810006,
        // 820012 and 830012.
        assertEquals("C", new HRBaseServiceHelper("hcsi_sinsurperson").queryOne("status", 810006L).getString("status"));
        assertEquals("C", new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("status", 820012L).getString("status"));
        assertEquals("C", new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("status", 830012L).getString("status"));
    }

    // delete refuses a calculated file, and removes an uncalculated one with the person record only it used
    @Test
    void listDeleteRemovesUncalculatedFilesOnly() {
        // 800001 has been calculated and must survive. 800011 is removed together with person
        // record 810005, which no other file uses.
        String out = run("list hcsi_sinsurfile", "select id=800001", "op donothing_delete", "select id=800011",
                "op donothing_delete");
        assertTrue(out.contains("operation failed:  | 社保档案SF0001已参与核算，不能删除。"), out);
        assertNotNull(file("SF0001"));
        assertTrue(out.contains("success: 删除成功。"), out);
        assertNull(file("SF0011"));
        assertNull(new HRBaseServiceHelper("hcsi_sinsurperson").queryOne("id", 810005L));
    }

    // the insurance status change
    @Test
    void changeInsuranceStatusOfTheChosenFiles() {
        // row() runs its own list, so the number is read before the script that uses it.
        int row = row("hcsi_sinsurfile", "SF0004");
        String out = run("list hcsi_sinsurfile", "select " + row, "op do_changesinsurstatus", "set sinsurstatus normal",
                "set bsed 2024-09-01", "set comment 恢复缴费", "op do_changesinsurstatus");
        // The dialog is opened with the file's status and date (seal, 2024-07-01).
        assertTrue(out.contains("\"sinsurstatus\":\"seal\",\"bsed\":\"2024-07-01\",\"ids\":\"[800004]\""), out);
        assertTrue(out.contains("closed hcsi_filechangestatus"), out);
        assertTrue(out.contains("[hcsi_sinsurfile list] success: 操作成功。"), out);
        DynamicObject changed = file("SF0004");
        assertEquals("normal", changed.getString("sinsurstatus"));
        assertEquals("恢复缴费", changed.getString("comment"));
        // the status before the change stays as the history version up to the day before
        DynamicObject old = new HRBaseServiceHelper("hcsi_sinsurfile").queryOne("sinsurstatus,bsled", new QFilter[] {
                new QFilter("boid", "=", 800004L), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("sinsurstatus", "=", "seal")});
        // The old version ends the day before the new date: 2024-09-01 gives 2024-08-31.
        assertEquals("2024-08-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(old.getDate("bsled")));
    }

    // what the dialog is opened with (the common status, the date of the one audited file)
    @Test
    void changeStatusDialogPrefill() {
        int normal = row("hcsi_sinsurfile", "SF0001");
        int seal2 = row("hcsi_sinsurfile", "SF0008");
        int seal = row("hcsi_sinsurfile", "SF0003");
        int saved = row("hcsi_sinsurfile", "SF0005");
        // Three openings in one run. The first uses normal and sealed files, so no status or date
        // is shared. The second mixes a saved file with an audited one. The third uses only the
        // saved file.
        String out = run("list hcsi_sinsurfile", "select " + normal + " " + seal + " " + seal2, "op do_changesinsurstatus",
                "close", "select " + saved + " " + seal, "op do_changesinsurstatus", "close", "select " + saved,
                "op do_changesinsurstatus");
        assertTrue(out.contains("params {\"ids\":\"[800001,800003,800008]\"}"), out); // no status shared by the files
        // The saved file 800005 is left out of ids; only audited SF0003 and its date 2024-05-01
        // remain.
        assertTrue(out.contains("params {\"bsed\":\"2024-05-01\",\"ids\":\"[800003]\"}"), out); // the audited file's date
        // With no audited file chosen, the dialog is refused with this tip.
        assertTrue(out.contains("tip: 只有已审核的数据才能批量进行参保状态变更。"), out);
    }

    // the file's base page
    @Test
    void basePageSubmitUnsubmitAndAudit() {
        int row = row("hcsi_sinsurfile", "SF0005");
        // The order matters: submit, unsubmit, submit again, then validate (the audit). After that
        // the file must still be submitted.
        String out = run("list hcsi_sinsurfile", "link number " + row, "op donothing_submit", "op donothing_unsubmit",
                "op donothing_submit", "op donothing_validate", "op donothing_refresh");
        FormView base = FormRuntime.current();
        assertEquals("hcsi_filebase", base.getFormId());
        assertTrue(out.contains("[hcsi_sinsurfile] operation submit: success"), out);
        assertTrue(out.contains("[hcsi_sinsurfile] operation unsubmit: success"), out);
        // the licence refuses the audit of a paying file: it stays submitted
        assertTrue(out.contains("[hcsi_filebase] operation failed:  | licence server not available"), out);
        assertEquals("B", file("SF0005").getString("status"));
        // the toolbar follows the submitted status
        assertEquals(Boolean.FALSE, base.getVisibility().get("bar_submit"));
        assertEquals(Boolean.TRUE, base.getVisibility().get("validatemap"));
        assertEquals(Boolean.TRUE, base.getVisibility().get("submitlabelap"));
        out = run("list hcsi_sinsurfile", "link number " + row, "op donothing_close");
        assertTrue(out.contains("closed hcsi_filebase"), out);
    }

    // a view being edited blocks submit and audit (SinsurFileBasePlugin)
    @Test
    void basePageRefusesWhileTheFileIsBeingEdited() {
        int row = row("hcsi_sinsurfile", "SF0002");
        // modify puts the embedded file form into editing, which blocks both submit and audit. The
        // status stays A (saved).
        String out = run("list hcsi_sinsurfile", "link number " + row, "in hcsi_sinsurfile op modify", "op donothing_submit",
                "op donothing_validate");
        assertTrue(out.contains("tip: 社保档案页面没有保存，不能进行提交操作。"), out);
        assertTrue(out.contains("tip: 社保档案页面没有保存，不能进行审核操作。"), out);
        assertEquals("A", file("SF0002").getString("status"));
    }

    // the person records
    @Test
    void personRecordShowsTheCertificateAndSaves() {
        int row = row("hcsi_sinsurperson", "SP0001");
        String out = run("list hcsi_sinsurperson", "link number " + row, "set housingfundac GJJ-0009", "op save");
        // The certificate fields are filled from the person when the record is opened, not typed
        // in.
        assertTrue(out.contains("changed certificatetype:  -> ID 身份证"), out);
        assertTrue(out.contains("changed certificatenumber:  -> 310101199001011234"), out);
        DynamicObject person = new HRBaseServiceHelper("hcsi_sinsurperson").queryOne(810001L);
        assertEquals("GJJ-0009", person.getString("housingfundac"));
        assertEquals("310101199001011234", person.getString("certificatenumber"));
    }

    /** A workbook of the import: sheet named by the entity, a key row and a title row, then the rows. */
    static java.nio.file.Path workbook(String entity, String[] keys, String[]... rows) throws Exception {
        // The temporary file is left in place for the upload step to read.
        java.nio.file.Path file = java.nio.file.Files.createTempFile(entity, ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(entity);
            org.apache.poi.ss.usermodel.Row key = sheet.createRow(0);
            // Row 0 holds the keys, with "*" marking required ones. Row 1 holds the titles without
            // "*". Data starts at index 2, so the first data row is sheet row 3 and the second is
            // row 4.
            org.apache.poi.ss.usermodel.Row title = sheet.createRow(1);
            for (int c = 0; c < keys.length; c++) {
                key.createCell(c).setCellValue(keys[c]);
                title.createCell(c).setCellValue(keys[c].replace("*", ""));
            }
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is text, dates included ("2024-11-01").
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        return file;
    }

    // persons (by person + place) and files (by number) imported over existing records
    @Test
    void importPersonsAndFilesOverTheRecords() throws Exception {
        java.nio.file.Path persons = workbook("hcsi_sinsurperson", new String[] {"*person.number", "placeofwelfare.number",
            "registertype.number", "category.number", "sinsuraccount", "housingfundac", "bsed", "comment"},
            new String[] {"E003", "SH", "RT01", "CAT01", "SH-A-7777", "GJJ-7777", "2024-11-01", "引入"},
            new String[] {"E009", "SH", "RT01", "CAT01", "SH-X", "GJJ-X", "2024-11-01", "无此人"});
        String out = run("list hcsi_sinsurfile", "op donothing_importperson", "upload btnupload " + persons, "click btnok");
        // Persons are matched on the person together with placeofwelfare and overwritten.
        assertTrue(out.contains("fields: importtype=overrideperson, keyfields=placeofwelfare"), out);
        // Row 4 is the second data row (E009), which has no person. The first row still imports.
        assertTrue(out.contains("row 4: 基础资料(person)数据不存在或者不在用户权限范围内：编码\"E009\""), out);
        assertTrue(out.contains("引入完成：共2条，成功1条，失败1条。"), out);
        DynamicObject person = new HRBaseServiceHelper("hcsi_sinsurperson").queryOne(810003L);
        assertEquals("SH-A-7777", person.getString("sinsuraccount"));
        assertEquals("2024-11-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(person.getDate("bsed")));

        java.nio.file.Path files = workbook("hcsi_sinsurfile", new String[] {"number", "*person.number", "org.number",
            "welfarepayer.number", "empgroup.number", "sinsurstatus", "bsed", "comment"},
            new String[] {"SF0007", "E003", "ORG01", "WP01", "EG01", "normal", "2024-12-01", "引入变更"});
        out = run("list hcsi_sinsurfile", "op donothing_importfile", "upload btnupload " + files, "click btnok");
        assertTrue(out.contains("引入完成：共1条，成功1条，失败0条。"), out);
        assertEquals("引入变更", file("SF0007").getString("comment"));
    }

    /** The sheet of the workbook the run let the user download. */
    static org.apache.poi.ss.usermodel.Sheet exported(String out) throws Exception {
        // The file name runs up to ".xlsx" with no spaces.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("download: (\\S+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        try (java.io.InputStream in = kd.bos.fileservice.LocalFileStore.open(m.group(1))) {
            // XSSFWorkbook reads the whole stream on construction, so the sheet stays usable after
            // the stream closes.
            return new org.apache.poi.xssf.usermodel.XSSFWorkbook(in).getSheetAt(0);
        }
    }

    // the files with their person data, exported from the chosen rows
    @Test
    void exportFilesWithTheirPersons() throws Exception {
        int row = row("hcsi_sinsurfile", "SF0001");
        org.apache.poi.ss.usermodel.Sheet sheet = exported(run("list hcsi_sinsurfile", "select " + row, "op exportlistwithperson"));
        // getLastRowNum counts from 0: 1 means the header plus one file.
        assertEquals(1, sheet.getLastRowNum()); // one file
        List<String> head = new java.util.ArrayList<String>();
        // Columns are found by the header's keys, so a change in column order does not break the
        // checks.
        sheet.getRow(0).forEach(c -> head.add(c.getStringCellValue()));
        assertEquals("SF0001", sheet.getRow(1).getCell(head.indexOf("number")).getStringCellValue());
        assertTrue(sheet.getRow(1).getCell(head.indexOf("hcsi_sinsurperson.sinsuraccount")).getStringCellValue()
                .startsWith("SH-A-"), head.toString());
    }

    // with no row chosen, the persons of all listed files
    @Test
    void exportPersonsOfTheWholeList() throws Exception {
        org.apache.poi.ss.usermodel.Sheet sheet = exported(run("list hcsi_sinsurfile", "op exportlistperson"));
        List<String> cells = new java.util.ArrayList<String>();
        // getStringCellValue throws on a numeric cell, so every exported cell must be text.
        sheet.forEach(r -> r.forEach(c -> cells.add(c.getStringCellValue())));
        assertTrue(cells.containsAll(Arrays.asList("SP0001", "SP0003")), cells.toString());
    }

    // the history of the file and of its person opens the related page of the seeded multi-view config
    @Test
    void historyOfFileAndPersonOpensTheRelatedPage() {
        String out = run("list hcsi_sinsurfile", "link number " + row("hcsi_sinsurfile", "SF0001"),
                "in hcsi_sinsurfile op showhisversion", "in hcsi_sinsurperson op showhisversion");
        assertTrue(out.contains("opened form hcsi_sinsurperson [InContainer"), out);
        assertTrue(out.contains("opened form sitbs_siderrelatepage"), out);
        // One relate page per showhisversion, one for the file and one for its person.
        assertTrue(out.contains("\"currentRelatePage\":\"20010s\""), out);
        assertTrue(out.contains("\"currentRelatePage\":\"20011s\""), out);
    }

    // the list in lookup mode from a script: "f7type" stays text as SinsurFileList reads it; type 1 hides submitted and
    // abandoned files only
    @Test
    void fileLookupFromTheScript() {
        // The quotes keep f7type as the text "1", which is how the list reads it.
        String out = run("list hcsi_sinsurfile f7type=\"1\"");
        List<String> statuses = new java.util.ArrayList<String>();
        ((AbstractListView) FormRuntime.current()).getShownRows().forEach(row -> statuses.add(row.get("status")));
        // A must be shown, so the check cannot pass on an empty list.
        assertTrue(statuses.contains("A") && !statuses.contains("B") && !statuses.contains("E"), out);
    }

    // the list in lookup mode ("f7type" from the base import's file choice): type 1 hides submitted and abandoned files,
    // type 2 shows audited ones only
    @Test
    void fileLookupFiltersByStatus() {
        for (String type : new String[] {"1", "2"}) {
            String out = run("list hcsi_sinsurbase", "op donothing_import", "set radiogroupfield " + type,
                    "set welfarepayer 400001", "click choosefile");
            assertTrue(out.contains("params {\"f7type\":\"" + type + "\""), out);
            List<Map<String, String>> rows = ((AbstractListView) FormRuntime.current()).getShownRows();
            // Without this, an empty lookup would pass the status loop.
            assertFalse(rows.isEmpty(), out);
            for (Map<String, String> row : rows) {
                String status = row.get("status");
                assertTrue("1".equals(type) ? !"B".equals(status) && !"E".equals(status) : "C".equals(status), out);
            }
        }
    }
}
