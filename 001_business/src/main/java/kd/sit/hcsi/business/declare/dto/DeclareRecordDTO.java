/*
 * Serializable holder of one declaration record's identifiers, namely period, insured company,
 * rule version, record and display-setting ids, plus a business name, an optional modify type and
 * flags for updating and welfare insurance types. It contains only plain getters and setters with
 * no checks or derived values, so every rule about these values lives with the code that fills and
 * reads them.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 申报单，包含业务字段和部分附加字段
 *
 */
public class DeclareRecordDTO implements Serializable {

    private static final long serialVersionUID = -5061871722582517915L;
    // 业务期间id
    private Long periodId;
    // 参保公司id
    private Long insuredCompanyId;
    // 申报规则版本id
    private Long declareRuleVId;
    // 申报单id
    private Long declareRecordId;
    // 是否需要更新动态属性
    private boolean needUpdate;
    // 申报规则的业务化名称
    private String declareRuleBizName;
    // 修正类型 (可空)
    private String modifyType;
    // 是否有福利保险的福利比例不为0的险种类型的个人
    private boolean hasWelfareType;
    // 福利比例不为0的险种类型
    private List<Long> insurTypeIds;
    /**
     * 缴纳单位的动态字段的设置Id
     */
    private Long decDisplayScmId;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getInsuredCompanyId() {
        return insuredCompanyId;
    }

    public void setInsuredCompanyId(Long insuredCompanyId) {
        this.insuredCompanyId = insuredCompanyId;
    }

    public Long getDeclareRuleVId() {
        return declareRuleVId;
    }

    public void setDeclareRuleVId(Long declareRuleVId) {
        this.declareRuleVId = declareRuleVId;
    }

    public Long getDeclareRecordId() {
        return declareRecordId;
    }

    public void setDeclareRecordId(Long declareRecordId) {
        this.declareRecordId = declareRecordId;
    }

    public String getDeclareRuleBizName() {
        return declareRuleBizName;
    }

    public void setDeclareRuleBizName(String declareRuleBizName) {
        this.declareRuleBizName = declareRuleBizName;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public boolean isHasWelfareType() {
        return hasWelfareType;
    }

    public void setHasWelfareType(boolean hasWelfareType) {
        this.hasWelfareType = hasWelfareType;
    }

    /**
     * Returns the stored list itself, or null if it was never set, so changes made by the caller
     * show up in this object.
     */
    public List<Long> getInsurTypeIds() {
        return insurTypeIds;
    }

    public void setInsurTypeIds(List<Long> insurTypeIds) {
        this.insurTypeIds = insurTypeIds;
    }

    public Long getDecDisplayScmId() {
        return decDisplayScmId;
    }

    public void setDecDisplayScmId(Long decDisplayScmId) {
        this.decDisplayScmId = decDisplayScmId;
    }
}
