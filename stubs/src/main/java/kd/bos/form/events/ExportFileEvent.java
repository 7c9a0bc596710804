// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Fired after a list export wrote its file. */
public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public ExportFileEvent(Object source) {
        super(source);
    }

    public ExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }
}
