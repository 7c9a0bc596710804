/*
 * Carries one declaration record through validation and generation. On top of the calculation
 * fields inherited from the parent, it holds the loaded record, its period, company, rule and
 * rule-version objects, the standard version ids, an error container, an error code, an operation
 * key and an empty-file flag. convertDclRecordDyToDto fills the parent fields and then pulls these
 * objects and ids out of the same record. clone builds a copy that can be changed without touching
 * the source, and clearUnusedData later drops the heavy objects and the error container.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;

/**
 * 申报单
 */
public class DclRecordDTO extends DclRecordCalDTO implements Cloneable, Serializable {

    private static final long serialVersionUID = 8990376042083905938L;
    /**
     * 申报单
     */
    private DynamicObject dclRecordDy;

    /**
     * 业务期间
     */
    private DynamicObject currPeriodDy;

    /**
     * 公司
     */
    private DynamicObject companyDy;

    /**
     * 险种标准
     */
    private List<Long> standardVIds;

    /**
     * 申报单规则
     */
    private DynamicObject dclRecordRuleDy;

    /**
     * 申报单规则版本
     */
    private DynamicObject dclRecordRuleVDy;

    /**
     * 错误消息描述
     */
    private ErrMsg errMsg;

    /**
     * 错误码
     */
    private String errCode;

    /**
     * 操作标识
     */
    private String opKey;

    /**
     * 是否空文件
     */
    private boolean isFileEmpty = false;

    /**
     * Collects one message per failed check. Every setter also sets invalid to true, so isInvalid
     * reports whether any message was ever set, even a null one. Nothing in this class sets it
     * back to false.
     */
    public static class ErrMsg implements Serializable, Cloneable {

        private static final long serialVersionUID = -297585968425240165L;
        /**
         * 无效状态
         */
        private boolean invalid = false;

        /**
         * 期间有效性错误消息
         */
        private String periodMsg;

        /**
         * 公司有效性错误消息
         */
        private String companyMsg;

        /**
         * 申报规则有效性错误消息
         */
        private String dclRuleMsg;

        /**
         * 申报单有效性错误消息
         */
        private String dclRecordMsg;

        /**
         * 标准错误消息
         */
        private String standardMsg;

        /**
         * 互斥锁错误消息
         */
        private String mutexLockMsg;

        /**
         * 编码规则错误消息
         */
        private String codeRuleMsg;

        private String nameRepeatedMsg;


        /**
         * 生成申报单错误消息，校验不通过
         */
        private String generateDclRecordMsg;

        /**
         * 个人申报规则版本无效消息
         */
        private String dclPersonRuleVIdInvalidMsg;

        /**
         * 同一期间内，一个公司下存在其他生效的申报规则版本
         */
        private String existOtherDclRuleForSamePeriodAndCompanyMsg;

        /**
         * Code outside DclRecordDTO cannot construct one directly; it gets one from getErrMsg,
         * which creates it lazily, or from clone.
         */
        private ErrMsg() {
        }

        @Override
        public ErrMsg clone() {
            try {
                // The field-by-field copy is already independent because every field is a boolean
                // or an immutable String.
                return (ErrMsg) super.clone();
            } catch (CloneNotSupportedException ex) {
                // Cannot happen because the class implements Cloneable; it is rethrown unchecked
                // with an empty error code so callers need not declare it.
                throw new KDBizException(ex, new ErrorCode("", ex.toString()));
            }
        }

        public String getPeriodMsg() {
            return periodMsg;
        }

        public void setPeriodMsg(String periodMsg) {
            // The invalid flag is raised before the message is stored, so passing null still marks
            // the record invalid; the other setters follow the same pattern.
            this.invalid = true;
            this.periodMsg = periodMsg;
        }

        public String getCompanyMsg() {
            return companyMsg;
        }

        public void setCompanyMsg(String companyMsg) {
            this.invalid = true;
            this.companyMsg = companyMsg;
        }

        public boolean isInvalid() {
            return invalid;
        }

        public String getDclRuleMsg() {
            return dclRuleMsg;
        }

        public void setDclRuleMsg(String dclRuleMsg) {
            this.invalid = true;
            this.dclRuleMsg = dclRuleMsg;
        }

        public String getDclRecordMsg() {
            return dclRecordMsg;
        }

        public void setDclRecordMsg(String dclRecordMsg) {
            this.invalid = true;
            this.dclRecordMsg = dclRecordMsg;
        }

        public String getStandardMsg() {
            return standardMsg;
        }

