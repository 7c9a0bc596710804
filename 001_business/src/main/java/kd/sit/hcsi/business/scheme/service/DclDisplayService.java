/*
 * Concrete subclass of the display-scheme helpers; instances come only from createInstance because
 * the constructor is private.
 */
package kd.sit.hcsi.business.scheme.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DclDisplayService extends AbsDisplayScmService{
    private static final Log logger = LogFactory.getLog(DclDisplayService.class);
    private DclDisplayService(){}
    public static DclDisplayService createInstance(){
        return new DclDisplayService();
    }

}
