// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventListener;

/** Marker for plug-ins that take part in a list's row selection (the module implements it without overriding anything). */
public interface SelectRowsEventListener extends EventListener {
}
