// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/**
 * A progress bar. start() makes it poll: the host calls each listener's onProgress while it runs; stop() ends
 * that. Keeps the percent shown.
 */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<ProgresssListener>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    /**
     * Just flags it; unlike the platform, nothing then fires onProgress.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
