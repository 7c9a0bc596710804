/*
 * Resolves service implementations by name: a fixed table maps each lookup key to a class name,
 * and TypesContainer supplies the instance for that class.
 */
package kd.sit.hcsi.servicehelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

	/**
	 * Only these six keys resolve; any other name fails in getService.
	 */
	private static Map<String, String> SERVICE_MAP = new HashMap<String, String>() {{
        put("ISinsurFileService", "kd.sit.hcsi.mservice.file.SinsurFileService");
        put("ICalResultService", "kd.sit.hcsi.mservice.calresult.CalResultService");
        put("SinSurFileNameUpdateService", "kd.sit.hcsi.mservice.update.SinSurFileNameUpdateService");
        put("SinsurTaskUpdateService", "kd.sit.hcsi.formplugin.web.cal.task.SinsurTaskUpdateService");
        put("NewSinsurTaskUpdateService", "kd.sit.hcsi.formplugin.web.cal.task.NewSinsurTaskUpdateService");
        put("SinsurTaskOverlapDataUpdateService", "kd.sit.hcsi.mservice.update.SinsurTaskOverlapDataUpdateService");
	}};

    /**
     * The key is the simple name, so ISinsurFileService.class looks up "ISinsurFileService" and
     * the class's package is ignored.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName){
        String className = SERVICE_MAP.get(serviceName);
        // An unknown or null name throws a RuntimeException whose localized message contains the
        // requested name.
        if (className == null) {
            throw new RuntimeException(MessageFormat.format(ResManager.loadKDString("{0}对应的服务实现未找到", "ServiceFactory_0", "sit-hcsi-servicehelper", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
