/*
 * Mutable, non-serializable row for importing one person's insurance file: organization, group,
 * payer, category and region are held as string codes, alongside dates, comments, extension maps
 * and the dimension, base and standard parameter collections, plus the resolved ids fileId and
 * employeeId. Most setters overwrite, but setReason and setErrorCode accumulate, so one instance
 * can gather several messages during a batch. The flags isGenerateAudit, isDealPerson and
 * isStdOrBaseErr start at false, true and false.
 */
package kd.sit.hcsi.common.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 用于导入的档案字段对象
 */

public class SinFilePersonVo {
    /**
     * 人力云定位数据档案
     */
    private String fileNumber;

    private String empNumber;

    private String orgNumber;

    private String empgroupNumber;

    /**
     * 缴纳机构（准）
     */
    private String welfarepayerNumber;

    /**
     * A Boolean wrapper, so getIsescrowstaff returns null when no value was supplied, which is
     * distinct from false.
     */
    private Boolean isescrowstaff;

    private String welfarepayertheoryNumber;//托管名义缴纳机构

    private String sinsurstatus;

    //人员的汇报关系起始日期
    private Date bsed;

    private String fileComment;

    /**
     * 注册类型
     */
    private String registertypeNumber;
    private String categoryNumber;
    private String sinsuraccount;
    private String housingfundac;

    /**
     * 社保基数起始日期
     */
    private Date bsedp;

    private String personComment;

    //人员扩展字段
    private Map<String, Object> personExtparams;
    //五险一金档案扩展字段
    private Map<String, Object> fileExtparams;
    //行为原因
    private String reason;

    /**
     * Starts false and changes only through setGenerateAudit.
     */
    private boolean isGenerateAudit = false;

    /**
     * <ol>
     *     <li>类型：boolean</li>
     *     <li>以true(默认)区分，允许相同人员存在不同福利类别二循环，以false区分则同一人员在批量处理时，只能在同一福流程中使用</li>
     * </ol>
     */
    private boolean isDealPerson = true;

    /**
     * 错误信息
     */
    private String errorCode;

    /**
     * <ol>
     * <li>类型：boolean</li>
     * <li>对标准/基数数据格式进行校验时，有错误则停止该人接下去的批量操作</li>
     * </ol>
     */
    private boolean isStdOrBaseErr = false;

    /**
     * 管理地区属性
     */
    private String manageregionNumber;

    /**
     * 五险个人档案id
     */
    private Long fileId;

    /**
     * Numeric employee id, held beside the string code empNumber; nothing in this class keeps the
     * two in step.
     */
    private Long employeeId;

    /**
     * 政策分组维度数据属性值,以"维度id"为key，以"value"为值
     * <pre>
     *      格式如：
     *        "1000000000000000001": "00000000-0000-0000-0000-000000000000",
     * 			  "1000000000000000002": 3
     * </pre>
     */
    private Map<String, Object> baseStdParams;

    /**
     * 基数属性值
     *     格式如：
     *         "insuranceitem": entry[2].associtem.id,
     *         "insuranceitemval":entry[2].associtem.value,
     *         "numvalue": entry[2].numvalue
     */
    private List<Map<String, Object>> baseParams;

    /**
     * 标准属性值
     */
    private Map<String, Object> stdParams;

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getWelfarepayerNumber() {
        return welfarepayerNumber;
    }

    public void setWelfarepayerNumber(String welfarepayerNumber) {
        this.welfarepayerNumber = welfarepayerNumber;
    }

    public Boolean getIsescrowstaff() {
        return isescrowstaff;
    }

    public void setIsescrowstaff(Boolean isescrowstaff) {
        this.isescrowstaff = isescrowstaff;
    }

    public String getWelfarepayertheoryNumber() {
        return welfarepayertheoryNumber;
    }

    public void setWelfarepayertheoryNumber(String welfarepayertheoryNumber) {
        this.welfarepayertheoryNumber = welfarepayertheoryNumber;
    }

    public String getSinsurstatus() {
        return sinsurstatus;
    }

