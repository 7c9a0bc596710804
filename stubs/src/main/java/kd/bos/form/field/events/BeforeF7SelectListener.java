// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
