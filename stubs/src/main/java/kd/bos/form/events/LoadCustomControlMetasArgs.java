// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** Fired when the view loads; plug-ins add metadata maps of controls created at run time. */
public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
