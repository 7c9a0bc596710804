// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files were uploaded through a control; carries the temp-file urls. */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object[] urls;

    public UploadEvent(Object source) {
        super(source);
    }

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
