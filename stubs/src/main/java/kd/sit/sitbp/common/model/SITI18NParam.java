// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * A translatable text: its default (Chinese) description, resource id and resource group
 * (system type). The text is resolved through ResManager when it is loaded.
 */
public class SITI18NParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private final String description;

    private final String resourceID;

    private final String systemType;

    public SITI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /** The text in the current language, placeholders left as they are. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }

    /**
     * The text in the current language with each {n} replaced by String.valueOf(params[n]);
     * placeholders without an argument stay as they are.
     */
    public String loadKDString(Object... params) {
        String text = loadKDString();
        if (text == null || params == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String replacement = index < params.length ? String.valueOf(params[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The text in the current language, placeholders left as they are. */
    @Override
    public String toString() {
        return loadKDString();
    }
}
