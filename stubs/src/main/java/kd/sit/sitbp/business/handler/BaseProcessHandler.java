// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.ProcessHandler;

/**
 * The standard progress display. Here it keeps its state (title, open/close conditions) for the
 * host and tests to read; closing with a "url" makes the view download that file, as the
 * platform's progress dialog does when it ends.
 */
public class BaseProcessHandler implements ProcessHandler {

    private IFormView view;
    private String title;
    private Map<String, Object> openCond = Collections.emptyMap();
    private Map<String, Object> closeCond;
    private boolean open;

    @Override
    public void open(IFormView view, String title, Map<String, Object> cond) {
        this.view = view;
        this.title = title;
        this.openCond = cond == null ? new HashMap<String, Object>() : new HashMap<>(cond);
        this.open = true;
    }

    @Override
    public void close(Map<String, Object> cond) {
        this.closeCond = cond == null ? new HashMap<String, Object>() : new HashMap<>(cond);
        this.open = false;
        Object url = this.closeCond.get("url");
        if (view != null && url != null && !url.toString().isEmpty()) {
            view.download(url.toString());
        }
    }
}
