// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityMeta;
import kd.bos.orm.store.Ids;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.orm.store.OrmEngine;

/**
 * Runs an entity operation on data entities in this process. The operation's type comes from the entity's
 * metadata ("operations": {"opkey": "type"} or {"opkey": {"type": ...}}); a key that is itself a standard type
 * needs no entry. Types and their work (status field "billstatus" if the entity has one, else "status"):
 * <ul>
 * <li>save: empty status becomes A (and empty "enable" 1 on base data), times set, stored; on history base data a
 * new object gets boid = id and is the current version, in force (empty datastatus 1);</li>
 * <li>submit A→B, unsubmit B→A, audit B→C, unaudit C→A (an object in another status is refused), then stored;</li>
 * <li>saveafteraudit / confirmchange (history base data): the stored row before the change is kept as a history
 * version (new id, same boid, not current, ending the day before the new version's bsed); the object is stored as
 * the current version with status C;</li>
 * <li>delete: removes the objects with their entries;</li>
 * <li>enable / disable: "enable" 1 / 0, stored;</li>
 * <li>donothing (keys donothing_*, and the form-side types new, edit, modify, modifyafteraudit, view, refresh,
 * close, importdata, exportlist): no data work.</li>
 * </ul>
 * History base data also keep each time slice as a version row (not current, boid = the business object): the
 * slice of the current row is stored beside it after each operation that writes.
 * On history base data, audit, saveafteraudit and confirmchange make the version in effect (datastatus 1 when
 * empty); the history version kept by saveafteraudit / confirmchange is no longer in effect (datastatus 2).
 * The operation plug-ins an entity's metadata names on an operation take part (see the 5-argument invoke). The work
 * runs in one transaction; the result lists the pks done and an error per refused object (success false when any);
 * a standard operation that succeeds answers "&lt;its name&gt;成功。" unless a plug-in set its message.
 */
public class OperationServiceImpl {

    public OperationServiceImpl() {
    }

    /** Runs the operation of this key on the entities (all of one entity type) and reports the result. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities == null || dataEntities.length == 0 ? null
                : dataEntities[0].getDynamicObjectType().getName();
        return invoke(operationKey, entity, dataEntities, option);
    }

    /** Runs an operation of an entity (its metadata gives the operation type). */
    public static OperationResult invoke(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return invoke(operationKey, operationType(entityNumber, operationKey), entityNumber, dataEntities, option);
    }

