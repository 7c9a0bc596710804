package kd.sdk.sit.hcsi.formplugin.cal.detail;

import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredSumItemListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnSetInsuredSumItemDataEvent;

/**
 * 扩展点：社保算薪结果明细清单的动态列
 */
public interface ICalPersonListDisplayPlugin {

    /**
     * 获取参保标准（动态列）
     */
    void onGetInsuredStandardList(OnGetInsuredStandardListEvent event);

    /**
     * 获取参保项目（含虚拟项目）
     */
    void onGetInsuredSumItemList(OnGetInsuredSumItemListEvent event);

    /**
     * 获取参保标准相关的数据
     */
    void onSetInsuredSumItemData(OnSetInsuredSumItemDataEvent event);
}
