// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/** Writes operation log entries (kept by LogServiceHelper, in memory). */
public final class SITLogServiceHelper {

    private SITLogServiceHelper() {
    }

    /** Logs an operation on the app's form. */
    public static void addLog(String appId, String formId, String opName, String opDescription) {
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID(appId);
        log.setBizObjID(formId);
        log.setOpName(opName);
        log.setOpDescription(opDescription);
        LogServiceHelper.addLog(log);
    }

    /** Logs an operation on the view's form, under the app the view was opened in. */
    public static void addLog(IFormView view, String opName, String opDescription) {
        addLog(view.getFormShowParameter().getCheckRightAppId(), view.getFormId(), opName, opDescription);
    }
}
