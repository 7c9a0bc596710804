/*
 * Thin facade: both methods pass their arguments unchanged to the static CalResultPushHelper and
 * add no validation, caching or transaction handling of their own.
 */
package kd.sit.hcsi.mservice.calresult;

import java.util.List;
import java.util.Map;

import kd.sit.hcsi.business.push.CalResultPushHelper;

/**
 * 计算结果微服务（ServiceFactory 中的 ICalResultService）：薪资应用读取推送的计算结果并回写推送结果
 */
public class CalResultService {

    /**
     * 获取计算结果信息
     */
    public List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        // Any handling of null or empty id lists is left to the helper.
        return CalResultPushHelper.getCalPersonByIds(ids);
    }

    /**
     * 更新推送日志
     */
    public void updateLog(String pushType, List<Long> successIds, Map<Long, String> failReasonMap, Long logId) {
        CalResultPushHelper.updateLog(pushType, successIds, failReasonMap, logId);
    }
}
