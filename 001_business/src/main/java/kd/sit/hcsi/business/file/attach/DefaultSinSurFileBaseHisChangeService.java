/*
 * Default change-check hook whose method body is empty, so it decides nothing on its own.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService;

/**
 * @Description 是否触发参保信息变更
 */
public class DefaultSinSurFileBaseHisChangeService implements ISinSurFileBaseHisChangeService {

    /**
     * The event is not touched, so whatever change result it already holds is passed back
     * unchanged.
     */
    @Override
    public void isChange(SinSurFileBaseHisChangeEvent sinSurFileBaseHisChangeEvent) {

    }
}
