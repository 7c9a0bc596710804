/*
 * Edit-form plugin for one social insurance push log. Before data binding it sets the tab title
 * from the number field, hides one group of panels depending on pushtype, enables the advanced
 * condition bar items and puts the bill in view status. Before any of the three export-entry
 * operations it checks the current user's export permission. The app id of the opened form decides
 * which application and entity the permission is checked against. A denial shows an error, cancels
 * the operation and writes an operation log.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;

/**
 * @Description 社保推送日志编辑界面插件
 */
public class InsurancePushLogEdit extends AbstractBasePlugIn {
    // 功能权限-引出推送日志
    private static final String PERM_EXPORT_PUSHLOG="3=739I1MVNDI";
    // 功能权限-查看推送日志
    private static final String PERM_VIEW_PUSHLOG="2NCDK0ZD9WEQ";

    @Override
    public void beforeBindData(EventObject e) {
        UpdateTabNameHelper.updateTabName(this.getView(),"number");
        String pushtype = this.getModel().getDataEntity().getString("pushtype");
        // A pushtype of "1" hides the recall panels; any other value, including empty, hides the
        // push-failure panel and the withhold date and type fields instead.
        if (HRStringUtils.equals(pushtype, "1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"recallsuccessap", "recallfailap"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pushfailap", "withholddate","withholdtype"});
        }
        this.getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap","advconbaritemap1", "advconbaritemap2"});
        // 默认单据状态为查看状态
        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate formOperate = (FormOperate)args.getSource();
        String opKey= formOperate.getOperateKey();
        // Each of the three export operations runs the same permission check and returns at once
        // when it fails; every other operation key passes through untouched.
        switch (opKey){
            case "exportentry_pushfail":
                if (this.checkFuncPerm(args)){
                    return;
                }
                break;
            case "exportentry_recall":
                if (this.checkFuncPerm(args)){
                    return;
                }
                break;
            case "exportentry_recallfail":
                if (this.checkFuncPerm(args)){
                    return;
                }
                break;
            default:
        }
    }

    /**
     * 校验操作权限
     * @param args 操作事件
     * @return true-无权限 false-有权限
     */
    private boolean checkFuncPerm(BeforeDoOperationEventArgs args){
        // Forms opened under the "hsas" app are checked against hsas_insurancedata; every other
        // app id, including null, falls to the hcsi_sinsurtask entity.
        if ("hsas".equals(getView().getFormShowParameter().getAppId())) {
            final boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X","hsas_insurancedata", InsurancePushLogEdit.PERM_EXPORT_PUSHLOG);
            if (!hasPerm) {
                final String msg = ResManager.loadKDString("无“社保数据查询”的“引出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_3", "sit-hcsi-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                // Setting cancel stops the platform from running the export; the boolean result
                // only lets the caller return early.
                args.setCancel(true);
                SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("引出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin", new Object[0]), msg);
                return true;
            }
        }
        else {
            final boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77","hcsi_sinsurtask", InsurancePushLogEdit.PERM_EXPORT_PUSHLOG);
            if (!hasPerm) {
                final String msg = ResManager.loadKDString("无“社保计算”的“引出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_1", "sit-hcsi-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("引出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin", new Object[0]), msg);
                return true;
            }
        }
        // The result is true only when the permission is missing; false lets the export proceed.
        return false;
    }
}
