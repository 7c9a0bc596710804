// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.fileservice;

import java.io.InputStream;

/** Gives the file services; all of them keep their files in the stand-in's one folder. */
public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService() {
        @Override
        public InputStream getInputStream(String url) {
            return LocalFileStore.open(url);
        }
    };

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
