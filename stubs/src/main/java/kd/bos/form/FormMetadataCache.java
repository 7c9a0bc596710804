// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.util.Map;

/** Cache of the designed form/list metadata of the platform. */
public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The list metadata of a bill form, keyed by control type name, each value the control's metadata JSON. */
    public static Map<String, Object> getListMeta(String billFormId) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
