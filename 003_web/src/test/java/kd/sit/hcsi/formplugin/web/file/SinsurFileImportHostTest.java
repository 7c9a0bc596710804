/*
 * Runs the file import end to end through the host. The test writes a workbook into a JUnit
 * temporary directory, scripts the list, the import operation, the upload and OK, then checks the
 * stored files and person records, the printed output and the operation log. In the workbook the
 * first row holds field keys, the second holds titles, and data starts on the third row, so the
 * second data row, whose payer is unknown, is reported as row 4. After each test, the rows written
 * for employees 910501 and 910502 are deleted.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Database;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Batch import of files with their person data, as a user does it: the file list's "importdatafile" opens the
 * import start form (SinsurFileImportStartPlugin), the user uploads a workbook and clicks OK; the rows go through
 * SinsurFileBatchImportPlugin: good rows become files with code-rule numbers and person records, a row whose payer
 * does not exist is logged with the module's message and saves nothing.
 */
class SinsurFileImportHostTest {

    /**
     * Column keys in sheet order. The title row repeats each key without its asterisk, and the
     * hcsi_sinsurperson keys feed the person record that is created with each file.
     */
    private static final String[] KEYS = {"number", "*person.number", "org.number", "welfarepayer.number",
        "empgroup.number", "sinsurstatus", "bsed", "hcsi_sinsurperson.registertype.number",
        "hcsi_sinsurperson.category.number", "hcsi_sinsurperson.sinsuraccount", "hcsi_sinsurperson.bsedp"};

    /**
     * JUnit creates this directory for each test, and the workbook is written into it.
     */
    @TempDir
    Path dir;

    @AfterEach
    void dropImported() {
        // Deletes by SQL straight on the tables, for the employees the import maps to, so imported
        // files and persons do not carry over to a later run.
        Database.get().execute("DELETE FROM T_HCSI_SINSURFILE WHERE FEMPLOYEEID IN (910501, 910502)");
        Database.get().execute("DELETE FROM T_HCSI_SINSURPERSON WHERE FEMPLOYEEID IN (910501, 910502)");
    }

    @Test
    void importCreatesNumberedFilesAndLogsTheBadRow() throws Exception {
        // The first row gives bsed as a Date, which is written as a date cell; the other rows give
        // text dates. The second row names a payer that does not exist. The third row gives that
        // same employee a valid file, so each employee ends up with one file.
        Path xlsx = workbook(new Object[][] {
            {null, "IM-E1", "IM-ORG", "IM-WP", "IM-EG", "normal", java.sql.Date.valueOf("2024-05-01"), "IM-RT", "IM-CAT", "SA001", "2024-05-01"},
            {null, "IM-E2", "IM-ORG", "NO-SUCH-WP", "IM-EG", "normal", "2024-05-01", "IM-RT", "IM-CAT", "SA002", "2024-05-01"},
            {null, "IM-E2", "IM-ORG", "IM-WP", "IM-EG", "normal", "2024-06-01", "IM-RT", "IM-CAT", "SA003", "2024-06-01"}});

        // Opens the file list, runs importdatafile, uploads the workbook to btnupload, confirms
        // with btnok and closes; printed holds the host's output, which is used for the message
        // checks.
        String printed = Host.run("file-import/seed-impt.json", Arrays.asList("list hcsi_sinsurfile", "op importdatafile",
                "upload btnupload " + xlsx, "click btnok", "close"));

        HRBaseServiceHelper files = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] saved = files.query("id,number,employee,welfarepayer,bsed,status",
                current(), "number asc");
        // Two of the three rows import, and the bad row saves no file.
        assertEquals(2, saved.length, printed);
        for (DynamicObject file : saved) {
            // The number column is left empty, so a non-empty number shows that one was assigned
            // on import.
            assertFalse(file.getString("number").isEmpty(), printed);
            assertEquals(910201L, file.getLong("welfarepayer.id"));
        }
        DynamicObject[] persons = new HRBaseServiceHelper("hcsi_sinsurperson").query("id,sinsuraccount,placeofwelfare",
                current(), "sinsuraccount asc");
        assertEquals(2, persons.length, printed);
        // Sorted by account, SA002 from the failed row does not appear.
        assertEquals("SA001", persons[0].getString("sinsuraccount"));
        assertEquals("SA003", persons[1].getString("sinsuraccount"));
        assertEquals(910101L, persons[0].getLong("placeofwelfare.id"));

        // The failed row is reported by its sheet row, with the module's missing-data message
        // naming welfarepayer and the code it could not find.
        assertTrue(printed.contains("row 4: 基础资料(welfarepayer)数据不存在或者不在用户权限范围内：编码\"NO-SUCH-WP\""), printed);
        assertTrue(printed.contains("引入完成：共3条，成功2条，失败1条。"), printed);
        assertTrue(printed.contains("file written: tempfile/import/hcsi_sinsurfile_imp-"), printed);
        assertNotNull(saved[0].get("bsed"));
        // the run is in the operation log
        kd.bos.log.api.AppLogInfo log = LogServiceHelper.getLogs().get(LogServiceHelper.getLogs().size() - 1);
        assertEquals("hcsi_sinsurfile_imp", log.getBizObjID());
        assertTrue(log.getOpDescription().startsWith("引入完成：共3条，成功2条，失败1条。"), log.toString());
    }

    /** The current versions of the two employees' records. */
    private static QFilter[] current() {
        return new QFilter[] {new QFilter("employee.id", "in", Arrays.asList(910501L, 910502L)),
            new QFilter("iscurrentversion", "=", Boolean.TRUE)};
    }

    private Path workbook(Object[][] rows) throws Exception {
        Path file = dir.resolve("files.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet("hcsi_sinsurfile_imp");
            CellStyle date = book.createCellStyle();
            date.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Row keys = sheet.createRow(0);
            Row titles = sheet.createRow(1);
            for (int c = 0; c < KEYS.length; c++) {
                keys.createCell(c).setCellValue(KEYS[c]);
                titles.createCell(c).setCellValue(KEYS[c].replace("*", ""));
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    Object v = rows[r][c];
                    if (v instanceof java.util.Date) {
                        row.createCell(c).setCellValue((java.util.Date) v);
                        row.getCell(c).setCellStyle(date);
                    } else if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            book.write(out);
        }
        return file;
    }
}
