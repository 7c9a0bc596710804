/*
 * Opens the modal calculation progress form when the background task is running or has finished.
 * Both callbacks go through showProgressForm. It returns if a progress form already exists;
 * otherwise it passes the job's params and an isTaskEnd flag ("false" while running, "true" at the
 * end), shows the form and sends the action to the main view.
 */
package kd.sit.hcsi.formplugin.web.cal;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class FloatingCalculationPlugin extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        // 显示进度条
        showProgressForm(parentView, false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        // 避免重复弹出进度窗
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_loadingcalculation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", "true");
        } else {
            showParameter.setCustomParam("isTaskEnd", "false");
        }
        // 弹出进度条
        view.showForm(showParameter);
        // 进度条找到父表单
        getMainView().sendFormAction(view);
        // 保存子页面Id
        setProgressPageId(showParameter.getPageId());
    }

}
