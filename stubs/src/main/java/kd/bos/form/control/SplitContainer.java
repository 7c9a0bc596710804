// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.container.Container;

/** A split panel: keeps which of its panels are hidden. */
public class SplitContainer extends Container {

    private final Map<SplitDirection, Boolean> hidden = new EnumMap<SplitDirection, Boolean>(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }
}
