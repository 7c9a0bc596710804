// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The text entered in a search box; source is the Search control. */
public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String text;

    public SearchEnterEvent(Object source) {
        super(source);
    }

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
