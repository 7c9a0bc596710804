/*
 * Drives the adjust feature end to end through Host.run scripts and checks the printed transcript
 * for expected messages and rows. Each script line is one user action, such as opening the
 * calculated-person list, selecting rows, running an operation or setting a dialog cell. After
 * each script, stored adjustments, result entries and adjust records are read back through
 * HRBaseServiceHelper to confirm what was saved. Each test works on its own calculation task id,
 * so their stored data do not overlap.
 */
package kd.sit.hcsi.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Adjust data through the host as a user works: adjusting calculated persons, the view of adjusted data, the
 * adjust records and the adjust-data import, each on its own task of the seed adjust-push/seed-ap.json.
 * Items: 7105001 (standard rounds it to 0.01), 7105002 (no standard rule: the item's own HALF_UP, 2 decimals),
 * 7105003 (standard rounds it to whole yuan).
 */
class AdjustDataHostTest {

    /**
     * Seed resource handed to every script run; all task, person, file and item ids used below
     * come from it.
     */
    private static final String SEED = "adjust-push/seed-ap.json";

    /**
     * Runs the lines in order against the seed and returns everything the host printed, which the
     * tests search with contains.
     */
    private static String run(String... lines) {
        return Host.run(SEED, Arrays.asList(lines));
    }

    private static String openList(long taskId) {
        return "list hcsi_calperson formId=hcsi_calpersonlist taskId=" + taskId;
    }

    /** The adjustments of a task: "file number/item id" -> value. */
    private static Map<String, String> adjustments(long taskId) {
        // A TreeMap sorts its keys, so toString gives a stable order, e.g. {APF001/7105001=888.89,
        // APF002/7105002=1700.46}.
        Map<String, String> values = new java.util.TreeMap<String, String>();
        for (DynamicObject row : new HRBaseServiceHelper("hcsi_sinsuradjdata").queryOriginalCollection(
                "sinsurfile.number,insuranceitem.id,adjvalue", new QFilter[] {new QFilter("sinsurtask.id", "=", taskId)})) {
            // stripTrailingZeros and toPlainString drop the stored scale. For example, 888.8900
            // prints as 888.89, and 100.00 prints as 100 rather than 1E+2.
            values.put(row.getString("sinsurfile.number") + "/" + row.getLong("insuranceitem.id"),
                    row.getBigDecimal("adjvalue").stripTrailingZeros().toPlainString());
        }
        return values;
    }

    /** The result entry of a calculated person for an item. */
    private static DynamicObject result(long personId, long itemId) {
        DynamicObject person = new HRBaseServiceHelper("hcsi_calperson").loadSingle(personId);
        // Scans the person's entry rows for the item id and returns the first match, or null when
        // the person has no entry for that item.
        for (DynamicObject entry : (DynamicObjectCollection) person.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("insuranceitem.id") == itemId) {
                return entry;
            }
        }
        return null;
    }

    private static FormView open(String formId) {
        // Keeps the last open view with that form id, in the runtime's order, so a later open copy
        // wins over an earlier one; returns null when none is open.
        FormView found = null;
        for (FormView v : FormRuntime.openViews()) {
            if (formId.equals(v.getFormId()) && !v.isClosed()) {
                found = v;
            }
        }
        return found;
    }

    @Test
    void adjustSelectedPersonsRoundsTheValuesAndSavesResultsRecordsAndAdjustments() {
        // The values carry three decimals so the rounding shows: 888.888 for 7105001 becomes
        // 888.89 under the standard's 0.01 rule, and 1700.456 for 7105002 becomes 1700.46 by the
        // item's own HALF_UP.
        String printed = run(openList(7110001), "select 1 2", "op donothing_adjustdetail",
                "in hcsi_sinsurresultadjtmp set 7105001 888.888 #1",
                "in hcsi_sinsurresultadjtmp set 7105002 1700.456 #2",
                "in hcsi_sinsurresultadjtmp set memo 补缴 #2",
                "op donothing_save", "op donothing_close");

        assertTrue(printed.contains("success: 保存成功。"), printed);
        assertTrue(printed.contains("closed hcsi_sinsurresultadj"), printed);
        // the person list is refreshed with the adjusted results
        assertTrue(printed.contains("7105001=888.89 | 7105002=1600"), printed);
        // The item a person did not adjust keeps its calculated value: 1600 for the first person's
        // 7105002 and 600 for the second person's 7105001.
        assertTrue(printed.contains("7105001=600 | 7105002=1700.46"), printed);
        // Only the two edited cells become adjustments, keyed by file number: APF001 for dialog
        // row 1 and APF002 for row 2.
        assertEquals("{APF001/7105001=888.89, APF002/7105002=1700.46}", adjustments(7110001).toString());
        DynamicObject adjusted = result(7111012L, 7105002L);
        // compareTo ignores scale, so 1700.46 also matches a stored 1700.4600.
        assertEquals(0, new BigDecimal("1700.46").compareTo(adjusted.getBigDecimal("amountvalue")));
        // The adjusted entry's datasrc becomes R, while the same person's untouched 7105001 keeps
        // C.
        assertEquals("R", adjusted.getString("datasrc"));
        assertEquals("C", result(7111012L, 7105001L).getString("datasrc"));

        // Both filters pick APF002's record in this task; one save leaves exactly one record.
        DynamicObject[] records = new HRBaseServiceHelper("hcsi_sinsuradjrec").loadDynamicObjectArray(
                new QFilter[] {new QFilter("sinsurtask.id", "=", 7110001L), new QFilter("sinsurfile.number", "=", "APF002")});
        assertEquals(1, records.length);
        assertEquals("补缴", records[0].getString("memo"));
        DynamicObject change = records[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals(7105002L, change.getLong("insuranceitem.id"));
        // The change stores no old value for this item, which oldvalueisnull flags, along with the
        // rounded new value.
        assertTrue(change.getBoolean("oldvalueisnull"));
        assertEquals(0, new BigDecimal("1700.46").compareTo(change.getBigDecimal("newvalue")));
    }

    @Test
    void clearAddAndDeleteRowsInTheAdjustDialog() {
        // 7105003 rounds to whole yuan, so 99.5 is stored as 100.
        run(openList(7110005), "select 1", "op donothing_adjustdetail",
                "in hcsi_sinsurresultadjtmp set 7105003 99.5 #1", "op donothing_save", "op donothing_close");
        assertEquals("{APF001/7105003=100}", adjustments(7110005).toString());

        // Dialog row 1, APF001, is cleared after the confirm, and the added row 2 gets 12.345 for
        // 7105001, which is saved as 12.35.
        String printed = run(openList(7110005), "select 1", "op donothing_adjustdetail",
                // the second person is added through the person F7, which offers only persons not in the dialog
                "op donothing_add", "select 1", "close",
                "in hcsi_sinsurresultadjtmp select entryentity 1", "op clear", "confirm yes",
                "in hcsi_sinsurresultadjtmp set 7105001 12.345 #2",
                "op donothing_save", "op donothing_close");
        assertTrue(printed.contains("confirm: 删除调整数据后，对应的险种项目结果将置为空，确定要删除调整数据吗？"), printed);
        assertTrue(printed.contains("opened list hcsi_calperson [Modal"), printed);
        // The F7 offers only 7111052, APF002, since APF001 is already in the dialog.
        assertTrue(printed.contains("rows (1):\n    #1 id=7111052 | filenumberdb=APF002"), printed);
        // cleared: the adjustment is gone and the result is empty
        assertEquals("{APF002/7105001=12.35}", adjustments(7110005).toString());
        DynamicObject cleared = result(7111051L, 7105003L);
        assertTrue(cleared.getBoolean("isnull"));

        // deleting a row only takes it out of the dialog; the other row is still saved
        printed = run(openList(7110005), "select 1 2", "op donothing_adjustdetail",
                "in hcsi_sinsurresultadjtmp select entryentity 1", "op deleteentry",
                "in hcsi_sinsurresultadjtmp set 7105001 20 #1", "op donothing_save",
                "in hcsi_sinsurresultadjtmp rows", "op donothing_close");
        // The newline right after 7105003= pins that value to blank rather than to the start of
        // some number.
        assertTrue(printed.contains("7105001=800 | 7105002=1600 | 7105003=\n"), printed);
        // After deleteentry only 7111052 is left in the dialog grid, so the save writes only its
        // value.
        assertTrue(printed.contains("entryentity rows (1):\n    #1 id=7111052"), printed);
        // The new 20 replaces the earlier 12.35 for APF002's 7105001, and the map holds one key.
        assertEquals("{APF002/7105001=20}", adjustments(7110005).toString());
    }

    @Test
    void adjustIsRefusedWithoutSelectionForAuditedPersonsAndWhileTheTaskIsBeingAdjusted() {
        // In task 7110010, the first attempt with nothing selected gets the selection tip. After
        // row 1 is selected, the second attempt gets the status tip, so the dialog never opens.
        String printed = run(openList(7110010), "op donothing_adjustdetail", "select 1", "op donothing_adjustdetail");
        assertTrue(printed.contains("tip: 请选择要执行的数据。"), printed);
        assertTrue(printed.contains("tip: 只有状态为“已计算”，且险种项目存在“计算/结果覆盖”的数据时，才允许进行调整数据。"), printed);
        assertTrue(!printed.contains("opened form hcsi_sinsurresultadj"), printed);

        // a second list page of the same task while the dialog is open; the dialog's close frees the task again
        printed = run(openList(7110003), "select 1", "op donothing_adjustdetail",
                openList(7110003), "select 1", "op donothing_adjustdetail", "close", "op donothing_close",
                openList(7110003), "select 1", "op donothing_adjustdetail", "op donothing_close");
        assertTrue(printed.contains("error: 当前社保计算正在调整数据中，无法进行调整数据操作。"), printed);
        // split gives one more piece than there are matches, so 2 means the dialog opened twice:
        // on the first and third attempts, not the second.
        assertEquals(2, printed.split("opened form hcsi_sinsurresultadj ").length - 1, printed);
    }

    @Test
    void viewAdjustedDataSearchExportAndDelete() throws Exception {
        // Saves 10 and 20 for the two persons, then opens the view of adjusted data. It narrows
        // the view by a name search, clears the search and exports only view row 1.
        String printed = run(openList(7110002), "select 1 2", "op donothing_adjustdetail",
                "in hcsi_sinsurresultadjtmp set 7105001 10 #1", "in hcsi_sinsurresultadjtmp set 7105002 20 #2",
                "op donothing_save", "op donothing_close",
                "op donothing_viewadjustdata", "rows", "search searchap 钱", "rows", "search searchap",
                "select entryentity 1", "op donothing_export");
        // View rows have id 0 and carry the real key in idstr, so rows are told apart by idstr and
        // personid.
        assertTrue(printed.contains("#1 id=0 | idstr=7107001 | personid=7111021 | filenumber=APF001 | name=赵一"), printed);
        assertTrue(printed.contains("status=已计算 | key_7105001=10"), printed);
        assertTrue(printed.contains("entryentity rows (1):\n    #1 id=0 | idstr=7107002"), printed);
        // (?s) lets .* cross lines, so the transcript collapses to the captured path. With no
        // download line, replaceAll returns the transcript unchanged and the open below fails.
        String url = printed.replaceAll("(?s).*download: (\\S+社保调整数据_\\d+\\.xlsx).*", "$1");
        try (InputStream in = LocalFileStore.open(url); Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheet("调整数据");
            DataFormatter f = new DataFormatter();
            assertEquals("档案编号", f.formatCellValue(sheet.getRow(0).getCell(0)));
            assertEquals("养老个人", f.formatCellValue(sheet.getRow(0).getCell(6)));
            assertEquals("APF001", f.formatCellValue(sheet.getRow(1).getCell(0)));
            // 10 is read as 10.00 through the cell's format. getLastRowNum below is zero-based, so
            // 1 means the header plus this one row.
            assertEquals("10.00", f.formatCellValue(sheet.getRow(1).getCell(6)));
            // only the selected row is exported
            assertEquals(1, sheet.getLastRowNum());
        }

        // one row a page: the second page holds APF002, selected there (grid rows count across pages) and deleted
        printed = run(openList(7110002), "op donothing_viewadjustdata", "page entryentity 1 1", "page entryentity 2",
                "rows", "select entryentity 2", "op donothing_delete", "confirm yes", "rows");
        assertTrue(printed.contains("entryentity rows (1):\n    #1 id=0 | idstr=7107002 | personid=7111022"), printed);
        assertTrue(printed.contains("success: 删除成功。"), printed);
        // The delete removes APF002's adjustment and empties its result entry, while APF001's 10
        // remains.
        assertEquals("{APF001/7105001=10}", adjustments(7110002).toString());
        assertTrue(result(7111022L, 7105002L).getBoolean("isnull"));
        // The view is still open after the delete and now holds one row.
        assertEquals(1, open("hcsi_viewadjustdata").getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void adjustRecordsListAndDetailShowEachChange() {
        // the second change through "modify" of the adjusted-data view, which is then refreshed
        String printed = run(openList(7110003), "select 1", "op donothing_adjustdetail",
                "in hcsi_sinsurresultadjtmp set 7105001 5 #1", "op donothing_save", "op donothing_close",
                "op donothing_viewadjustdata", "select entryentity 1", "op donothing_modify",
                "in hcsi_sinsurresultadjtmp set 7105001 6 #1", "op donothing_save", "op donothing_close",
                "op donothing_refresh", "rows", "close", "close", "close",
                "op donothing_viewadjust", "select 1", "op donothing_viewdetail", "rows");
        // After modify, save and refresh, the view still lists one row for person 7111031, now
        // showing 6 instead of 5.
        assertTrue(printed.contains("entryentity rows (1):\n    #1 id=0 | idstr=7107001 | personid=7111031"), printed);
        assertTrue(printed.contains("status=已计算 | key_7105001=6\n"), printed);
        assertTrue(printed.contains("opened list hcsi_sinsuradjrec"), printed);
        assertTrue(printed.contains("rows (1):\n    #1 id="), printed);
        assertTrue(printed.contains("sinsurfile.number=APF001 | employee.name=赵一"), printed);
        assertTrue(printed.contains("opened form hcsi_sinsuradjdetailf7 [Modal"), printed);
        // newest change first
        assertTrue(printed.contains("#1 id=0 | insuranceitem=AP-II01 养老个人 | oldvalue=5 | newvalue=6"), printed);
        // Read with the line above: the first change went from 0 to 5 and the later one from 5 to
        // 6, so each old value is the previous new value.
        assertTrue(printed.contains("#2 id=0 | insuranceitem=AP-II01 养老个人 | oldvalue=0 | newvalue=5"), printed);
    }

    @Test
    void importAdjustDataSavesGoodRowsAndReportsBadOnes(@TempDir Path dir) throws Exception {
        String printed = run(openList(7110004), "op import_adjustdata", "click btndownload", "close");
        String template = printed.replaceAll("(?s).*download: (\\S+template\\.xlsx).*", "$1");
        List<String> header = new ArrayList<String>();
        try (InputStream in = LocalFileStore.open(template); Workbook wb = WorkbookFactory.create(in)) {
            for (org.apache.poi.ss.usermodel.Cell c : wb.getSheetAt(0).getRow(0)) {
                header.add(new DataFormatter().formatCellValue(c));
            }
        }
        // The header cells are field keys and the item numbers AP-II01 to AP-II03. The file below
        // writes them as row 0 and captions as row 1.
        assertEquals(Arrays.asList("filenumberdb", "namedb", "empnumberdb", "memo", "AP-II01", "AP-II02", "AP-II03"), header);

        Path file = dir.resolve("adjust.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = wb.createSheet("hcsi_calperson");
            // Data rows sit at 0-based indexes 2 to 5, reported 1-based as rows 3 to 6. APF001 is
            // valid, APF002 with abc fails as row 4, APF009 is not in the task as row 5, and the
            // second APF002 has no values as row 6.
            String[][] rows = {header.toArray(new String[0]), {"档案编号", "姓名", "工号", "备注", "养老个人", "养老单位", "医疗个人"},
                {"APF001", "赵一", "AP-E1", "引入", "901.234", "", "55.5"}, {"APF002", "钱二", "AP-E2", "", "abc", "", ""},
                {"APF009", "无名", "AP-E9", "", "1", "", ""}, {"APF002", "钱二", "AP-E2", "", "", "", ""}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Empty strings get no cell at all, so blank items are missing cells rather
                    // than empty text.
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
        }
        printed = run(openList(7110004), "op import_adjustdata", "upload uploadap " + file, "click btnok", "close");
        assertTrue(printed.contains("row 4: “养老个人”项目引入数据的数据类型只能为数字或金额，请重新检查再引入数据。"), printed);
        assertTrue(printed.contains("row 5: 当前社保计算任务不存在该档案或状态不为“已计算”，请重新检查后再引入数据。"), printed);
        assertTrue(printed.contains("row 6: 未填写有效的调整数据，请补充社保计算范围内险种项目的调整值后再引入数据。"), printed);
        // Four rows are counted, so the caption row is not taken as data; only APF001 succeeded.
        assertTrue(printed.contains("引入完成：共4条，成功1条，失败3条。"), printed);
        // the good row is saved like an adjustment in the dialog, rounded by the standard's rules
        assertEquals("{APF001/7105001=901.23, APF001/7105003=56}", adjustments(7110004).toString());
        // The good row's 901.234 under AP-II01 became 901.23, and 55.5 under AP-II03 became 56.
        // Its memo 引入 is stored on the task's adjust record.
        assertEquals("引入", new HRBaseServiceHelper("hcsi_sinsuradjrec").queryOriginalOne("memo",
                new QFilter[] {new QFilter("sinsurtask.id", "=", 7110004L)}).getString("memo"));
        assertTrue(printed.contains("7105001=901.23"), printed);
    }
}
