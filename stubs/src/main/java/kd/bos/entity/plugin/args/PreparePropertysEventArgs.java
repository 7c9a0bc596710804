// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** The fields an operation plug-in needs loaded (the stand-in loads whole data entities, so every field is there). */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<String>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
