/*
 * Opens the detail form "hcsi_sinsuradjdetailf7" as a modal dialog when the view-detail operation
 * runs on this adjustment-record list. It passes the focused row's primary key under "id" plus
 * this list's page id, which SocInsuranceAdjustDataDetailPlugin rebuilds from its parent page id.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 调整记录列表插件
 *
 */
public class SocInsuranceAdjustDataList extends HRDataBaseList {
    /**
     * 查看明细按钮标识
     */
    private static final String VIEW_DETAIL_OP = "donothing_viewdetail";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (VIEW_DETAIL_OP.equals(formOperate.getOperateKey())) {
            BillList billList = (BillList) this.getControl("billlistap");
            Object focusRowPkId = billList.getFocusRowPkId();
            // With no focused row nothing opens and the operation itself is not cancelled.
            if (focusRowPkId != null) {
                //构造弹窗动态表单
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("id" + getView().getPageId(), focusRowPkId);
                showParameter.setFormId("hcsi_sinsuradjdetailf7");
                //弹窗
                getView().showForm(showParameter);
            }
        }
    }
}
