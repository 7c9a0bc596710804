// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration a file version is calculated with: the standard and the parameter
 * configuration per insurance (welfare) type id.
 */
public class PreCalCfgDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinsurFileVId;
    private Map<Long, InsuredStandardDTO> insuredStandardMap = new LinkedHashMap<>();
    private Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = new LinkedHashMap<>();

    /** The id of the social-insurance file version the configuration is for. */
    public Long getSinsurFileVId() {
        return sinsurFileVId;
    }

    public void setSinsurFileVId(Long sinsurFileVId) {
        this.sinsurFileVId = sinsurFileVId;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }

    public void setInsuredStandardMap(Map<Long, InsuredStandardDTO> insuredStandardMap) {
        this.insuredStandardMap = insuredStandardMap;
    }

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() {
        return insuredParamConfigMap;
    }

    public void setInsuredParamConfigMap(Map<Long, InsuredParamConfigDTO> insuredParamConfigMap) {
        this.insuredParamConfigMap = insuredParamConfigMap;
    }
}
