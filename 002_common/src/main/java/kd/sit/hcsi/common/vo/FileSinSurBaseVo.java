/*
 * Serializable carrier for one set of social-insurance and housing-fund base data: a grouping id,
 * an insured flag, effective and end dates, a welfare type, a policy-standard file id, an
 * attribute map and a list of SinSurBaseVo detail rows. FileSinSurStdVo collects instances of this
 * class in a map keyed by Long. Every setter stores the given reference directly, so lists and
 * maps stay shared with the caller.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>五险一金档案基数数据辅助类</p>
 */
public class FileSinSurBaseVo implements Serializable {
    private static final long serialVersionUID = 1088626896797131183L;

    /**
     * 主键
     */
    private Long pkValue;

    /**
     * 必填。所属分组
     */
    private Long sinSurStdId;
    /**
     * 必填。参保标识
     */
    private Boolean insured;
    /**
     * 必填。基数生效日期
     */
    private Date bsed;
    /**
     * 必填。基数截止日期
     */
    private Date bsled;
    /**
     * 选填，用于新增或更新是形成对象所存的信息
     */
    private String description;

    /**
     *社保公积金福利类别
     */
    private Long welfareTypeId;

    /**
     * 五险一金政策标准档案id
     */
    private Long fileSinSurStdId;


    /**
     * 属性描述。必填，属性名称供界面显示，属性类型供引擎匹配转换的。
     * 如：{"name","张三","sex","男","height","170.0","createDate","2019-07-29"}
     */
    private Map<String, Object> attribute;

    /**
     * 必填。五险一金基数档案。
     */
    private List<SinSurBaseVo> sinSurBases;

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
    }

    public Boolean getInsured() {
        return insured;
    }

    public void setInsured(Boolean insured) {
        this.insured = insured;
    }

    /**
     * The setters for bsed and bsled accept any Date, including null, and never compare the two;
     * keeping bsed not after bsled is left to callers.
     */
    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public Long getWelfareTypeId() {
        return welfareTypeId;
    }

    public void setWelfareTypeId(Long welfareTypeId) {
        this.welfareTypeId = welfareTypeId;
    }

    public Long getFileSinSurStdId() {
        return fileSinSurStdId;
    }

    public void setFileSinSurStdId(Long fileSinSurStdId) {
        this.fileSinSurStdId = fileSinSurStdId;
    }

    /**
     * Returns the list as stored, not a copy, so adding rows through it changes this object.
     */
    public List<SinSurBaseVo> getSinSurBases() {
        return sinSurBases;
    }

    public void setSinSurBases(List<SinSurBaseVo> sinSurBases) {
        this.sinSurBases = sinSurBases;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only this setter returns the instance, so description can be set in a chained call while the
     * other setters return void.
     */
    public FileSinSurBaseVo setDescription(String description) {
        this.description = description;
        return this;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }
}
