// Stand-in internal helper (not a platform class): the bill import run behind the import start pages.
package kd.bos.impt;

import kd.bos.mvc.FormRuntime;
import kd.bos.form.IFormView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * The platform's bill import run: reads the uploaded workbook ({@link ImportSheet}), checks its column keys
 * against the entity, turns the rows into {@link ImportBillData} (one bill per row; a row with only entry
 * columns filled adds an entry row to the bill above), logs bills whose required ("*") columns are empty, hands
 * the bills to the batch import plug-in and gathers the result from the {@link ImportLogger}: rows imported, rows
 * failed with their messages, and an error workbook (the failed rows with a message column) in the file store; the
 * run is recorded in the operation log.
 * <p>
 * Column keys: {@code field}, {@code basedatafield.prop} (prop defaults to number), {@code entry.field},
 * {@code entry.basedatafield.prop}. A bill's data: simple fields as text; base data as
 * {@code {"importprop": prop, prop: text}}; an entry as an array of such objects.
 */
public class BillImporter {

    /** What an import run gives back. */
    public static class Result {
        private String entityNumber;
        private String templateError;
        private int total;
        private int success;
        private final Map<Integer, List<String>> failures = new TreeMap<Integer, List<String>>();
        private String errorFileUrl;

        public String getEntityNumber() {
            return entityNumber;
        }

        /** The reason the file was refused as a whole, else null. */
        public String getTemplateError() {
            return templateError;
        }

        /** Bills read from the file. */
        public int getTotal() {
            return total;
        }

        public int getSuccess() {
            return success;
        }

        public int getFailed() {
            return failures.size();
        }

        /** Sheet row index (0-based) of each failed bill -&gt; its messages. */
        public Map<Integer, List<String>> getFailures() {
            return failures;
        }

        /** The error workbook's url, when rows failed. */
        public String getErrorFileUrl() {
            return errorFileUrl;
        }

        /** The summary the user sees. */
        public String summary() {
            if (templateError != null) {
                return "引入失败：" + templateError;
            }
            return "引入完成：共" + total + "条，成功" + success + "条，失败" + getFailed() + "条。";
        }

        /** Prints each failed row under the tag and notifies the view of the summary (error, tip or success). */
        public void show(IFormView view, String tag) {
            for (Map.Entry<Integer, List<String>> f : failures.entrySet()) {
                FormRuntime.print(tag + "row " + (f.getKey() + 1) + ": " + String.join("; ", f.getValue()));
            }
            if (templateError != null || success == 0 && total > 0) {
                view.showErrorNotification(summary());
            } else if (getFailed() > 0) {
                view.showTipNotification(summary());
            } else {
                view.showSuccessNotification(summary());
            }
        }

        // for the HR import engine, which fills the same result
        public void setTemplateError(String templateError) {
            this.templateError = templateError;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setSuccess(int success) {
            this.success = success;
        }

        public void setErrorFileUrl(String errorFileUrl) {
            this.errorFileUrl = errorFileUrl;
        }
    }

    /** Drives the import plug-in's batches (the base class of the plug-in implements it). */
    public interface BatchRunner {
        void setMainEntityType(MainEntityType type);

        void runBatches(List<ImportBillData> bills, ImportLogger logger);
    }

    private static final class Column {
        int index;
        String key;
        String title;
        boolean required;
        String field;
        String entry;
        String importProp;
    }

    private BillImporter() {
    }

    /** Imports the workbook at the file-store url into the entity through the plug-in. */
    public static Result run(String url, String entityNumber, BatchRunner plugin) {
        Result result = new Result();
        result.entityNumber = entityNumber;
        ImportSheet sheet = ImportSheet.read(url);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Column> columns = new ArrayList<Column>();
        result.templateError = columns(sheet, type, columns);
        if (result.templateError != null) {
            return result;
        }
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> bills = bills(sheet, columns, logger);
        result.total = bills.size();
        if (bills.isEmpty()) {
            result.templateError = "文件中没有数据行。";
            return result;
        }
        plugin.setMainEntityType(type);
        plugin.runBatches(new ArrayList<ImportBillData>(bills), logger);
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> e : logger.getLogCache().entrySet()) {
            List<String> messages = new ArrayList<String>();
            for (ImportLogger.ImportLog log : e.getValue()) {
                messages.add(log.getMessage());
            }
            result.failures.put(e.getKey(), messages);
        }
        for (ImportBillData bill : bills) {
            if (!result.failures.containsKey(bill.getStartIndex()) && imported(logger, bill)) {
                result.success++;
            }
        }
        if (!result.failures.isEmpty()) {
            List<int[]> ranges = new ArrayList<int[]>();
            for (ImportBillData bill : bills) {
                ranges.add(new int[] {bill.getStartIndex(), bill.getEndIndex()});
            }
            result.errorFileUrl = writeErrors(sheet, ranges, result.failures, entityNumber);
        }
        recordLog(entityNumber, result.summary() + (result.errorFileUrl == null ? "" : " " + result.errorFileUrl));
        return result;
    }

    /** Records an import run in the operation log (object = the entity, operation 引入). */
    public static void recordLog(String entityNumber, String description) {
        AppLogInfo log = new AppLogInfo();
        log.setBizObjID(entityNumber);
        log.setOpName("引入");
        log.setOpDescription(description);
        LogServiceHelper.addLog(log);
    }

    private static boolean imported(ImportLogger logger, ImportBillData bill) {
        for (int[] range : logger.getDelRows()) {
            if (range != null && range.length > 0 && range[0] == bill.getStartIndex()) {
                return true;
            }
        }
        return false;
    }