        public void setStandardMsg(String standardMsg) {
            this.invalid = true;
            this.standardMsg = standardMsg;
        }

        public String getMutexLockMsg() {
            return mutexLockMsg;
        }

        public void setMutexLockMsg(String mutexLockMsg) {
            this.invalid = true;
            this.mutexLockMsg = mutexLockMsg;
        }

        public String getCodeRuleMsg() {
            return codeRuleMsg;
        }

        public void setCodeRuleMsg(String codeRuleMsg) {
            this.invalid = true;
            this.codeRuleMsg = codeRuleMsg;
        }

        public String getNameRepeatedMsg() {
            return nameRepeatedMsg;
        }

        public void setNameRepeatedMsg(String nameRepeatedMsg) {
            this.invalid = true;
            this.nameRepeatedMsg = nameRepeatedMsg;
        }

        public String getGenerateDclRecordMsg() {
            return generateDclRecordMsg;
        }

        public void setGenerateDclRecordMsg(String generateDclRecordMsg) {
            this.invalid = true;
            this.generateDclRecordMsg = generateDclRecordMsg;
        }

        public String getDclPersonRuleVIdInvalidMsg() {
            return dclPersonRuleVIdInvalidMsg;
        }

        public void setDclPersonRuleVIdInvalidMsg(String dclPersonRuleVIdInvalidMsg) {
            this.invalid = true;
            this.dclPersonRuleVIdInvalidMsg = dclPersonRuleVIdInvalidMsg;
        }

        public String getExistOtherDclRuleForSamePeriodAndCompanyMsg() {
            return existOtherDclRuleForSamePeriodAndCompanyMsg;
        }

        public void setExistOtherDclRuleForSamePeriodAndCompanyMsg(String existOtherDclRuleForSamePeriodAndCompanyMsg) {
            this.invalid = true;
            this.existOtherDclRuleForSamePeriodAndCompanyMsg = existOtherDclRuleForSamePeriodAndCompanyMsg;
        }
    }

