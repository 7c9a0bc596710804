// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Fired by a started progress bar on each poll; the plug-in sets the progress (100 means done). */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
