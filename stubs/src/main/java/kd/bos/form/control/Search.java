// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

/** A search box: keeps its text and the listeners called when the user presses enter. */
public class Search extends Control {

    private String searchKey;
    private final List<SearchEnterListener> enterListeners = new ArrayList<SearchEnterListener>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}
