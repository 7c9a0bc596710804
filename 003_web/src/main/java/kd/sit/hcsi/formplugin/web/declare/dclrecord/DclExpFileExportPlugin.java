/*
 * Form plugin for the declaration export record list. Clicking the export button invokes the list
 * export operation. Before that operation runs, it checks the current user's permission on the
 * declaration record entity within the app resolved from the form's check-right app ID. Without
 * that permission it shows an error, writes an operation log and cancels the export. Other
 * operations pass through unchanged.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 参保申报导出记录列表插件
 */
public class DclExpFileExportPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNEXPORT = "btnexport";

    private static final String OP_EXPORT = "export_from_list_hr";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button control = this.getControl(KEY_BTNEXPORT);
        // Without this listener the button click never reaches click and the export is never
        // invoked.
        control.addClickListener(this);
    }

    /**
     * 控件点击事件
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (KEY_BTNEXPORT.equals(key)) {
            // 导出按钮绑定的的操作
            this.getView().invokeOperation(OP_EXPORT);
        }
    }

    /**
     * 操作执行前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_EXPORT:
                String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                String appNumber = AppHelper.getAppNumberById(appId);
                // The permission item ID is passed as given, and the app number is looked up from
                // the check-right app ID.
                boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), appNumber, "hcsi_dclrecord", "4730fc9f000004ae");
                if (!hasPerm) {
                    this.getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
                    // The log is written under the check-right app ID and the export record form's
                    // number, with the export operation name and the same message.
                    SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),"hcsi_dclfileexpf7", HCSIErrInfoEnum.COMMON_EXPORT_OP.getErrInfo(),HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
                    // Cancelling stops the export, so no file is produced without permission.
                    args.setCancel(true);
                    return;
                }
                break;
            default:
        }
    }

}
