package kd.sdk.sit.hcsi.common.events.cal;

/**
 * 明细清单获取动态列事件（扩展点 ICalPersonListDisplayPlugin 的参数）
 */
public class OnSetInsuredSumItemDataEvent {
}