    /** Resolves the key row; returns the template error or null. */
    private static String columns(ImportSheet sheet, MainEntityType type, List<Column> columns) {
        if (sheet.getKeys().isEmpty()) {
            return "模板第一行没有字段标识。";
        }
        for (Map.Entry<Integer, String> k : sheet.getKeys().entrySet()) {
            Column c = new Column();
            c.index = k.getKey();
            c.key = k.getValue();
            c.title = sheet.getTitles().containsKey(c.index) ? sheet.getTitles().get(c.index) : c.key;
            String raw = sheet.getRawKeys().get(c.index);
            c.required = raw != null && raw.trim().startsWith("*");
            String[] parts = c.key.split("\\.");
            DynamicObjectType owner = type;
            int at = 0;
            IDataEntityProperty p = owner.getProperties().get(parts[0]);
            if (p instanceof EntryProp && parts.length > 1) {
                c.entry = parts[0];
                owner = ((EntryProp) p).getItemType();
                at = 1;
                p = owner.getProperties().get(parts[1]);
            }
            if (p == null || p instanceof EntryProp || "id".equals(p.getName())) {
                return "列“" + c.key + "”不是“" + type.getName() + "”的字段。";
            }
            c.field = parts[at];
            boolean reference = p instanceof BasedataProp || p instanceof MulBasedataProp;
            if (reference) {
                c.importProp = parts.length > at + 1 ? parts[at + 1] : "number";
            } else if (parts.length > at + 1) {
                return "列“" + c.key + "”不是“" + type.getName() + "”的字段。";
            }
            columns.add(c);
        }
        return null;
    }

    private static List<ImportBillData> bills(ImportSheet sheet, List<Column> columns, ImportLogger logger) {
        List<ImportBillData> bills = new ArrayList<ImportBillData>();
        ImportBillData bill = null;
        for (ImportSheet.ImportSheetRow row : sheet.getRows()) {
            JSONObject main = new JSONObject(true);
            Map<String, JSONObject> entries = new LinkedHashMap<String, JSONObject>();
            for (Column c : columns) {
                String text = row.getCells().get(c.index);
                if (text == null) {
                    continue;
                }
                JSONObject target = main;
                if (c.entry != null) {
                    target = entries.get(c.entry);
                    if (target == null) {
                        target = new JSONObject(true);
                        entries.put(c.entry, target);
                    }
                }
                if (c.importProp != null) {
                    JSONObject ref = new JSONObject(true);
                    ref.put("importprop", c.importProp);
                    ref.put(c.importProp, text);
                    target.put(c.field, ref);
                } else {
                    target.put(c.field, text);
                }
            }
            if (main.isEmpty() && entries.isEmpty()) {
                continue;
            }
            if (!main.isEmpty() || bill == null) {
                bill = new ImportBillData(main, row.getIndex(), row.getIndex());
                bills.add(bill);
                for (Column c : columns) {
                    if (c.required && c.entry == null && !main.containsKey(c.field)) {
                        logger.log(row.getIndex(), "“" + c.title + "”为必录项，不能为空。").fail();
                    }
                }
            }
            bill.setEndIndex(row.getIndex());
            for (Map.Entry<String, JSONObject> e : entries.entrySet()) {
                JSONArray rows = bill.getData().getJSONArray(e.getKey());
                if (rows == null) {
                    rows = new JSONArray();
                    bill.getData().put(e.getKey(), rows);
                }
                rows.add(e.getValue());
            }
        }
        return bills;
    }

    /**
     * Writes the error workbook to the file store and gives its url: the key and title rows, then the rows of each
     * bill (a {first, last} sheet row range) that has messages, the messages in a last column.
     */
    public static String writeErrors(ImportSheet sheet, List<int[]> bills, Map<Integer, List<String>> failures,
            String entityNumber) {
        int messageCol = 0;
        for (Integer c : sheet.getKeys().keySet()) {
            messageCol = Math.max(messageCol, c + 1);
        }
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = book.createSheet(sheet.getSheetName() == null ? "Sheet1" : sheet.getSheetName());
            int r = 0;
            Row keys = s.createRow(r++);
            Row titles = s.createRow(r++);
            for (Map.Entry<Integer, String> k : sheet.getKeys().entrySet()) {
                keys.createCell(k.getKey()).setCellValue(sheet.getRawKeys().get(k.getKey()));
                String title = sheet.getTitles().get(k.getKey());
                titles.createCell(k.getKey()).setCellValue(title == null ? k.getValue() : title);
            }
            keys.createCell(messageCol).setCellValue("errormessage");
            titles.createCell(messageCol).setCellValue("错误信息");
            for (int[] bill : bills) {
                List<String> messages = new ArrayList<String>();
                for (Map.Entry<Integer, List<String>> f : failures.entrySet()) {
                    if (f.getKey() >= bill[0] && f.getKey() <= bill[1]) {
                        messages.addAll(f.getValue());
                    }
                }
                if (messages.isEmpty()) {
                    continue;
                }
                boolean first = true;
                for (ImportSheet.ImportSheetRow row : sheet.getRows()) {
                    if (row.getIndex() < bill[0] || row.getIndex() > bill[1]) {
                        continue;
                    }
                    Row out0 = s.createRow(r++);
                    for (Map.Entry<Integer, String> cell : row.getCells().entrySet()) {
                        out0.createCell(cell.getKey()).setCellValue(cell.getValue());
                    }
                    if (first) {
                        out0.createCell(messageCol).setCellValue(String.join("；", messages));
                        first = false;
                    }
                }
            }
            book.write(out);
            return LocalFileStore.save("tempfile/import/" + entityNumber + "-" + System.currentTimeMillis() + "-errors.xlsx",
                    new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the import error file", e);
        }
    }
}
