/*
 * Import-side hook taking the same event type as the operation-side attribute service, so it
 * reports failure the same way, through status and message.
 */
package kd.sdk.sit.hcsi.service.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;

/**
 * 扩展点：ISinSurFileBaseImportAddAttributeService，默认实现为模块内的 Default 类，二次开发实现由 HRPlugInProxyFactory 找到并调用
 */
public interface ISinSurFileBaseImportAddAttributeService {

    void addImportAttribute(SinSurFileBaseAddAttributeEvent event);
}
