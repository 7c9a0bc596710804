/*
 * List plugin for push logs. While rows are packaged, it fills the costtime column with a duration
 * text built from each row's start and end times. A click on the number hyperlink opens the
 * selected log in view mode on a new main tab. For users who are not super users, that click first
 * checks the view-push-log permission against the application chosen by the isHsas custom
 * parameter. A missing permission shows an error and opens nothing.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.Date;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @Description 推送日志查询界面
 */
public class InsurancePushLogList extends AbstractListPlugin{
    // 功能权限-查看推送日志
    private static final String PERM_VIEW_PUSHLOG="2NCDK0ZD9WEQ";

    @Override
    public void packageData(PackageDataEvent e) {
        final AbstractColumnDesc columnDesc= (AbstractColumnDesc)e.getSource();
        final String key= columnDesc.getKey();
        // Only the costtime column is reformatted, and only its displayed text is replaced; the
        // row data itself is not changed.
        if (SITStringUtils.equals(key,"costtime")) {
            final Date startDate=e.getRowData().getDate("starttime");
            final Date endDate=e.getRowData().getDate("endtime");
            final String timeStr= SocialInsuranceCalHelper.getTimeStr(startDate,endDate);
            e.setFormatValue(timeStr);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        final String fieldName=args.getFieldName();
        if(SITStringUtils.equals("number",fieldName)) {
            // The default hyperlink handling is cancelled in every case, so this method alone
            // decides whether the bill opens and how.
            args.setCancel(true);
            //权限校验
            if (!SITPermissionServiceHelper.isSuperUser()){
                Boolean isHsas= (Boolean)this.getView().getFormShowParameter().getCustomParam("isHsas");
                // A missing isHsas parameter counts as false, so the check falls back to the
                // hcsi_sinsurtask entity.
                if (isHsas!=null && isHsas){
                    boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                            "hsas_insurancedata",InsurancePushLogList.PERM_VIEW_PUSHLOG);
                    if (!hasPerm){
                        String msg = ResManager.loadKDString("无“社保数据查询”的“查看推送日志”权限，请联系管理员。",
                                "InsurancePushLogEdit_2",
                                "sit-hcsi-formplugin",new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }else {
                    boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77",
                            "hcsi_sinsurtask",InsurancePushLogList.PERM_VIEW_PUSHLOG);
                    if (!hasPerm){
                        String msg = ResManager.loadKDString("无“社保计算”的“查看推送日志”权限，请联系管理员。",
                                "InsurancePushLogEdit_0",
                                "sit-hcsi-formplugin",new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }

            }
            final BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("hcsi_insurpushlog");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.setStatus(OperationStatus.VIEW);
            // Permission was already checked above, so the form is opened with rights granted
            // rather than checked again.
            billShowParameter.setHasRight(true);
            // The bill to open is identified by the primary key of the list's current selected
            // row.
            final Object primaryKeyValue = ((IListView)this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            billShowParameter.setPkId(primaryKeyValue);
            this.getView().showForm(billShowParameter);
        }

    }
}
