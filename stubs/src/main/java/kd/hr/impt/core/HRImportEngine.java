// Stand-in internal helper (not a platform class): the HR import pipeline behind the import start pages.
package kd.hr.impt.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.impt.BillImporter;
import kd.bos.impt.ImportSheet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * The HR import pipeline of one import (an entity, the page it was started from, its HR import plug-in), stage by
 * stage as the start page drives it: {@link #loadStartPage} (afterLoadStartPage), {@link #writeTemplate}
 * (beforeCreateHeaderColumn), {@link #run}: the workbook ({@link ImportSheet}: row 1 keys, row 2 titles) is checked
 * (beforeTemplateValidate: column keys must be entity fields, template fields of the import, or exempted;
 * afterTemplateValidate may refuse it), then afterInitContext (the submit operation, "save" unless changed),
 * beforeInitValidator (validators per slot), beforeLoadEntity (filters of the entity's rows), the validators run in
 * their order (BEFORE, AFTER; IGNORE skipped) on the bills not failed yet, the rest go through the submit operation,
 * the run is recorded in the operation log, then afterImportComplete. The plug-in's ext params are carried from
 * stage to stage.
 */
public class HRImportEngine {

    /** What a run gives back. */
    public static class Result extends BillImporter.Result {
        String submitOp;
        final List<QFilter> loadFilters = new ArrayList<QFilter>();

        public String getSubmitOp() {
            return submitOp;
        }

        /** The filters the plug-in set for loading the entity's rows. */
        public List<QFilter> getLoadFilters() {
            return loadFilters;
        }
    }

    private final String pageId;
    private final String entityNumber;
    private final HRImportPlugin plugin;
    private final List<String> templateFields;
    private String extParams;

    /**
     * @param pageId the page the import was started from
     * @param templateFields the import's own template columns (may be fields the entity lacks, e.g. a memo)
     */
    public HRImportEngine(String pageId, String entityNumber, HRImportPlugin plugin, List<String> templateFields) {
        this.pageId = pageId;
        this.entityNumber = entityNumber;
        this.plugin = plugin;
        this.templateFields = templateFields == null ? new ArrayList<String>() : templateFields;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void loadStartPage() {
        AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(pageId, extParams);
        plugin.afterLoadStartPage(args);
        extParams = args.getExtParams();
    }

    /** The template workbook (row 1 keys, row 2 display names) in the file store; returns its url. */
    public String writeTemplate() {
        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat(entityNumber, 0);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String field : templateFields) {
            header.getFields().add(field);
            Map<String, Object> property = new LinkedHashMap<String, Object>();
            IDataEntityProperty p = type.getProperties().get(field);
            property.put("DisplayName", p == null || p.getDisplayName() == null ? field : p.getDisplayName().toString());
            header.getProperties().put(field, property);
        }
        List<ExportHeaderWriterFormat> headers = new ArrayList<ExportHeaderWriterFormat>();
        headers.add(header);
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(pageId, extParams, headers);
        plugin.beforeCreateHeaderColumn(args);
        extParams = args.getExtParams();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(entityNumber);
            Row keys = sheet.createRow(0);
            Row names = sheet.createRow(1);
            for (ExportHeaderWriterFormat h : args.getHeaderWriterFormats()) {
                writeHeader(h, keys, names);
            }
            book.write(out);
            return LocalFileStore.save("tempfile/import/" + entityNumber + "-" + System.currentTimeMillis() + "-template.xlsx",
                    new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the import template", e);
        }
    }

    private static void writeHeader(ExportHeaderWriterFormat h, Row keys, Row names) {
        int col = h.getStartColNumber();
        for (String field : h.getFields()) {
            Map<String, Object> p = h.getProperties().get(field);
            Object name = p == null ? null : p.get("DisplayName");
            boolean must = p != null && Boolean.TRUE.equals(p.get("MustInput"));
            keys.createCell(col).setCellValue((must ? "*" : "") + field);
            names.createCell(col).setCellValue(name == null ? field : name.toString());
            col++;
        }
        for (ExportHeaderWriterFormat next : h.getNext()) {
            writeHeader(next, keys, names);
        }
    }

    /** Runs the import of the workbook at the file-store url. */
    public Result run(String url) {
        Result result = new Result();
        ImportSheet sheet = ImportSheet.read(url);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);

        BeforeTemplateValidateEventArgs before = new BeforeTemplateValidateEventArgs(pageId, extParams);
        plugin.beforeTemplateValidate(before);
        extParams = before.getExtParams();
        List<String> ignored = before.getIgnoreValidateMap() == null ? null : before.getIgnoreValidateMap().get(entityNumber);
        List<String> keys = new ArrayList<String>();
        Set<String> unknown = new LinkedHashSet<String>();
        for (String raw : sheet.getKeys().values()) {
            String key = raw.startsWith(entityNumber + ".") ? raw.substring(entityNumber.length() + 1) : raw;
            keys.add(key);
            IDataEntityProperty p = type.getProperties().get(key.split("\\.")[0]);
            boolean field = p != null && !(p instanceof EntryProp);
            if (!field && !templateFields.contains(key) && (ignored == null || !ignored.contains(key))) {
                unknown.add(raw);
            }
        }
        if (keys.isEmpty()) {
            result.setTemplateError("模板第一行没有字段标识。");
            return result;
        }
        if (!unknown.isEmpty()) {
            result.setTemplateError("模板中的字段在“" + entityNumber + "”中不存在：" + String.join("，", unknown));
            return result;
        }
        Map<String, Collection<String>> entityFields = new LinkedHashMap<String, Collection<String>>();
        entityFields.put(entityNumber, keys);
        AfterTemplateValidateEventArgs after = new AfterTemplateValidateEventArgs(pageId, extParams, entityFields);
        plugin.afterTemplateValidate(after);
        extParams = after.getExtParams();
        if (after.getErrorMsg() != null && !after.getErrorMsg().isEmpty()) {
            result.setTemplateError(after.getErrorMsg());
            return result;
        }

        AfterInitContextArgs context = new AfterInitContextArgs(pageId, extParams, "save");
        plugin.afterInitContext(context);
        extParams = context.getExtParams();
        result.submitOp = context.getSubmitOP();

        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(pageId, extParams);
        plugin.beforeInitValidator(init);
        extParams = init.getExtParams();

        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs(pageId, extParams);
        plugin.beforeLoadEntity(load);
        extParams = load.getExtParams();
        result.loadFilters.addAll(load.getCommonFilters());

        List<ImportBillData> bills = bills(sheet, keys);
        result.setTotal(bills.size());
        ImportLog log = new ImportLog();
        Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<ValidatorEnum, AbstractValidateHandler>(
                init.getValidators());
        for (ValidatorOrderEnum order : new ValidatorOrderEnum[] {ValidatorOrderEnum.BEFORE, ValidatorOrderEnum.AFTER}) {
            for (AbstractValidateHandler v : validators.values()) {
                if (v != null && v.setValidatorRole() == order) {
                    v.validate(open(bills, log), log);
                }
            }
        }
        for (ImportLog.RowLog row : log.getRowLogs()) {
            List<String> messages = result.getFailures().get(row.getStartIndex());
            if (messages == null) {
                messages = new ArrayList<String>();
                result.getFailures().put(row.getStartIndex(), messages);
            }
            messages.add(row.getMessage());
        }
        List<ImportBillData> good = open(bills, log);
        if (!good.isEmpty()) {
            submit(type, good, result);
        }
        result.setSuccess(good.size() - countFailed(good, result));
        if (!result.getFailures().isEmpty()) {
            List<int[]> ranges = new ArrayList<int[]>();
            for (ImportBillData bill : bills) {
                ranges.add(new int[] {bill.getStartIndex(), bill.getEndIndex()});
            }
            result.setErrorFileUrl(BillImporter.writeErrors(sheet, ranges, result.getFailures(), entityNumber));
        }

        BillImporter.recordLog(entityNumber, result.summary() + (result.getErrorFileUrl() == null ? "" : " " + result.getErrorFileUrl()));
        AfterImportCompleteArgs done = new AfterImportCompleteArgs(pageId, extParams);
        done.setSuccessCount(result.getSuccess());
        done.setFailCount(result.getFailed());
        plugin.afterImportComplete(done);
        extParams = done.getExtParams();
        return result;
    }

    /** One bill per data row: {entity: {key: text}}. */
    private List<ImportBillData> bills(ImportSheet sheet, List<String> keys) {
        List<Integer> cols = new ArrayList<Integer>(sheet.getKeys().keySet());
        List<ImportBillData> bills = new ArrayList<ImportBillData>();
        for (ImportSheet.ImportSheetRow row : sheet.getRows()) {
            JSONObject fields = new JSONObject(true);
            for (int i = 0; i < cols.size(); i++) {
                String text = row.getCells().get(cols.get(i));
                if (text != null) {
                    fields.put(keys.get(i), text);
                }
            }
            JSONObject data = new JSONObject(true);
            data.put(entityNumber, fields);
            bills.add(new ImportBillData(sheet.getSheetName(), row.getIndex(), row.getIndex(), data));
        }
        return bills;
    }

    /** The bills with no logged error. */
    private static List<ImportBillData> open(List<ImportBillData> bills, ImportLog log) {
        Set<Integer> failed = new java.util.HashSet<Integer>();
        for (ImportLog.RowLog row : log.getRowLogs()) {
            failed.add(row.getStartIndex());
        }
        List<ImportBillData> open = new ArrayList<ImportBillData>();
        for (ImportBillData bill : bills) {
            if (!failed.contains(bill.getStartIndex())) {
                open.add(bill);
            }
        }
        return open;
    }

    private static int countFailed(List<ImportBillData> bills, Result result) {
        int n = 0;
        for (ImportBillData bill : bills) {
            if (result.getFailures().containsKey(bill.getStartIndex())) {
                n++;
            }
        }
        return n;
    }

    /** The good bills as objects of the entity (its own simple fields) through the submit operation. */
    private void submit(MainEntityType type, List<ImportBillData> bills, Result result) {
        List<DynamicObject> objs = new ArrayList<DynamicObject>();
        Map<Object, ImportBillData> billOf = new LinkedHashMap<Object, ImportBillData>();
        for (ImportBillData bill : bills) {
            DynamicObject obj = (DynamicObject) type.createInstance();
            JSONObject fields = bill.getData().getJSONObject(entityNumber);
            for (String key : fields.keySet()) {
                IDataEntityProperty p = type.getProperties().get(key);
                if (p != null && !(p instanceof BasedataProp) && !(p instanceof MulBasedataProp) && !(p instanceof EntryProp)
                        && p.getPropertyType() == String.class) {
                    obj.set(key, fields.getString(key));
                }
            }
            obj.set("id", kd.bos.orm.ORM.create().genLongId(type));
            objs.add(obj);
            billOf.put(obj.getPkValue(), bill);
        }
        OperationResult r = OperationServiceHelper.executeOperate(result.submitOp, entityNumber,
                objs.toArray(new DynamicObject[0]), OperateOption.create());
        for (kd.bos.entity.operate.result.IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            ImportBillData bill = billOf.get(info.getPkValue());
            if (bill != null) {
                List<String> messages = result.getFailures().get(bill.getStartIndex());
                if (messages == null) {
                    messages = new ArrayList<String>();
                    result.getFailures().put(bill.getStartIndex(), messages);
                }
                messages.add(info.getMessage());
            }
        }
        if (!r.isSuccess() && r.getAllErrorOrValidateInfo().isEmpty()) {
            for (ImportBillData bill : bills) {
                List<String> messages = new ArrayList<String>();
                messages.add(r.getMessage());
                result.getFailures().put(bill.getStartIndex(), messages);
            }
        }
    }
}
