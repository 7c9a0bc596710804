/*
 * Defines the request object that declaration calculation works from: its inputs, the generated
 * per-period, per-company DTOs and two flags that can be read and changed during processing.
 */
package kd.sit.hcsi.business.declare.service.type;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sit.hcsi.business.declare.dto.DclRecordDTO;

public interface IDclRecordType {


    /**
     * 更新申报记录，无需二次处理时再准备更新申报数据
     */
    void generateRecord();

    /**
     * 重新生成填报信息
     */
    void generateRecordAgain();


    String getPageId();


    Set<Long> getPeriodIds();


    Set<Long> getCompanyIds();


    String getRecordType();


    Map<String, Object> getExtendMaps();


    List<DclRecordDTO> getDclRecordDTOS();


    void setDclRecordExists(boolean dclRecordExists);


    boolean isDclRecordExists();


    boolean isAddAndUpdateDclRecord();


    void setAddAndUpdateDclRecord(boolean addAndUpdateDclRecord);


    /**
     * Returns a new, empty, mutable list on every call unless an implementation overrides it;
     * DclRecordType does not override it.
     */
    default List<Long> getFileBoIds() {
        return Lists.newArrayListWithExpectedSize(10);
    }


    boolean isUpdateDclRecordList();


    boolean isUpdateDclPersonList();
}
