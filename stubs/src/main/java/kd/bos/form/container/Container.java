// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control holding child controls (panels, tabs, grids). The children list is live: callers may change it. */
public class Container extends Control {

    private List<Control> items = new ArrayList<Control>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
