// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/** An image control: keeps the picture url and the listeners of files uploaded through it. */
public class Image extends Control {

    private String url;
    private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
