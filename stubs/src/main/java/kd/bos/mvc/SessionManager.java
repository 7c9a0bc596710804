// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * The current user session: the open views (pages) by page id and the show parameters they were opened with.
 * Here there is one in-memory session for the process; the view side (host) registers each view it opens and
 * removes it when the page is closed.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<String, IFormView>();
    private final Map<String, FormShowParameter> showParameters = new LinkedHashMap<String, FormShowParameter>();
    private final ThreadLocal<Boolean> requestThread = new ThreadLocal<Boolean>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The view of an open page, without running its plug-ins' events (here: the same as getView). */
    public synchronized IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    /** The show parameter the page was opened with, or null if no such page is open. */
    public synchronized FormShowParameter getFormShowParameter(String pageId) {
        FormShowParameter parameter = showParameters.get(pageId);
        if (parameter == null) {
            IFormView view = views.get(pageId);
            if (view != null) {
                parameter = view.getFormShowParameter();
            }
        }
        return parameter;
    }

    public void setRequestThread(boolean isRequestThread) {
        requestThread.set(isRequestThread);
    }

    // ---- used by the view side / host ----

    public synchronized void put(String pageId, IFormView view) {
        views.put(pageId, view);
        if (view != null && view.getFormShowParameter() != null) {
            showParameters.put(pageId, view.getFormShowParameter());
        }
    }

    public synchronized void putFormShowParameter(String pageId, FormShowParameter parameter) {
        showParameters.put(pageId, parameter);
    }

    public synchronized void remove(String pageId) {
        views.remove(pageId);
        showParameters.remove(pageId);
    }
}
