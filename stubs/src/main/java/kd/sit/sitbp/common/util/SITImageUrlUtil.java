// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import kd.bos.url.UrlService;

/** Full urls of stored images. */
public final class SITImageUrlUtil {

    private SITImageUrlUtil() {
    }

    /** The full url of an image url (a full http(s) url is given back as it is); null or empty gives it back. */
    public static String getImageFullUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return UrlService.getAttachmentFullUrl(url);
    }
}
