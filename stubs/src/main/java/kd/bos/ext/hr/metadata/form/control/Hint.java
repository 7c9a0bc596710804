// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.ext.hr.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** A hint (prompt) control: shows the prompt texts set by id. */
public class Hint extends Control {

    private final Map<Long, String> contents = new LinkedHashMap<Long, String>();

    public void setContent(Long promptId, String content) {
        contents.put(promptId, content);
    }
}
