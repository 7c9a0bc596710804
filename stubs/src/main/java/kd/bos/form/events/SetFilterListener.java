// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventListener;

public interface SetFilterListener extends EventListener {

    void setFilter(SetFilterEvent evt);
}