    /**
     * Copies the record so the copy can be changed freely; the work is done in the steps that
     * follow the initial clone.
     */
    @Override
    public DclRecordDTO clone() {
        try {
            // super.clone shares every reference field with the source, including inherited ones,
            // so the following steps replace each mutable value on the copy.
            DclRecordDTO dclRecordDTO = (DclRecordDTO) super.clone();

            // 日期类型转换浅拷贝为深拷贝
            Date periodStartDate = dclRecordDTO.getPeriodStartDate();

            // Date is mutable, so without cloning, a setTime on the copy would move the source's
            // period dates; null dates stay null.
            if (periodStartDate != null) {
                dclRecordDTO.setPeriodStartDate((Date) periodStartDate.clone());
            }
            Date periodEndDate = dclRecordDTO.getPeriodEndDate();

            if (periodEndDate != null) {
                dclRecordDTO.setPeriodEndDate((Date) periodEndDate.clone());
            }
            Date lastPeriodEndDate = dclRecordDTO.getLastPeriodEndDate();
            if (lastPeriodEndDate != null) {
                dclRecordDTO.setLastPeriodEndDate((Date) lastPeriodEndDate.clone());
            }
            // 重新构造集合类型对浅拷贝变为深拷贝
            dclRecordDTO.setStandardBoIds(new ArrayList<>(dclRecordDTO.getStandardBoIds()));

            dclRecordDTO.setInsurTypes(new ArrayList<>(dclRecordDTO.getInsurTypes()));

            // getStandardVIds returns an empty list when the field is null, so the copy gets a new
            // empty ArrayList rather than null.
            dclRecordDTO.setStandardVIds(new ArrayList<>(dclRecordDTO.getStandardVIds()));

            // 动态表单的浅拷贝变为深拷贝
            initDynamicDy(dclRecordDy, dclRecordDTO::setDclRecordDy);
            // These read this object's fields as the source. When a source is null the setter is
            // not called, so the copy keeps the null it got from super.clone.
            initDynamicDy(currPeriodDy, dclRecordDTO::setCurrPeriodDy);
            initDynamicDy(companyDy, dclRecordDTO::setCompanyDy);
            initDynamicDy(dclRecordRuleDy, dclRecordDTO::setDclRecordRuleDy);
            initDynamicDy(dclRecordRuleVDy, dclRecordDTO::setDclRecordRuleVDy);
            // getErrMsg on the copy creates a container if the source had none, leaving the source
            // untouched. The copy therefore always ends with a non-null container that is cloned
            // separately from the source's.
            ErrMsg errMsg = dclRecordDTO.getErrMsg().clone();
            dclRecordDTO.setErrMsg(errMsg);
            return dclRecordDTO;
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
    }

    /**
     * 深拷贝动态对象
     *
     * @param srcDynamicObject 原始动态对象
     * @param setter           接收拷贝结果的设置方法
     */
    private void initDynamicDy(DynamicObject srcDynamicObject, Consumer<DynamicObject> setter) {
        if (srcDynamicObject != null) {
            // Builds an empty instance of the same dynamic type and lets HRDynamicObjectUtils.copy
            // fill it, so the setter receives a separate object rather than the source.
            DynamicObject newDclRecordDy = (DynamicObject) srcDynamicObject.getDynamicObjectType().createInstance();
            HRDynamicObjectUtils.copy(srcDynamicObject, newDclRecordDy);
            setter.accept(newDclRecordDy);
        }
    }

    /**
     * Never returns null. The lazily created container is stored, so messages set on it are kept.
     * After clearUnusedData, the next call yields a fresh container whose invalid flag is false.
     */
    public ErrMsg getErrMsg() {
        if (errMsg == null) {
            errMsg = new ErrMsg();
        }
        return errMsg;
    }

    public void setErrMsg(ErrMsg errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public DynamicObject getCurrPeriodDy() {
        return currPeriodDy;
    }

    public void setCurrPeriodDy(DynamicObject currPeriodDy) {
        this.currPeriodDy = currPeriodDy;
    }

    public DynamicObject getCompanyDy() {
        return companyDy;
    }

    public void setCompanyDy(DynamicObject companyDy) {
        this.companyDy = companyDy;
    }

    public DynamicObject getDclRecordRuleDy() {
        return dclRecordRuleDy;
    }

    public void setDclRecordRuleDy(DynamicObject dclRecordRuleDy) {
        this.dclRecordRuleDy = dclRecordRuleDy;
    }

    public DynamicObject getDclRecordRuleVDy() {
        return dclRecordRuleVDy;
    }

    public void setDclRecordRuleVDy(DynamicObject dclRecordRuleVDy) {
        this.dclRecordRuleVDy = dclRecordRuleVDy;
    }

    public DynamicObject getDclRecordDy() {
        return dclRecordDy;
    }

    public void setDclRecordDy(DynamicObject dclRecordDy) {
        this.dclRecordDy = dclRecordDy;
    }

    public List<Long> getStandardVIds() {
        // When unset, returns a shared immutable empty list, so callers must not add to it; a list
        // that has been set is returned by reference.
        if (standardVIds == null) {
            return Collections.emptyList();
        }
        return standardVIds;
    }

    public void setStandardVIds(List<Long> standardVIds) {
        this.standardVIds = standardVIds;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public boolean isFileEmpty() {
        return isFileEmpty;
    }

    public void setFileEmpty(boolean fileEmpty) {
        isFileEmpty = fileEmpty;
    }

    /**
     * Releases the loaded objects, the standard version ids and the error container, but keeps the
     * inherited fields, errCode, opKey and the empty-file flag; afterwards getStandardVIds gives
     * an empty list.
     */
    public void clearUnusedData() {
        this.dclRecordDy = null;
        this.currPeriodDy = null;
        this.companyDy = null;
        this.standardVIds = null;
        this.dclRecordRuleDy = null;
        this.dclRecordRuleVDy = null;
        this.errMsg = null;
    }

    /**
     * Runs the parent conversion first, then stores the record itself, not a copy, along with its
     * period, insured company, rule and rule version references. dclRecordDy must be non-null
     * because it is dereferenced directly.
     */
    @Override
    public void convertDclRecordDyToDto(DynamicObject dclRecordDy) {
        super.convertDclRecordDyToDto(dclRecordDy);
        this.setDclRecordDy(dclRecordDy);
        this.setCurrPeriodDy(dclRecordDy.getDynamicObject("period"));
        this.setCompanyDy(dclRecordDy.getDynamicObject("insuredcompany"));
        // Each entry of the mulsinsurstd collection contributes its fbasedataid.id, keeping order
        // and duplicates; an empty collection yields an empty list.
        List<Long> stdVIds = dclRecordDy.getDynamicObjectCollection("mulsinsurstd").stream().map(baseDy -> baseDy.getLong("fbasedataid.id")).collect(Collectors.toList());
        this.setStandardVIds(stdVIds);
        this.setDclRecordRuleDy(dclRecordDy.getDynamicObject("sinsurdclrule"));
        this.setDclRecordRuleVDy(dclRecordDy.getDynamicObject("sinsurdclrulev"));
    }
}
