// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

/** Shows the progress of a long task to the user: opened when it starts, closed when it ends. */
public interface ProcessHandler {

    /**
     * Opens the progress display on the view.
     *
     * @param cond what the display shows and does: "labelVal" (label texts), "fieldVal" (field
     *             values), "callback" (the action run when it closes)
     */
    void open(IFormView view, String title, Map<String, Object> cond);

    /** Closes the display; a "url" in cond is the file the user then downloads. */
    void close(Map<String, Object> cond);
}
