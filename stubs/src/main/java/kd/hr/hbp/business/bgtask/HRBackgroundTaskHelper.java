// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.business.bgtask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.form.IFormView;

/**
 * The background tasks a user can leave running while a progress page is closed (the platform
 * shows them in a floating window). Here a task is a record in memory: its form, title, the
 * progress pages attached to it, its parameters, whether it was sent to the background and its
 * end status. {@link #getTasks()} reads them back (for the host and tests).
 */
public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    /** In creation order. */
    private static final Map<String, BackgroundTask> TASKS = Collections.synchronizedMap(new LinkedHashMap<String, BackgroundTask>());

    protected HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a running task and gives its id.
     *
     * @param formId       the form the task belongs to (where its result is shown)
     * @param title        the task's caption
     * @param allowCancel  whether the user may stop it from the task window
     * @param pageId       the progress page that follows the task
     * @param params       the task's parameters (copied)
     */
    public String createBaskgroundTask(String formId, String title, boolean allowCancel, String pageId,
            Map<String, Object> params) {
        String id = UUID.randomUUID().toString().replace("-", "");
        BackgroundTask task = new BackgroundTask(id, formId, title, allowCancel,
                params == null ? new HashMap<String, Object>() : new HashMap<>(params));
        if (pageId != null) {
            task.pageIds.add(pageId);
        }
        task.startPageId = pageId;
        TASKS.put(id, task);
        return id;
    }

    /** Sends the task to the background: it keeps running and is listed in the task window. */
    public void showBaskgroundTask(String taskId) {
        BackgroundTask task = TASKS.get(taskId);
        if (task != null) {
            task.inBackground = true;
        }
    }

    /** Detaches the progress page(s) of the given main view from the task. */
    public void removeProgressPageId(IFormView mainView, String taskId) {
        BackgroundTask task = TASKS.get(taskId);
        if (task == null) {
            return;
        }
        if (mainView == null) {
            task.pageIds.clear();
        } else {
            task.pageIds.remove(mainView.getPageId());
        }
    }

    /** Marks the task ended with the given status (e.g. "COMPLETED"). */
    public void confirmEndTask(String taskId, String status) {
        BackgroundTask task = TASKS.get(taskId);
        if (task != null) {
            task.endStatus = status;
        }
    }

    /** All tasks registered so far. */
    public static List<BackgroundTask> getTasks() {
        synchronized (TASKS) {
            return new ArrayList<>(TASKS.values());
        }
    }

    /** A background task as registered. */
    public static final class BackgroundTask {
        private final String id;
        private final String formId;
        private final String title;
        private final boolean allowCancel;
        private final Map<String, Object> params;
        private final Set<String> pageIds = Collections.synchronizedSet(new LinkedHashSet<String>());
        private volatile boolean inBackground;
        private volatile String endStatus;
        private volatile String startPageId;

        BackgroundTask(String id, String formId, String title, boolean allowCancel, Map<String, Object> params) {
            this.id = id;
            this.formId = formId;
            this.title = title;
            this.allowCancel = allowCancel;
            this.params = params;
        }

        public String getFormId() {
            return formId;
        }

        public String getTitle() {
            return title;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        /** The page that started the task. */
        public String getStartPageId() {
            return startPageId;
        }

        /** The status the task ended with, null while running. */
        public String getEndStatus() {
            return endStatus;
        }
    }
}
