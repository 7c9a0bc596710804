// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The licence (certificate) service of the salary/insurance apps. The licence server is not
 * part of the stand-in, so this stand-in always refuses: no person has a licence detail, every
 * verification fails (forbidden), and there is nothing to update or release.
 */
public final class SITCertCommonHelper {

    private static final String REFUSED = "licence server not available: the stand-in grants no licence";

    private SITCertCommonHelper() {
    }

    /** The licence details of the persons: always none. */
    public static DynamicObject[] queryCertDetail(String appId, String formKey, List<Long> personIndexIds) {
        return new DynamicObject[0];
    }

    /**
     * Verifies that the persons hold licences: always forbidden. The result holds "isforbidden" = true and
     * "msg" = {"showMessage": "true", "message": ..., "infoType": "forbidden"}.
     */
    public static Map<String, Object> verifyCert(String appId, String formKey, List<Long> personIndexIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("isforbidden", Boolean.TRUE);
        result.put("msg", refusedMsg());
        return result;
    }

    /**
     * Verifies that licences can be applied to the persons: always fails for every person. The
     * result holds "result" = false, "datas" = all the given ids (none has a licence) and "msg".
     */
    public static Map<String, Object> verifyCertForApply(String appId, String formKey, List<Long> personIndexIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("result", Boolean.FALSE);
        result.put("datas", personIndexIds == null ? new ArrayList<Long>() : new ArrayList<>(personIndexIds));
        result.put("msg", refusedMsg());
        return result;
    }

    /** Takes licences for the persons: nothing is granted, so nothing happens. */
    public static void updateCert(String appId, String formKey, List<Long> personIndexIds) {
    }

    /** Gives back the persons' licences: none is held, so nothing happens. */
    public static void releaseCert(String appId, String formKey, List<Long> personIndexIds) {
    }

    private static Map<String, Object> refusedMsg() {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("showMessage", "true");
        msg.put("message", REFUSED);
        msg.put("infoType", "forbidden");
        return msg;
    }
}
