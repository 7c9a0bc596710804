/*
 * Creates and updates log records of the hcsi_surbaseimportlog entity. create saves a new record
 * with bill status, import status, creator and create time set, and returns its primary key.
 * logAll reloads that record by key and writes the data text, total and failed counts and modify
 * time, so callers must call create first and pass its key to logAll.
 */
package kd.sit.hcsi.business.file;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class HcsiSinsurBaseImportLogHelper {

    public static final String ENTITYNAME = "hcsi_surbaseimportlog";

    public static Object create(String billno, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("billno", billno);
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "1");
        dyn.set("creator", RequestContext.get().getCurrUserId());
        dyn.set("createtime", new Date());
        // Reads the key from the object the writer returns rather than from the unsaved instance.
        dyn = (DynamicObject) BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        // The key must belong to an existing record, normally the one returned by create.
        DynamicObject dyn = (BusinessDataReader.loadSingle(pkId, objType));
        dyn.set("DATA", data);
        dyn.set("importstatus", "1");
        dyn.set("total", total);
        dyn.set("failed", failed);
        dyn.set("modifytime", new Date());
        // The creator is overwritten with the current user on each logAll call.
        dyn.set("creator", RequestContext.get().getCurrUserId());
        BusinessDataWriter.save((IDataEntityType) objType, new Object[]{dyn});
    }
}
