/*
 * Gives the operation-side attribute hook a default that does nothing, so operations with no
 * custom attributes still have an implementation.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService;

/**
 * 用于实现接口ISinSurFileBaseAddAttributeService，做为个人参保对象上自定义属性默认空实现类
 */
public class DefaultSinSurFileBaseAddAttributeService implements ISinSurFileBaseAddAttributeService {

    /**
     * The event is neither read nor changed here, so any attribute values it carries stay as the
     * caller set them.
     */
    @Override
    public void addAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        //do nothing
    }
}