    public void setSinsurstatus(String sinsurstatus) {
        this.sinsurstatus = sinsurstatus;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public String getFileComment() {
        return fileComment;
    }

    public void setFileComment(String fileComment) {
        this.fileComment = fileComment;
    }

    public String getRegistertypeNumber() {
        return registertypeNumber;
    }

    public void setRegistertypeNumber(String registertypeNumber) {
        this.registertypeNumber = registertypeNumber;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getSinsuraccount() {
        return sinsuraccount;
    }

    public void setSinsuraccount(String sinsuraccount) {
        this.sinsuraccount = sinsuraccount;
    }

    public String getHousingfundac() {
        return housingfundac;
    }

    public void setHousingfundac(String housingfundac) {
        this.housingfundac = housingfundac;
    }

    public Date getBsedp() {
        return bsedp;
    }

    public void setBsedp(Date bsedp) {
        this.bsedp = bsedp;
    }

    public String getPersonComment() {
        return personComment;
    }

    public void setPersonComment(String personComment) {
        this.personComment = personComment;
    }

    public Map<String, Object> getPersonExtparams() {
        return personExtparams;
    }

    public void setPersonExtparams(Map<String, Object> personExtparams) {
        this.personExtparams = personExtparams;
    }

    public Map<String, Object> getFileExtparams() {
        return fileExtparams;
    }

    public void setFileExtparams(Map<String, Object> fileExtparams) {
        this.fileExtparams = fileExtparams;
    }

    /**
     * Returns every reason set so far joined by line breaks, or null if setReason was never given
     * a value.
     */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        // 已有原因时换行追加
        if (HRStringUtils.isNotEmpty(this.reason)) {
            // Example: setReason("A") then setReason("B") leaves "A\nB"; the char '\n' is appended
            // as a single newline character.
            this.reason = this.reason + '\n' + reason;
        } else {
            // Reached on the first call or whenever the current reason is null or empty; the
            // argument is stored as given.
            this.reason = reason;
        }
    }

    public String getEmpgroupNumber() {
        return empgroupNumber;
    }

    public void setEmpgroupNumber(String empgroupNumber) {
        this.empgroupNumber = empgroupNumber;
    }

    /**
     * The getter and setter both drop the is prefix, so bean tools expose this as a property named
     * generateAudit.
     */
    public boolean isGenerateAudit() {
        return isGenerateAudit;
    }

    public void setGenerateAudit(boolean generateAudit) {
        isGenerateAudit = generateAudit;
    }

    /**
     * Returns true unless setDealPerson(false) was called, since the field starts true.
     */
    public boolean isDealPerson() {
        return isDealPerson;
    }

    public void setDealPerson(boolean dealPerson) {
        isDealPerson = dealPerson;
    }

    public String getManageregionNumber() {
        return manageregionNumber;
    }

    public void setManageregionNumber(String manageregionNumber) {
        this.manageregionNumber = manageregionNumber;
    }

    /**
     * Returns the stored map itself, keyed by dimension id strings, so changes made through it
     * alter this object.
     */
    public Map<String, Object> getBaseStdParams() {
        return baseStdParams;
    }

    public void setBaseStdParams(Map<String, Object> baseStdParams) {
        this.baseStdParams = baseStdParams;
    }

    /**
     * Returns the stored list, one map per base entry; callers share it rather than receiving a
     * copy.
     */
    public List<Map<String, Object>> getBaseParams() {
        return baseParams;
    }

    public void setBaseParams(List<Map<String, Object>> baseParams) {
        this.baseParams = baseParams;
    }

    public Map<String, Object> getStdParams() {
        return stdParams;
    }

    public void setStdParams(Map<String, Object> stdParams) {
        this.stdParams = stdParams;
    }

    public Long getFileId() {
        return fileId;
    }

    /**
     * fileId stays null until set; it is a Long, so null and an id of zero remain distinguishable.
     */
    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /**
     * Returns every error code set so far, comma-joined in call order, or null if none was given.
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Accumulates rather than replaces, and no method here resets the field, so a new instance is
     * needed to start from an empty error list.
     */
    public void setErrorCode(String errorCode) {
        if (HRStringUtils.isNotEmpty(this.errorCode)) {
            // Example: setErrorCode("E1") then setErrorCode("E2") leaves "E1,E2".
            this.errorCode = this.errorCode + ',' + errorCode;
        } else {
            // Reached on the first call or whenever the current value is null or empty; the
            // argument is stored unchanged.
            this.errorCode = errorCode;
        }
    }

    /**
     * Starts false and becomes true only through setStdOrBaseErr; nothing in this class sets it by
     * itself.
     */
    public boolean isStdOrBaseErr() {
        return isStdOrBaseErr;
    }

    public void setStdOrBaseErr(boolean stdOrBaseErr) {
        isStdOrBaseErr = stdOrBaseErr;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }
}
