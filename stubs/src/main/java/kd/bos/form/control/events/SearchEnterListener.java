// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface SearchEnterListener extends EventListener {

    void search(SearchEnterEvent evt);
}
