// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** Fired when the view looks up a control key it does not know yet (keys added by addCustomControls); the plug-in supplies the control. */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private String key;
    private Control control;

    public OnGetControlArgs(Object source) {
        super(source);
    }

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
