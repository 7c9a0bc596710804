package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

/**
 * 参保信息是否变更事件（扩展点 ISinSurFileBaseHisChangeService 的参数）
 */
public class SinSurFileBaseHisChangeEvent {
}
