// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.url;

import kd.bos.fileservice.LocalFileStore;

/** Turns file urls into full urls. */
public final class UrlService {

    private UrlService() {
    }

    /** The full url of an attachment url: the {@code file:} URI of its file in the file folder. */
    public static String getAttachmentFullUrl(String url) {
        return LocalFileStore.resolve(url).toUri().toString();
    }
}
