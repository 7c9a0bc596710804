package kd.sit.hcsi.business.cal.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * @Description 算薪接口类
 */
public interface ICalService {

    /**
     * 开始算薪
     */
    ApiResult updatePersonAndCal();

    /**
     * 清理缓存
     */
    void clearCache();

    /**
     * 初始化基础数据
     *
     * @param dyTaskMap              社保福利任务数据集合
     * @param singleTaskIdAndTsMap   任务 对应的社保福利数据状态实体的数据
     */
    Set<Long> checkDataForBase(Map<Long, DynamicObject> dyTaskMap, Map<Long, DynamicObject> singleTaskIdAndTsMap);

    /**
     * 校验算薪数据
     */
    void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> cfgDTOMap,
                         Map<Long, List<DynamicObject>> taskIdAndPsnMap,
                         Set<Long> sInsPerSinsurTaskIdMap, Map<Long, Map<Long, Long>> insurItemRoundTypeMap);

    /**
     * 封装算薪数据
     */
    void packageData(Map<Long, Collection<PreCalCfgDTO>> cfgDTOMap,
                     Map<Long, List<DynamicObject>> taskIdAndPsnMap,
                     Set<Long> sInsPerSinsurTaskIdMap,
                     Map<Long, Long> taskAndPolicyMap,
                     Map<String, List<String>> singleTaskIdAndTsMap, Map<Long, Map<Long, Long>> insurItemRoundTypeMap);

    /**
     * 推送数据到封装的数据模型中
     */
    void pushData(Set<Long> sInsPerSinsurTaskIdMap, Map<Long, Long> taskAndPolicyMap, Map<String, List<String>> singleTaskIdAndTsMap);

    /**
     * 打开进度条
     */
    void openProgressForm();

    /**
     * 打开校验错误信息
     */
    void showCheckError(List<String> errorMessage);

    /**
     * 获取apiResult
     */
    ApiResult getApiResult();

}
