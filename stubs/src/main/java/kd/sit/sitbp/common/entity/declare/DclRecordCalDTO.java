// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.declare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The plain values of a declaration record being generated: record, period, company, rule,
 * display scheme, insurance types and standards. Cloneable (shallow) for subclasses.
 */
public class DclRecordCalDTO implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long dclRecordId;
    private String dclRecordName;
    private Long currPeriodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private Date lastPeriodEndDate;
    private Long companyId;
    private Long orgId;
    private Long insuredAreaId;
    private Long dclRecordRuleId;
    private Long dclRecordRuleVId;
    private Long dclDisplayScmId;
    private Long dclDisplayScmVId;
    private String dclBizName;
    private String modifyType;
    private boolean hasInsurType;
    private List<Long> insurTypes = new ArrayList<>();
    private List<Long> standardBoIds = new ArrayList<>();
    private Boolean update = Boolean.FALSE;

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Date getLastPeriodEndDate() {
        return lastPeriodEndDate;
    }

    public void setLastPeriodEndDate(Date lastPeriodEndDate) {
        this.lastPeriodEndDate = lastPeriodEndDate;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getInsuredAreaId() {
        return insuredAreaId;
    }

    public void setInsuredAreaId(Long insuredAreaId) {
        this.insuredAreaId = insuredAreaId;
    }

    public Long getDclRecordRuleId() {
        return dclRecordRuleId;
    }

    public void setDclRecordRuleId(Long dclRecordRuleId) {
        this.dclRecordRuleId = dclRecordRuleId;
    }

    public Long getDclRecordRuleVId() {
        return dclRecordRuleVId;
    }

    public void setDclRecordRuleVId(Long dclRecordRuleVId) {
        this.dclRecordRuleVId = dclRecordRuleVId;
    }

    public Long getDclDisplayScmId() {
        return dclDisplayScmId;
    }

    public void setDclDisplayScmId(Long dclDisplayScmId) {
        this.dclDisplayScmId = dclDisplayScmId;
    }

    public Long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(Long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public boolean isHasInsurType() {
        return hasInsurType;
    }

    public void setHasInsurType(boolean hasInsurType) {
        this.hasInsurType = hasInsurType;
    }

    public List<Long> getInsurTypes() {
        return insurTypes;
    }

    public void setInsurTypes(List<Long> insurTypes) {
        this.insurTypes = insurTypes;
    }

    public List<Long> getStandardBoIds() {
        return standardBoIds;
    }

    public void setStandardBoIds(List<Long> standardBoIds) {
        this.standardBoIds = standardBoIds;
    }

    /** Whether the record already exists and is being updated (not created). */
    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    /**
     * Fills the values from a declaration record (hcsi_dclrecord): id, name, period (and its
     * start / end dates, the last period ending the day before it starts), insured company, rule
     * and rule version, business name, modify type, whether it has insurance types
     * ("haswelfaretype" = "1"), the insurance types ("insurtypemul") and the display scheme version.
     * References left empty on the record leave their values null.
     */
    public void convertDclRecordDyToDto(DynamicObject dclRecordDy) {
        this.dclRecordId = dclRecordDy.getLong("id");
        this.dclRecordName = dclRecordDy.getString("name");
        DynamicObject period = dclRecordDy.getDynamicObject("period");
        this.currPeriodId = period == null ? null : period.getLong("id");
        if (period != null) {
            this.periodEndDate = period.getDate("enddate");
            this.periodStartDate = period.getDate("startdate");
            this.lastPeriodEndDate = periodStartDate == null ? null : new Date(periodStartDate.getTime() - 24L * 60 * 60 * 1000);
        }
        this.companyId = idOf(dclRecordDy.getDynamicObject("insuredcompany"));
        this.dclRecordRuleId = idOf(dclRecordDy.getDynamicObject("sinsurdclrule"));
        this.dclRecordRuleVId = idOf(dclRecordDy.getDynamicObject("sinsurdclrulev"));
        this.dclDisplayScmVId = idOf(dclRecordDy.getDynamicObject("dcldisplayscmv"));
        this.dclBizName = dclRecordDy.getString("dclbusinessname");
        this.modifyType = dclRecordDy.getString("modifytype");
        this.hasInsurType = "1".equals(dclRecordDy.getString("haswelfaretype"));
        List<Long> types = new ArrayList<>();
        for (DynamicObject row : dclRecordDy.getDynamicObjectCollection("insurtypemul")) {
            types.add(row.getLong("fbasedataid.id"));
        }
        this.insurTypes = types;
    }

    private static Long idOf(DynamicObject ref) {
        return ref == null ? null : ref.getLong("id");
    }
}
