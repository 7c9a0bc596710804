// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.lang;

import kd.bos.context.RequestContext;

/** A user language; {@code toString()} gives the locale code, e.g. {@code zh_CN}. */
public enum Lang {
    zh_CN,
    en_US;

    /** The language of the current request context. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
