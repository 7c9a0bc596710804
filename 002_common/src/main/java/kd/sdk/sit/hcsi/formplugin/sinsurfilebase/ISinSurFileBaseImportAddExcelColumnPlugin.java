/*
 * Hook for the import template: its single method receives the header rows inside an event and may
 * append columns to them.
 */
package kd.sdk.sit.hcsi.formplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;

/**
 * 扩展点：ISinSurFileBaseImportAddExcelColumnPlugin，默认实现为模块内的 Default 类，二次开发实现由 HRPlugInProxyFactory 找到并调用
 */
public interface ISinSurFileBaseImportAddExcelColumnPlugin {

    void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent event);
}
