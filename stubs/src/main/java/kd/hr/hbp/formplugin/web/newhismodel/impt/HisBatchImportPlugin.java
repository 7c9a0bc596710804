// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.BillImporter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of batch-import plug-ins for history (versioned) base data. The import run ({@link BillImporter}) sets the
 * entity being imported and calls {@link #runBatches}: the parsed bills go to {@link #beforeSave} and
 * {@link #save} in batches of {@link #getBatchImportSize()}; an exception of a batch is logged on each of its rows.
 */
public abstract class HisBatchImportPlugin implements BillImporter.BatchRunner {

    /** The entity type of the import (set by the import run). */
    protected MainEntityType mainEntityType;

    @Override
    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /** Comma-separated fields that identify an existing record. */
    public abstract String getDefaultKeyFields();

    /** "new" (add only), "override" or "overridenew". */
    public abstract String getDefaultImportType();

    /** The choices of key fields offered for overriding. */
    public abstract List<ComboItem> getOverrideFieldsConfig();

    /** Rows per batch. */
    protected abstract int getBatchImportSize();

    /** The entity type the rows are parsed into: the import's when entityNumber is null, else that entity's. */
    protected MainEntityType buildMainEntityType(String entityNumber) {
        if (entityNumber == null) {
            return mainEntityType;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Called before each batch is saved. Empty here. */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /** Runs the bills batch by batch: {@link #beforeSave} then {@link #save}. */
    @Override
    public void runBatches(List<ImportBillData> bills, ImportLogger logger) {
        int size = Math.max(1, getBatchImportSize());
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<ImportBillData>(bills.subList(from, Math.min(bills.size(), from + size)));
            try {
                beforeSave(batch, logger);
                save(batch, logger);
            } catch (RuntimeException e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                for (ImportBillData bill : batch) {
                    logger.log(bill.getStartIndex(), message).fail();
                }
            }
        }
    }

    /**
     * Saves one batch as new records: fields from the bill's data (base data looked up by its import property,
     * entries row by row), a bill whose key fields match a current record is refused, the rest go through the
     * entity's "save" operation; saved bills are marked imported, the others logged.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> objs = new ArrayList<DynamicObject>();
        Map<Object, ImportBillData> billOf = new HashMap<Object, ImportBillData>();
        for (ImportBillData bill : rowdatas) {
            List<String> errors = new ArrayList<String>();
            DynamicObject obj = (DynamicObject) mainEntityType.createInstance();
            fill(obj, bill.getData(), errors);
            String keys = getDefaultKeyFields();
            if (errors.isEmpty() && keys != null && !keys.trim().isEmpty()) {
                List<QFilter> filters = new ArrayList<QFilter>();
                for (String key : keys.split(",")) {
                    Object v = obj.get(key.trim());
                    filters.add(new QFilter(key.trim(), "=", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                }
                if (mainEntityType.getProperties().get("iscurrentversion") != null) {
                    filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
                }
                DynamicObject[] found = BusinessDataServiceHelper.load(mainEntityType.getName(), "id",
                        filters.toArray(new QFilter[0]));
                if (found != null && found.length > 0) {
                    errors.add("数据已存在：" + keys);
                }
            }
            if (!errors.isEmpty()) {
                for (String e : errors) {
                    logger.log(bill.getStartIndex(), e).fail();
                }
                continue;
            }
            obj.set("id", ORM.create().genLongId(mainEntityType));
            objs.add(obj);
            billOf.put(obj.getPkValue(), bill);
        }
        if (objs.isEmpty()) {
            return ApiResult.success(null);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", mainEntityType.getName(),
                objs.toArray(new DynamicObject[0]), OperateOption.create());
        for (Object pk : result.getSuccessPkIds()) {
            ImportBillData bill = billOf.get(pk);
            if (bill != null) {
                logger.getDelRows().add(new int[] {bill.getStartIndex(), bill.getEndIndex()});
            }
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            ImportBillData bill = billOf.get(info.getPkValue());
            if (bill != null) {
                logger.log(bill.getStartIndex(), info.getMessage()).fail();
            }
        }
        logger.signTotalRow(rowdatas.size());
        return result.isSuccess() ? ApiResult.success(null) : ApiResult.fail(result.getMessage());
    }

    private static void fill(DynamicObject obj, JSONObject data, List<String> errors) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (String key : data.keySet()) {
            IDataEntityProperty p = type.getProperties().get(key);
            Object v = data.get(key);
            if (p instanceof EntryProp && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (int i = 0; i < ((JSONArray) v).size(); i++) {
                    DynamicObject row = new DynamicObject(((EntryProp) p).getItemType());
                    fill(row, ((JSONArray) v).getJSONObject(i), errors);
                    row.set("seq", i + 1);
                    rows.add(row);
                }
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                String prop = ((JSONObject) v).getString("importprop");
                String text = ((JSONObject) v).getString(prop);
                DynamicObject[] found = BusinessDataServiceHelper.load(((BasedataProp) p).getBaseEntityId(), "id",
                        new QFilter[] {new QFilter(prop, "=", text)});
                if (found == null || found.length != 1) {
                    errors.add(key + "：" + (found == null || found.length == 0 ? "找不到" : "不唯一") + "“" + text + "”");
                } else {
                    obj.set(key, found[0]);
                }
            } else if (p != null && v != null) {
                try {
                    obj.set(key, value(p, v.toString()));
                } catch (ParseException | NumberFormatException e) {
                    errors.add(key + "：格式错误“" + v + "”");
                }
            }
        }
    }

    private static Object value(IDataEntityProperty p, String text) throws ParseException {
        if (p instanceof DateTimeProp) {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        }
        if (p instanceof DateProp) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(text);
        }
        if (p instanceof LongProp) {
            return Long.valueOf(text);
        }
        if (p instanceof BooleanProp) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (p.getPropertyType() == Integer.class) {
            return Integer.valueOf(text);
        }
        if (p.getPropertyType() == Date.class) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        return text;
    }
}
