// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.LocalFileStore;

/**
 * Temporary files offered for download. A saved file lands in the stand-in's file folder
 * (see {@link LocalFileStore}) under {@code tempfile/<random>/<name>}; the returned url is that
 * relative path, which the file service and {@code UrlService} resolve again.
 * The keep-time is not enforced: the files stay until the folder is cleaned.
 */
public class TempFileCache {

    /**
     * Saves the stream as a temp file and gives its url.
     *
     * @param timeout how long (ms) the platform would keep the file for download
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        return LocalFileStore.save("tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName, in);
    }
}
