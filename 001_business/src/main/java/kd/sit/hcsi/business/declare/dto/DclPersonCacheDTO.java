/*
 * Mutable holder for one declaration record's context: the record, insured company and period ids
 * with their display names, the modify type, a display scheme version, standard version ids,
 * business name, rule ids and status. It has only accessors, and the standard version id getter is
 * the only one with logic.
 */
package kd.sit.hcsi.business.declare.dto;

import java.util.Collections;
import java.util.List;

public class DclPersonCacheDTO {
    private String dclRecordName;
    private Long dclRecordId;
    private String insuredCompanyName;
    private Long insuredCompanyId;
    private String periodName;
    private Long periodId;
    private String modifyType;
    private Long dclDisplayScmVId;
    /**
     * Stays null until it is set; the getter keeps that null from reaching callers.
     */
    private List<Long> insuredStandardVIds = null;
    private String dclBizName;
    private Long dclRuleId;
    private Long dclRuleVId;
    /**
     * A second rule version id held apart from dclRuleVId; nothing here compares or syncs the two.
     */
    private Long dclRuleVIdInRecord;
    private String dclStatus;

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public String getInsuredCompanyName() {
        return insuredCompanyName;
    }

    public void setInsuredCompanyName(String insuredCompanyName) {
        this.insuredCompanyName = insuredCompanyName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public Long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(Long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    /**
     * Never returns null: an unset or null list comes back as Collections.emptyList(), which is
     * immutable, so adding to it throws UnsupportedOperationException. A list that was set is
     * returned as stored, so changes made through it reach this object.
     */
    public List<Long> getInsuredStandardVIds() {
        if (insuredStandardVIds == null) {
            return Collections.emptyList();
        }
        return insuredStandardVIds;
    }

    /**
     * Stores the caller's list reference, and passing null restores the getter's empty-list
     * result.
     */
    public void setInsuredStandardVIds(List<Long> insuredStandardVIds) {
        this.insuredStandardVIds = insuredStandardVIds;
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public Long getInsuredCompanyId() {
        return insuredCompanyId;
    }

    public void setInsuredCompanyId(Long insuredCompanyId) {
        this.insuredCompanyId = insuredCompanyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
    public String getDclBizName() {
        return dclBizName;
    }

    public void setDclBizName(String dclBizName) {
        this.dclBizName = dclBizName;
    }

    public Long getDclRuleId() {
        return dclRuleId;
    }

    public void setDclRuleId(Long dclRuleId) {
        this.dclRuleId = dclRuleId;
    }

    public Long getDclRuleVId() {
        return dclRuleVId;
    }

    public void setDclRuleVId(Long dclRuleVId) {
        this.dclRuleVId = dclRuleVId;
    }

    public Long getDclRuleVIdInRecord() {
        return dclRuleVIdInRecord;
    }

    public void setDclRuleVIdInRecord(Long dclRuleVIdInRecord) {
        this.dclRuleVIdInRecord = dclRuleVIdInRecord;
    }

    public String getDclStatus() {
        return dclStatus;
    }

    public void setDclStatus(String dclStatus) {
        this.dclStatus = dclStatus;
    }
}
