// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

/** A button; click listeners are kept by Control. Keeps its caption. */
public class Button extends Control {

    private LocaleString text;
}
