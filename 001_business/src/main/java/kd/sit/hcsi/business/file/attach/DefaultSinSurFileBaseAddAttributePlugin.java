/*
 * Gives the page-side attribute hook a default that does nothing, so pages with no custom
 * attributes still have an implementation.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin;

/**
 * 用于实现接口ISinSurFileBaseAddAttributePlugin，做为个人参保对象上自定义属性默认空实现类
 */
public class DefaultSinSurFileBaseAddAttributePlugin implements ISinSurFileBaseAddAttributePlugin {

    /**
     * The event is left exactly as received, so its content comes only from whoever raised it.
     */
    @Override
    public void addAttribute(SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent) {
        //do nothing
    }
}
