/*
 * Both entry points delegate and this class keeps no state between calls. Sync goes through a
 * fresh ExtFileApiService, and the query goes through the static SinsurFileQueryServiceHelper.
 */
package kd.sit.hcsi.mservice.file;

import java.util.List;
import java.util.Map;

import kd.sit.hcsi.business.file.ExtFileApiService;
import kd.sit.hcsi.business.file.SinsurFileQueryServiceHelper;
import kd.sit.hcsi.common.vo.SinFilePersonVo;

/**
 * 社保档案微服务（ServiceFactory 中的 ISinsurFileService）：供其他应用调用
 */
public class SinsurFileService {

    /**
     * 批量同步社保档案和人员；ExtFileApiService 在处理中保存中间数据，每次调用用新实例
     */
    public Map<String, Object> syncFileAndPersonInfo(List<SinFilePersonVo> vos) {
        return new ExtFileApiService().syncFileAndPersonInfo(vos);
    }

    /**
     * 根据人员查询社保档案
     */
    public Map<String, Object> querySinsurFileBoByEmp(Map<String, Object> param) {
        // The param map is passed unchanged, so the keys it needs are set by the helper.
        return SinsurFileQueryServiceHelper.querySinsurFileBoByEmp(param);
    }
}
