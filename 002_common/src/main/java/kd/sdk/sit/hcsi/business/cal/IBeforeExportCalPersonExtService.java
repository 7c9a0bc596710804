/*
 * Extension hook called before calculated persons are exported, with the export's columns passed
 * in the event.
 */
package kd.sdk.sit.hcsi.business.cal;

import kd.sdk.sit.hcsi.common.events.cal.BeforeExportCalPersonEvent;

/**
 * 扩展点：IBeforeExportCalPersonExtService，默认实现为模块内的 Default 类，二次开发实现由 HRPlugInProxyFactory 找到并调用
 */
public interface IBeforeExportCalPersonExtService {

    void sortColumnsBeforeExport(BeforeExportCalPersonEvent event);
}
