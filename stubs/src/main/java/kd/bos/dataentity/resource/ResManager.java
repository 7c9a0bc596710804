// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Resource texts. The stand-in has no resource bundles: the text given in the code (the Chinese source text)
 * is the text returned, formatted with the arguments when there are any.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * The text, formatted with {@code args} when there are any: "{0}", "{1}", ... are replaced by the matching
     * argument; otherwise "%s"-style placeholders are filled by {@link String#format}. With no arguments the text
     * is returned unchanged (callers often format it themselves).
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    /** The text as a {@link LocaleString} in the current locale. */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        boolean indexed = false;
        String out = text;
        for (int i = 0; i < args.length; i++) {
            String ph = "{" + i + "}";
            if (out.contains(ph)) {
                indexed = true;
                out = out.replace(ph, String.valueOf(args[i]));
            }
        }
        if (indexed) {
            return out;
        }
        if (text.indexOf('%') >= 0) {
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}