    /**
     * Runs an operation of this standard type: the operation plug-ins the entity's metadata names on the key
     * ({"opkey": {"type": .., "plugins": [..]}}) take part through their events; their validators' errors go to the
     * result's validate result (the option "ignoreValidation" skips the validators), and an entity a validator
     * refuses, or a plug-in reports an error for before the transaction, leaves the operation; a business error
     * one of them raises rolls the work back and fails the operation with its message.
     */
    public static OperationResult invoke(String operationKey, String type, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] objs = dataEntities == null ? new DynamicObject[0] : dataEntities;
        result.setBillCount(objs.length);
        if (objs.length == 0) {
            return result;
        }
        if (type == null) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " is not an operation of " + entityNumber);
            return result;
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = plugins(entityNumber, operationKey, opt, result);
        objs = validate(plugins, operationKey, opt, objs, result);
        List<DynamicObject> done = new ArrayList<DynamicObject>();
        List<Object> given = new ArrayList<Object>();
        TXHandle tx = TX.required();
        try {
            for (int i = 0; objs.length > 0 && i < plugins.size(); i++) {
                plugins.get(i).beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, objs));
            }
            objs = withoutErrors(objs, result.getAllErrorInfo()); // a plug-in reported these: they leave the operation
            for (DynamicObject o : objs) {
                String refusal = apply(type, entityNumber, o);
                if (refusal == null) {
                    done.add(o);
                    given.add(o.getPkValue());
                } else {
                    result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), refusal));
                }
            }
            store(type, entityNumber, done);
            for (int i = 0; !done.isEmpty() && i < plugins.size(); i++) {
                plugins.get(i).endOperationTransaction(new EndOperationTransactionArgs(operationKey, done.toArray(new DynamicObject[0])));
            }
        } catch (KDBizException e) {
            tx.markRollback();
            done.clear();
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage()));
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // the pks the caller handed over (a change handed as a version row is reported by its own id); new ones
        for (int i = 0; i < done.size(); i++) {
            result.getSuccessPkIds().add(OrmEngine.toId(given.get(i)) != 0 ? given.get(i) : done.get(i).getPkValue());
        }
        if (!done.isEmpty()) {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, done.toArray(new DynamicObject[0])));
            }
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        } else if (!result.getValidateResult().isSuccess()) {
            result.setSuccess(false);
        } else if (result.getMessage() == null && !"donothing".equals(operationType(null, type))) {
            Object named = spec(entityNumber, operationKey);
            String name = named instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) named).getString("name") : null;
            result.setMessage((name == null ? "操作" : name) + "成功。");
        }
        return result;
    }

    /** The operation plug-ins the entity's metadata names on the operation key, ready for its events. */
    private static List<AbstractOperationServicePlugIn> plugins(String entityNumber, String operationKey,
            OperateOption option, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<AbstractOperationServicePlugIn>();
        Object spec = spec(entityNumber, operationKey);
        if (!(spec instanceof com.alibaba.fastjson.JSONObject)
                || ((com.alibaba.fastjson.JSONObject) spec).getJSONArray("plugins") == null) {
            return plugins;
        }
        for (String name : ((com.alibaba.fastjson.JSONObject) spec).getJSONArray("plugins").toJavaList(String.class)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class
                        .forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                plugin.initialize(option, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name + " of " + entityNumber + " not found", e);
            }
        }
        return plugins;
    }

    /** Prepares the plug-ins and runs the validators they add; returns the data entities no validator refused. */
    private static DynamicObject[] validate(List<AbstractOperationServicePlugIn> plugins, String operationKey,
            OperateOption option, DynamicObject[] objs, OperationResult result) {
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.onAddValidators(validators);
        }
        if (Boolean.parseBoolean(option.getVariableValue("ignoreValidation", "false"))) {
            return objs; // the caller asked to skip the validators
        }
        DynamicObject[] open = objs;
        for (AbstractValidator validator : validators.getValidators()) {
            ExtendedDataEntity[] entities = new ExtendedDataEntity[open.length];
            for (int i = 0; i < open.length; i++) {
                entities[i] = new ExtendedDataEntity(open[i]);
            }
            validator.initialize(operationKey, option, entities, result.getValidateResult());
            validator.validate();
            open = withoutErrors(open, result.getValidateResult().getAllErrorInfo());
        }
        return open;
    }

    /** The data entities no error is reported for. */
    private static DynamicObject[] withoutErrors(DynamicObject[] objs, List<OperateErrorInfo> errors) {
        java.util.Set<Object> refused = new java.util.HashSet<Object>();
        for (OperateErrorInfo error : errors) {
            refused.add(error.getPkValue());
        }
        List<DynamicObject> passed = new ArrayList<DynamicObject>();
        for (DynamicObject o : objs) {
            if (!refused.contains(o.getPkValue())) {
                passed.add(o);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The operation's entry in the entity's metadata ("type" or {"type": .., ...}), or null. */
    private static Object spec(String entityNumber, String operationKey) {
        EntityMeta m = entityNumber == null ? null : MetadataRegistry.get().find(entityNumber);
        return m == null || m.json.getJSONObject("operations") == null ? null
                : m.json.getJSONObject("operations").get(operationKey);
    }

    /** The standard type of an operation of the entity, or null when the entity has no such operation. */
    static String operationType(String entityNumber, String operationKey) {
        if (operationKey == null) {
            return null;
        }
        Object spec = spec(entityNumber, operationKey);
        String type = spec instanceof com.alibaba.fastjson.JSONObject
                ? ((com.alibaba.fastjson.JSONObject) spec).getString("type") : spec == null ? null : spec.toString();
        if (type == null) {
            type = operationKey;
        }
        if (type.startsWith("donothing")) {
            return "donothing";
        }
        switch (type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
            case "saveafteraudit":
            case "confirmchange":
            case "enable":
            case "disable":
                return type;
            case "new":
            case "edit":
            case "modify":
            case "modifyafteraudit":
            case "view":
            case "refresh":
            case "close":
            case "importdata":
            case "exportlist":
                return "donothing"; // the form's own work: nothing to do on the data
            default:
                return null;
        }
    }

    /** Changes the object for the operation; returns why it is refused, or null. */
    private static String apply(String type, String entity, DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        String statusKey = t.getProperty("billstatus") != null ? "billstatus" : t.getProperty("status") != null ? "status" : null;
        String status = statusKey == null ? null : o.getString(statusKey);
        switch (type) {
            case "save":
                if (statusKey != null && (status == null || status.trim().isEmpty())) {
                    o.set(statusKey, "A");
                }
                if (t.getProperty("enable") != null && isEmpty(o.getString("enable"))) {
                    o.set("enable", "1");
                }
                stamp(o);
                return null;
            case "submit":
                return move(o, statusKey, status, "A", "B");
            case "unsubmit":
                return move(o, statusKey, status, "B", "A");
            case "audit":
                return move(o, statusKey, status, "B", "C");
            case "unaudit":
                return move(o, statusKey, status, "C", "A");
            case "saveafteraudit":
            case "confirmchange":
                if (statusKey != null) {
                    o.set(statusKey, "C");
                }
                stamp(o);
                return null;
            case "enable":
            case "disable":
                if (t.getProperty("enable") == null) {
                    return entity + " has no field enable";
                }
                o.set("enable", "enable".equals(type) ? "1" : "0");
                stamp(o);
                return null;
            default:
                return null;
        }
    }

    private static String move(DynamicObject o, String statusKey, String status, String from, String to) {
        if (statusKey == null) {
            return o.getDynamicObjectType().getName() + " has no status field";
        }
        String s = isEmpty(status) ? "A" : status;
        if (!from.equals(s)) {
            return "data " + o.getPkValue() + " is in status " + s + ", the operation needs status " + from;
        }
        o.set(statusKey, to);
        stamp(o);
        return null;
    }

    private static void stamp(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        Date now = new Date();
        if (t.getProperty("createtime") != null && o.get("createtime") == null) {
            o.set("createtime", now);
        }
        if (t.getProperty("modifytime") != null) {
            o.set("modifytime", now);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Stores (or deletes) the objects the operation accepted. */
    private static void store(String type, String entity, List<DynamicObject> objs) {
        if (objs.isEmpty() || "donothing".equals(type)) {
            return;
        }
        OrmEngine orm = OrmEngine.get();
        if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<Object>();
            for (DynamicObject o : objs) {
                ids.add(o.getPkValue());
            }
            orm.delete(entity, ids);
            return;
        }
        boolean his = "his".equals(MetadataRegistry.get().meta(entity).type);
        for (DynamicObject o : objs) {
            if (OrmEngine.toId(o.getPkValue()) == 0) {
                o.setPkValue(Ids.next());
            }
            if (his && OrmEngine.toId(o.get("boid")) == 0) {
                o.set("boid", o.getPkValue());
                o.set("iscurrentversion", Boolean.TRUE);
                if (isEmpty(o.getString("datastatus"))) {
                    o.set("datastatus", "1");
                }
            }
            boolean change = "saveafteraudit".equals(type) || "confirmchange".equals(type);
            if (his && change && !orm.exists(entity, o.getPkValue()) && OrmEngine.toId(o.get("boid")) != 0
                    && orm.exists(entity, o.get("boid"))) {
                // a change handed over as a new version row (new id, same boid) changes the business object's row
                o.setPkValue(OrmEngine.toId(o.get("boid")));
                o.set("iscurrentversion", Boolean.TRUE);
            }
            if (his && change) {
                keepHistoryVersion(entity, o);
            }
            if (his && (change || "audit".equals(type)) && isEmpty(o.getString("datastatus"))) {
                o.set("datastatus", "1");
            }
            if (his && o.get("firstbsed") == null && o.get("bsed") != null) {
                o.set("firstbsed", o.get("bsed"));
            }
        }
        orm.save(objs.toArray(new DynamicObject[0]));
        if (his) {
            for (DynamicObject o : objs) {
                if (o.getBoolean("iscurrentversion")) {
                    storeVersionRow(entity, o);
                }
            }
        }
    }

    /**
     * History base data keeps each time slice as a version row (not current, boid = the business object) beside the
     * current row: the slice starting at the current row's bsed mirrors the current row.
     */
    private static void storeVersionRow(String entity, DynamicObject o) {
        DynamicObject version = OrmEngine.get().loadOne(entity, o.getPkValue());
        DynamicObject slice = versionAt(entity, o.getPkValue(), o.getDate("bsed"));
        version.setPkValue(slice != null ? slice.getPkValue() : Ids.next());
        version.set("boid", o.getPkValue());
        version.set("iscurrentversion", Boolean.FALSE);
        if (isEmpty(version.getString("datastatus"))) {
            version.set("datastatus", "1");
        }
        clearEntryIds(version);
        OrmEngine.get().save(new DynamicObject[] {version});
    }

    /** The version row of the business object whose slice starts on that date, or null. */
    private static DynamicObject versionAt(String entity, Object boid, Date bsed) {
        DynamicObject[] rows = OrmEngine.get().load(entity, kd.bos.orm.store.Cond.from(
                new kd.bos.orm.query.QFilter("boid", "=", boid).and("iscurrentversion", "=", Boolean.FALSE)), null, 0, 0);
        for (DynamicObject row : rows) {
            if (bsed == null && "2".equals(row.getString("datastatus"))) {
                continue; // without dates, the version in effect is the one not invalided
            }
            Date start = row.getDate("bsed");
            if (start == null ? bsed == null : bsed != null && start.getTime() == bsed.getTime()) {
                return row;
            }
        }
        return null;
    }

    /** Stores the row as it was before the change as a history version of its business object. */
    private static void keepHistoryVersion(String entity, DynamicObject o) {
        DynamicObject old = OrmEngine.get().loadOne(entity, o.getPkValue());
        if (old == null) {
            return;
        }
        if (o.get("bsled") == null) {
            o.set("bsled", old.get("bsled")); // the new version runs to where the old one ran
        }
        // what the business object keeps across its versions, when the new version leaves it empty
        for (String key : new String[] {"number", "name", "enable", "creator", "createtime", "firstbsed"}) {
            if (o.getDynamicObjectType().getProperty(key) != null && (o.get(key) == null || "".equals(o.get(key)))) {
                o.set(key, old.get(key));
            }
        }
        if (o.getDate("bsed") != null && old.getDate("bsed") != null && !o.getDate("bsed").after(old.getDate("bsed"))) {
            return; // a change from the slice's own start corrects that slice: no history version
        }
        // the old slice's version row (when kept) ends there; else a copy of the old row becomes that version
        DynamicObject slice = versionAt(entity, o.getPkValue(), old.getDate("bsed"));
        old.setPkValue(slice != null ? slice.getPkValue() : Ids.next());
        old.set("boid", o.get("boid"));
        old.set("iscurrentversion", Boolean.FALSE);
        old.set("datastatus", "2");
        Date bsed = o.getDate("bsed");
        if (bsed != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(bsed);
            c.add(Calendar.DAY_OF_MONTH, -1);
            old.set("bsled", c.getTime());
        }
        o.set("sourcevid", old.getPkValue());
        clearEntryIds(old);
        OrmEngine.get().save(new DynamicObject[] {old});
    }

    /** Gives the copy's entry rows new ids (the rows stay with the current version). */
    private static void clearEntryIds(DynamicObject o) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    row.setPkValue(0L);
                    clearEntryIds(row);
                }
            }
        }
    }
}
