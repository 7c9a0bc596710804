/*
 * Default import hook for setting field values that leaves every imported record as it is.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService;

/**
 * @Description 个人参保导入字段赋值
 */
public class DefaultSinSurFileBaseImportAddAttributeService implements ISinSurFileBaseImportAddAttributeService {
    /**
     * The event is not touched, so imported rows get no extra attribute values from this class.
     */
    @Override
    public void addImportAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        //do nothing
    }
}
