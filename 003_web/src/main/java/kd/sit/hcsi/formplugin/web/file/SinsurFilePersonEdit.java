/*
 * Prepares the personal edit page of an insurance file. Before binding, it marks the show
 * parameter with isFollowSelfStatus, re-caches it, sets tips on two controls and adjusts the
 * toolbar. After binding, it applies the person view permissions for the file's employee and
 * clears the changed flag. The showhisversion operation is swapped for a related page.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * 参保档案个人编辑页
 */
public class SinsurFilePersonEdit extends AbstractBasePlugIn implements SinsurFileConstants {

    @Override
    public void beforeBindData(EventObject eventObject) {

        getView().getFormShowParameter().setCustomParam("isFollowSelfStatus", "true");
        // Re-caching keeps the custom parameter just set on the stored show parameter.
        getView().cacheFormShowParameter();

        setTipsByHrcs();

        opButtonControl();
    }

    /**
     * 设置tips
     */
    private void setTipsByHrcs() {
        SinsurFileServiceHelper.setTipsByHrcs(getView(), "advconap");
        SinsurFileServiceHelper.setTipsByHrcs(getView(), "bsled");
    }

    private void opButtonControl() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In add-new state the advanced toolbar is hidden; in any other state the advconap
        // container is made collapsible instead.
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setVisible(false, "advtoolbar");
        } else {
            AdvContainer fileAdvconap = getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        Long employeeId = (Long) getModel().getDataEntity().getLong("employee.id");

        // 设置权限
        SinsurFileServiceHelper.setPersonViewPercre(getView(), employeeId);

        // Clears the changed flag, so values set during binding do not count as edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "showhisversion":
                // Cancels the operation and opens the related page with key 20011s instead.
                args.setCancel(true);
                SinsurFileServiceHelper.showRelatedPage("20011s", getView());
                break;
            default:
                break;
        }
    }

}
