/*
 * Static entry points for social insurance calculation, covering detail-person lookup, updating
 * persons and recalculating, and pushing results to salary. The update and push methods check
 * their inputs first and then pass work to calculation or push helpers, while the lookup passes
 * its arguments through directly. Invalid update input produces a failed ApiResult, while invalid
 * push input returns silently.
 */
package kd.sit.hcsi.business.sdk;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.push.CalResultPushHelper;

/**
 * 社保计算相关外部接口
 */
public class KDSocInsuranceSdkHelper {

    /**
     * 推送和回退结果类型集合
     */
    public static final Set<String> PUSH_AND_RECALL_TYPE_SET = Sets.newHashSet("1", "2");
    /**
     * calType values accepted by the update method, which differ from the push set ("1" and "2").
     */
    private static final Set<String> CAL_TYPE_SET = Sets.newHashSet("1", "3");

    private KDSocInsuranceSdkHelper(){}

    /**
     * 获取社保缴费明细人员
     * @param periodIds
     * @param sinsurFileIds
     * @param selectFields
     * @return
     */
    public static ApiResult getSocInsurancePersons(Collection<Long> periodIds, Collection<Long> sinsurFileIds,
                                                   String selectFields) {
        // Arguments are passed through without any validation here.
        return SocialDetailResultService.getInstance()
                .getSocInsurancePersons(periodIds, sinsurFileIds, selectFields);
    }

    /**
     * 更新社保人员并计算
     * @param periodId
     * @param insuredCompanyIds
     * @param calType
     * @param extendParams
     * @return
     */
    public static ApiResult updateSocInsurancePersonAndCal(Long periodId, Collection<Long> insuredCompanyIds,
                                                           String calType, Map<String,Object> extendParams) {
        // A null collection becomes an empty set, null ids are removed, order is kept and
        // duplicates are dropped, e.g. [5, null, 5, 7] becomes {5, 7}.
        Set<Long> insuredCompanyIdSet = (insuredCompanyIds == null)
                ?new HashSet<>(0)
                : insuredCompanyIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(
                        LinkedHashSet::new));
        // The call fails with a parameter error when no company ids remain, periodId is null, or
        // calType is outside the accepted set, e.g. "2".
        if (insuredCompanyIdSet.isEmpty() || periodId == null || !CAL_TYPE_SET.contains(calType)) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }
        ICalService calService =
                SocialInsuranceCalService.calServiceFactory(null, Sets.newHashSet(periodId), insuredCompanyIdSet, calType, null, extendParams);
        ApiResult apiResult;
        // A null service from the factory gives the same parameter error as invalid input.
        if (calService != null) {
            apiResult = calService.updatePersonAndCal();
        } else {
            apiResult = ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }
        return apiResult;
    }

    /**
     * 推送社保计算结果到薪酬
     * @param socInsuranceTaskIds
     * @param socInsurancePersons
     * @param pushType
     * @param entityNumber 被推送到的业务系统实体编码, 用于记录推送操作日志
     * @param withholddate
     */
    public static void pushSocInsuranceToSalary(Collection<Long> socInsuranceTaskIds,
                                                DynamicObject[] socInsurancePersons, String pushType,
                                                String entityNumber, String withholdtype, String withholddate) {
        // Invalid input returns silently, so callers get no signal that nothing was pushed.
        if (CollectionUtils.isEmpty(socInsuranceTaskIds) || ArrayUtils.isEmpty(socInsurancePersons)
                || !PUSH_AND_RECALL_TYPE_SET.contains(pushType) || HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        CalResultPushHelper.generatePushRecordAndUpdatePersons(pushType, socInsurancePersons, socInsuranceTaskIds, withholdtype, withholddate);
        // The operation log is written only after push-record generation has returned.
        CalResultPushHelper.addPushOperateLog(pushType, entityNumber);
    }

}
