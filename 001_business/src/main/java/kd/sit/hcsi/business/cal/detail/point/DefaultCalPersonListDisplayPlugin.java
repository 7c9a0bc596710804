package kd.sit.hcsi.business.cal.detail.point;

import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredSumItemListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnSetInsuredSumItemDataEvent;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin;

/**
 * @description 社保算薪结果：明细清单扩展
 */
public class DefaultCalPersonListDisplayPlugin implements ICalPersonListDisplayPlugin {

    /**
     * 明细清单获取动态列事件-获取参保标准行选择事件
     * @param onGetInsuredStandardListEvent
     */
    @Override
    public void onGetInsuredStandardList(OnGetInsuredStandardListEvent onGetInsuredStandardListEvent) {
    }

    /**
     * 明细清单获取动态列事件-获取参保项目(含虚拟项目)事件
     * @param onGetInsuredSumItemListEvent
     */
    public void onGetInsuredSumItemList(OnGetInsuredSumItemListEvent onGetInsuredSumItemListEvent) {
    }

    /**
     * 明细清单获取动态列事件-获取参保标准相关的数据事件
     * @param onSetInsuredSumItemDataEvent
     */
    public void onSetInsuredSumItemData(OnSetInsuredSumItemDataEvent onSetInsuredSumItemDataEvent) {
    }

}
