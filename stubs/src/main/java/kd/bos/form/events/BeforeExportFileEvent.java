// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Fired before a list export writes its file. */
public class BeforeExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }

    public BeforeExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }
}
