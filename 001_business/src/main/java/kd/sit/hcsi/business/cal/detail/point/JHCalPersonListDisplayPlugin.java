/*
 * Fills the insured standard list for the detail list's dynamic columns from the insurance items
 * chosen when the list was opened. onGetInsuredStandardList asks getItemIds for the item ids
 * stored in the view's page cache under queryParamMap. It then loads those items from
 * sitbs_insuranceitem and turns each one into an InsuredStandard with its name, data type and
 * precision scale. When no ids are found, the event still gets an empty id list and an empty
 * standard list. The other two event handlers do nothing.
 */
package kd.sit.hcsi.business.cal.detail.point;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredSumItemListEvent;
import kd.sdk.sit.hcsi.common.events.cal.OnSetInsuredSumItemDataEvent;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin;

/**
 * @description 社保算薪结果：明细清单扩展 差异处理实现
 */
public class JHCalPersonListDisplayPlugin implements ICalPersonListDisplayPlugin {

    /**
     * 明细清单获取动态列事件-获取参保标准行选择事件
     * @param onGetInsuredStandardListEvent
     */
    @Override
    public void onGetInsuredStandardList(OnGetInsuredStandardListEvent onGetInsuredStandardListEvent) {
        List<InsuredStandard> result = Lists.newArrayListWithExpectedSize(10);

        // 查询点进来的入口参数中，选择的参保项目
        List<Long> insureItemIds = getItemIds(onGetInsuredStandardListEvent.getListView());
        // getItemIds always returns a list, so an empty one skips the query and goes to the
        // empty-result branch below.
        if(insureItemIds != null && !insureItemIds.isEmpty()) {
            // 将参保项目id设置到事件中
            onGetInsuredStandardListEvent.setInsureItemIds(insureItemIds);
            // 查询出来的参保项目id，构造成动态列需要的参保标准数据
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
            // One query with an IN filter fetches all selected items at once; an id that matches
            // no row yields no standard, so the result can be shorter than insureItemIds.
            DynamicObject[] itemDys = helper.query("id, name, datatype.id, dataprecision.scale", new QFilter("id", "in", insureItemIds).toArray());
            for(DynamicObject itemDy : itemDys) {
                InsuredStandard insuredStandard = new InsuredStandard(itemDy.getLong("id"), itemDy.getString("name"), itemDy.getLong("datatype.id"));
                insuredStandard.setScale(itemDy.getInt("dataprecision.scale"));
                result.add(insuredStandard);
            }
            onGetInsuredStandardListEvent.setInsuredStandards(result);
            return;
        }

        // 入口参数未被赋值时的空结果处理
        onGetInsuredStandardListEvent.setInsureItemIds(new ArrayList<>(10));
        onGetInsuredStandardListEvent.setInsuredStandards(result);
    }


    public void onGetInsuredSumItemList(OnGetInsuredSumItemListEvent onGetInsuredSumItemListEvent) {
    }


    public void onSetInsuredSumItemData(OnSetInsuredSumItemDataEvent onSetInsuredSumItemDataEvent) {
    }

    /**
     * 社保算薪结果明细清单打开时，查询入口参数中已选的参保项目id
     * @return
     */
    private List<Long> getItemIds(IFormView listView) {
        List<Long> itemIdList = Lists.newArrayListWithExpectedSize(10);
        // A null view yields an empty list, which onGetInsuredStandardList treats as no selection.
        if(listView == null){
            return itemIdList;
        }

        // 从缓存中获取入口参数传递过来的参保项目
        String queryParamMapStr = listView.getPageCache().get("queryParamMap");
        if (!Strings.isNullOrEmpty(queryParamMapStr)) {
            // The cached value is JSON turned back into a HashMap; its sinsuritem entry is read as
            // the list of selected item ids.
            Map<String, Object> queryParamMap = (Map)SerializationUtils.fromJsonString(queryParamMapStr, HashMap.class);

            List<?> itemList = (List<?>)queryParamMap.get("sinsuritem");
            if (itemList != null){
                for (Object o:itemList){

                    // Each element is converted through its string form, so 123 and "123" both
                    // become 123L; a non-numeric element throws NumberFormatException.
                    itemIdList.add(Long.valueOf(String.valueOf(o)));
                }
            }
        }
        return itemIdList;
    }

}
