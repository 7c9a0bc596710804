/*
 * Formal calculation service that sets calType "1" and opKey "donothing_launchcal" after the
 * AbsCalService constructor has run.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 正式算薪
 *
 * </p>
 */
public class AddCalServiceImpl extends AbsCalService {

    /**
     * 构造器初始化基础数据
     *
     * @param pageId
     * @param periodIdSet
     * @param insuredCompanyIdSet
     */
    public AddCalServiceImpl(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String,Object> extendParams) {
        super(pageId,periodIdSet,insuredCompanyIdSet,extendParams);
        this.calType = "1";
        this.opKey = "donothing_launchcal";
    }

    @Override
    protected void addMutexLock(DynamicObject taskDy) {
        // Passes the task's insurance period id, welfare payer id and own id, together with opKey,
        // to the helper. The helper reports its outcome into the inherited apiResult.
        SocialInsuranceCalFilterHelper.addMutexLock(
                taskDy.getLong("sinsurperiod.id"),
                taskDy.getLong("welfarepayer.id"),
                taskDy.getLong("id"),opKey,apiResult);
    }
}
