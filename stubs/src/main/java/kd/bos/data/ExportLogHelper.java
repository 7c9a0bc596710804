// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.data;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.orm.store.OrmEngine;

/** Export log records (entity bos_exportlog). */
public final class ExportLogHelper {

    private ExportLogHelper() {
    }

    /** Creates an export log record for an export of {@code total} rows of an entity; returns its id. */
    public static Object create(String billno, String entityNumber, long total, String status) {
        DynamicObject log = new DynamicObject(MetadataRegistry.get().getType("bos_exportlog"));
        log.set("billno", billno);
        log.set("entity", entityNumber);
        log.set("total", (int) total);
        log.set("complete", 0);
        log.set("exportstatus", status);
        log.set("starttime", new Date());
        OrmEngine.get().save(new DynamicObject[] {log});
        return log.getPkValue();
    }
}
