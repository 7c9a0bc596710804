/*
 * Hook with one method, isChange, which returns void, so an implementation can answer only through
 * the event it receives.
 */
package kd.sdk.sit.hcsi.oppplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;

/**
 * 扩展点：ISinSurFileBaseHisChangeService，默认实现为模块内的 Default 类，二次开发实现由 HRPlugInProxyFactory 找到并调用
 */
public interface ISinSurFileBaseHisChangeService {

    void isChange(SinSurFileBaseHisChangeEvent event);
}
