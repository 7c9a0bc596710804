/*
 * An insured item entry extended with insurance type names, a field key, and a flag for whether it
 * names a specific item.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;

public class DclPersonFieldDTO extends InsuredStandard implements Serializable {

    private static final long serialVersionUID = -1017687922416829050L;

    private List<String> insureTypeNames;
    private String fieldKey;
    /** 是否指定险种 */
    private Boolean specifyInsurItem = Boolean.TRUE;


    public DclPersonFieldDTO() {
    }

    public DclPersonFieldDTO(Long insuredItemId, String insuredItemName, Long dataTypeId) {
        super(insuredItemId, insuredItemName, dataTypeId);
    }

    public List<String> getInsureTypeNames() {
        return insureTypeNames;
    }

    public void setInsureTypeNames(List<String> insureTypeNames) {
        this.insureTypeNames = insureTypeNames;
    }

    /**
     * With the flag true and no key set, the key falls back to the item id, so item 1001 gives
     * "1001". With the flag false, the stored key is returned as is, possibly null.
     */
    public String getFieldKey() {
        if (specifyInsurItem && HRStringUtils.isEmpty(fieldKey)) {
            return String.valueOf(getInsuredItemId());
        }
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Boolean getSpecifyInsurItem() {
        return specifyInsurItem;
    }

    public void setSpecifyInsurItem(Boolean specifyInsurItem) {
        this.specifyInsurItem = specifyInsurItem;
    }
}
