/*
 * Mutable holder passed to a display extension. The caller sets the list view, and the extension
 * fills item ids and column standards into the two lists. Both lists start empty rather than null.
 */
package kd.sdk.sit.hcsi.common.events.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;

/**
 * 明细清单获取动态列事件：扩展按列表视图给出参保项目及其参保标准列
 */
public class OnGetInsuredStandardListEvent {

    private IFormView listView;

    /**
     * Starts as an empty list with capacity 10, so callers can add to it without a null check;
     * setInsureItemIds may replace it, even with null.
     */
    private List<Long> insureItemIds = new ArrayList<>(10);

    private List<InsuredStandard> insuredStandards = new ArrayList<>(10);

    public IFormView getListView() {
        return listView;
    }

    public void setListView(IFormView listView) {
        this.listView = listView;
    }

    public List<Long> getInsureItemIds() {
        return insureItemIds;
    }

    public void setInsureItemIds(List<Long> insureItemIds) {
        this.insureItemIds = insureItemIds;
    }

    public List<InsuredStandard> getInsuredStandards() {
        return insuredStandards;
    }

    public void setInsuredStandards(List<InsuredStandard> insuredStandards) {
        this.insuredStandards = insuredStandards;
    }
}
