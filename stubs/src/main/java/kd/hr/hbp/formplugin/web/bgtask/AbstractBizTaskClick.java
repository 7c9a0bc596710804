// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Handles a click on a running or finished background task (in the task list of the main page): the host sets the
 * job, the main view and the progress page seen so far, then calls {@link #excuteOnRunningTask(IFormView)} or
 * {@link #excuteOnEndTask(IFormView)} with the page that started the task. Subclasses open their progress form.
 */
public abstract class AbstractBizTaskClick {

    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String progressPageId;

    /** Called for a task that is still running. Empty here. */
    protected void excuteOnRunningTask(IFormView parentView) {
    }

    /** Called for a task that has ended. Empty here. */
    protected void excuteOnEndTask(IFormView parentView) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    /** The main (portal) page that holds the task list. */
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** True while the progress page opened for this task is still open. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && SessionManager.getCurrent().getView(progressPageId) != null;
    }
}
