// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised before an uploaded file's template is checked; plug-ins may exempt fields per entity. */
public class BeforeTemplateValidateEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public BeforeTemplateValidateEventArgs(String pageId, String extParams) {
        super(pageId, extParams);
    }

    /** Entity number -> field keys not checked against the entity. */
    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
