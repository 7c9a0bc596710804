/*
 * Opens the current and historical social insurance base lists from this list's two operations,
 * and checks permission before the historical one. beforeDoOperation runs only for the history
 * key: it checks the current user's permission on hcsi_sinsurbase and cancels the operation with a
 * tip if the permission is missing. afterDoOperation gets list parameters from
 * SinSurFileStdServiceHelper, gives each list a page id derived from this view, and shows the
 * form.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class SinsurFileAttachListPlugin extends AbstractListPlugin {

    private final static String VIEW_SIN_SUR_BASE = "donothing_viewsinsurbase";
    private final static String VIEW_HIS_SIN_SUR_BASE = "donothing_viewhissinsurbase";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, VIEW_HIS_SIN_SUR_BASE)) {
            // 判断当前用户是否具有“社保基数设置历史版本信息”权限，若无则不进行打开表单
            if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurbase", "2A5WA/Z4YAET")) {
                this.getView().showTipNotification(ResManager.loadKDString("无“社保基数设置”的“历史版本信息”权限，请联系管理员。", "SinsurFileAttachListPlugin_0", "sit-hcsi-formplugin", new Object[0]));
                // Cancelling here stops the history operation when the permission is missing.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, VIEW_SIN_SUR_BASE)) {
            // 打开社保基数表单
            ListShowParameter sinSurBaseListForm = SinSurFileStdServiceHelper.getSinSurBaseListForm();
            // The page id is this list's page id plus a fixed suffix. For example, page id "p1"
            // becomes "p1currentsinsurbaselist", so every open from the same list page uses the
            // same id.
            sinSurBaseListForm.setPageId(this.getView().getPageId() + "currentsinsurbaselist");
            getView().showForm(sinSurBaseListForm);
        } else if (HRStringUtils.equals(operateKey, VIEW_HIS_SIN_SUR_BASE)) {
            // 打开历史社保基数表单
            ListShowParameter sinSurBaseListForm = SinSurFileStdServiceHelper.getSinSurBaseHisListForm();
            // The history list id also appends the current user id. For example, "p1" and user
            // 1001 give "p1hissinsurbaselist1001".
            sinSurBaseListForm.setPageId(this.getView().getPageId() + "hissinsurbaselist" + RequestContext.get().getCurrUserId());
            getView().showForm(sinSurBaseListForm);
        }
    }

}
