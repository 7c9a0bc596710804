// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.fileservice;

import java.io.InputStream;

/** Reads the files behind file urls (the host puts files there with LocalFileStore.save). */
public interface FileService {

    /** Opens the file of the url for reading. */
    InputStream getInputStream(String url);
}
