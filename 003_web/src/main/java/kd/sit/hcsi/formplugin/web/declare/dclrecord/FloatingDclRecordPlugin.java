/*
 * Background-task click plugin that, both while a declaration task runs and when it ends, opens
 * hcsi_dclupdatelist as a modal form with the job form's parameters and an isTaskEnd flag.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 社保申报模块 申报窗口插件
 */
public class FloatingDclRecordPlugin extends AbstractBizTaskClick {
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        this.showProgressForm(parentView, false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        this.showProgressForm(parentView, true);
    }

    /**
     * Does nothing if a progress form already exists. Otherwise it shows the form, sends the form
     * action to the main view and records the new page id as the progress page.
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        if (isExistProgressForm()) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_dclupdatelist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", Boolean.TRUE.toString());
        } else {
            showParameter.setCustomParam("isTaskEnd", Boolean.FALSE.toString());
        }

        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
