// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import kd.bos.form.control.Control;

/** Builds controls from their metadata JSON. */
public class ControlTypes {

    private ControlTypes() {
    }

    public static Control fromJsonString(String json) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
