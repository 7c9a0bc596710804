// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityMeta;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.metadata.MetadataService;

/** The platform's services by interface: one shared instance each. */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    static {
        SERVICES.put(ScheduleManager.class, new ScheduleManager());
        SERVICES.put(MetadataService.class, new MetadataService() {
            /**
             * From the entity's metadata "operations": {"opkey": "optype"} or {"opkey": {"type":..,"name":..}}.
             * The result carries "name" ({"zh_CN": name}) only when the metadata gives one; null for an unknown op.
             */
            @Override
            public String loadEntityOperationMeta(String entityNumber, String operationKey) {
                EntityMeta m = MetadataRegistry.get().meta(entityNumber);
                JSONObject ops = m.json.getJSONObject("operations");
                Object spec = ops == null ? null : ops.get(operationKey);
                if (spec == null) {
                    return null;
                }
                Map<String, Object> op = new LinkedHashMap<String, Object>();
                op.put("key", operationKey);
                if (spec instanceof JSONObject) {
                    JSONObject s = (JSONObject) spec;
                    op.put("type", s.getString("type"));
                    if (s.get("name") != null) {
                        Map<String, String> name = new LinkedHashMap<String, String>();
                        name.put("zh_CN", s.getString("name"));
                        op.put("name", name);
                    }
                } else {
                    op.put("type", String.valueOf(spec));
                }
                return JSON.toJSONString(op);
            }
        });
        SERVICES.put(IBaseDataService.class, new IBaseDataService() {
            /** The stand-in's base data are not shared out by organisation: every row may be used ("1" = 1). */
            @Override
            public QFilter getBaseDataFilter(String entityNumber, Long orgId) {
                return new QFilter("1", "=", 1);
            }
        });
    }

    private ServiceFactory() {
    }

    /** The service of this type; IllegalArgumentException when the stand-in has none. */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("stand-in: no service " + type.getName());
        }
        return type.cast(service);
    }
}
