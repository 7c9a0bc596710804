/*
 * Carries one batch declaration request: the page id, the calculation periods, the companies, a
 * record type and an extension map. At construction it expands the periods and companies into one
 * DclRecordDTO per period-company pair. Both generate methods build a DclCalService over this
 * object, which can read these values and the two boolean flags back through the getters. The
 * record type "1" selects a record-list update and "2" a person-list update.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.service.cal.DclCalService;
import kd.sit.hcsi.business.declare.service.cal.IDclService;

/**
 * 页面批量申报业务实现
 */
public class DclRecordType implements IDclRecordType, Serializable {

    private static final long serialVersionUID = -3789913414333696782L;

    /**
     * 页面id
     */
    private String pageId;

    /**
     * 所有计算周期
     */
    private Set<Long> periodIds;

    /**
     * 所有企业id
     */
    private Set<Long> companyIds;

    /**
     * 申报业务类型：1，为更新申报记录列表，2，为更新申报人员列表
     */
    private String recordType;

    /**
     * 扩展逻辑需要的参数
     */
    private Map<String, Object> extendMaps;

    /**
     * 实际更新信息
     */
    private List<DclRecordDTO> dclRecordDTOS;

    /**
     * 申报记录是否已存在
     */
    private boolean dclRecordExists = false;

    /**
     * 是否新增申报记录
     * true：如果申报记录已存在进行更新，不存在进行新增
     * false：不做申报记录的新增修改操作
     */
    private boolean addAndUpdateDclRecord = true;

    /**
     * Leaves dclRecordDTOS null, and no setter fills it, so getDclRecordDTOS returns an empty list
     * for objects built this way.
     */
    public DclRecordType() {
    }

    /**
     * @param pageId        页面id
     * @param periodIds     当前周期
     * @param companyIds    企业
     * @param recordType    记录类型
     * @param extendMaps    扩展参数
     */
    public DclRecordType(String pageId, Set<Long> periodIds, Set<Long> companyIds, String recordType, Map<String, Object> extendMaps) {
        this.pageId = pageId;
        this.periodIds = periodIds;
        this.companyIds = companyIds;
        this.recordType = recordType;
        this.extendMaps = extendMaps;
        // Must be created before initDclRecordDTOS runs, because that method adds to it.
        this.dclRecordDTOS = new ArrayList<>(10);
        // Runs after the fields are assigned, because it reads the period and company sets through
        // their getters.
        initDclRecordDTOS();
    }

    /**
     * Builds the cross product: 2 periods and 3 companies give 6 DTOs, each with only the period
     * and company set. A null or empty set on either side leaves the list empty, because the
     * getters turn null into an empty set.
     */
    private void initDclRecordDTOS() {
        for (Long periodId : this.getPeriodIds()) {
            for (Long companyId : this.getCompanyIds()) {
                DclRecordDTO dclRecordDTO = new DclRecordDTO();
                dclRecordDTO.setCurrPeriodId(periodId);
                dclRecordDTO.setCompanyId(companyId);
                dclRecordDTOS.add(dclRecordDTO);
            }
        }
    }


    /**
     * 更新申报记录，无需二次处理时再准备更新申报数据
     */
    @Override
    public void generateRecord() {
        // A new service is bound to this object on each call.
        IDclService dclService = new DclCalService(this);
        // A true result means another pass is needed, so prepareUpdateDcl is skipped.
        if (dclService.updateDclRecord()) {
            // 如果需要第二次处理，则返回
            return;
        }
        dclService.prepareUpdateDcl();
    }

    /**
     * 重新生成填报信息
     */
    @Override
    public void generateRecordAgain() {
        IDclService dclService = new DclCalService(this);
        // Skips updateDclRecord and goes straight to preparing the declaration data.
        dclService.prepareUpdateDcl();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public Set<Long> getPeriodIds() {
        // Returns an immutable empty set instead of null, so loops such as initDclRecordDTOS need
        // no null check.
        if (periodIds == null) {
            return Collections.emptySet();
        }
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    @Override
    public Set<Long> getCompanyIds() {
        if (companyIds == null) {
            return Collections.emptySet();
        }
        return companyIds;
    }

    public void setCompanyIds(Set<Long> companyIds) {
        this.companyIds = companyIds;
    }

    @Override
    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    @Override
    public Map<String, Object> getExtendMaps() {
        // Unlike the set and list getters, this has no null guard and can return null.
        return extendMaps;
    }

    public void setExtendMaps(Map<String, Object> extendMaps) {
        this.extendMaps = extendMaps;
    }

    @Override
    public List<DclRecordDTO> getDclRecordDTOS() {
        if (this.dclRecordDTOS == null) {
            return Collections.emptyList();
        }
        return dclRecordDTOS;
    }

    @Override
    public void setDclRecordExists(boolean dclRecordExists) {
        this.dclRecordExists = dclRecordExists;
    }

    @Override
    public boolean isDclRecordExists() {
        return dclRecordExists;
    }

    @Override
    public boolean isAddAndUpdateDclRecord() {
        return addAndUpdateDclRecord;
    }

    @Override
    public void setAddAndUpdateDclRecord(boolean addAndUpdateDclRecord) {
        this.addAndUpdateDclRecord = addAndUpdateDclRecord;
    }

    @Override
    public boolean isUpdateDclRecordList() {
        // The constant goes first, so a null recordType gives false; any value other than "1" or
        // "2" makes both checks false.
        return "1".equals(recordType);
    }

    @Override
    public boolean isUpdateDclPersonList() {
        return "2".equals(recordType);
    }

}
