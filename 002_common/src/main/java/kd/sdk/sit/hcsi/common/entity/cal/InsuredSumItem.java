/*
 * Sum-item column: an InsuredStandard whose type code both constructors set to "2", carrying the
 * ids of the insured items it adds up.
 */
package kd.sdk.sit.hcsi.common.entity.cal;

import java.util.ArrayList;
import java.util.List;

/**
 * 合计项目（sitbs_sumitem）：其金额为所含参保项目金额之和
 */
public class InsuredSumItem extends InsuredStandard {

    private static final long serialVersionUID = -2634071562410365236L;

    /** 合计项目包含的参保项目id */
    private List<Long> itemIds = new ArrayList<>(10);

    public InsuredSumItem() {
        // Overwrites the parent's default "1"; setType can still change it later.
        setType("2");
    }

    public InsuredSumItem(Long insuredItemId, String insuredItemName, Long dataTypeId) {
        super(insuredItemId, insuredItemName, dataTypeId);
        setType("2");
    }

    public List<Long> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<Long> itemIds) {
        this.itemIds = itemIds;
    }
}
