/*
 * Page-side hook whose single method receives a row's index, data and value setter for writing
 * extra attributes into that row.
 */
package kd.sdk.sit.hcsi.formplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;

/**
 * 扩展点：ISinSurFileBaseAddAttributePlugin，默认实现为模块内的 Default 类，二次开发实现由 HRPlugInProxyFactory 找到并调用
 */
public interface ISinSurFileBaseAddAttributePlugin {

    void addAttribute(SinSurFileBaseAddPageAttributeEvent event);
}
