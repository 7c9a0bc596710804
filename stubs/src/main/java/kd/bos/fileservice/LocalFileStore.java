// Stand-in internal helper (not a platform class): the one folder where the stand-in keeps files.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * All files of the stand-in (attachments, uploads, temp downloads) live under one folder:
 * the system property {@code hcsi.files.dir}, else {@code <java.io.tmpdir>/hcsi-files}.
 * A file's url is its path relative to that folder with '/' separators (e.g.
 * {@code tempfile/3f2a.../list.xlsx}); a full url ({@code file:...}, or http(s) with a path) is
 * accepted too and mapped back to the folder.
 */
public final class LocalFileStore {

    private LocalFileStore() {
    }

    public static Path root() {
        String dir = System.getProperty("hcsi.files.dir");
        if (dir == null || dir.isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "hcsi-files").toString();
        }
        return Paths.get(dir).toAbsolutePath().normalize();
    }

    /** The file of a url; the url may not leave the folder. */
    public static Path resolve(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("empty file url");
        }
        String rel = url.trim();
        Path root = root();
        String lower = rel.toLowerCase(Locale.ROOT);
        if (lower.startsWith("file:")) {
            Path p = Paths.get(java.net.URI.create(rel)).toAbsolutePath().normalize();
            if (p.startsWith(root)) {
                return p;
            }
            throw new IllegalArgumentException("file url outside the file folder: " + url);
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            int slash = rel.indexOf('/', rel.indexOf("//") + 2);
            rel = slash < 0 ? "" : rel.substring(slash);
        }
        while (rel.startsWith("/") || rel.startsWith("\\")) {
            rel = rel.substring(1);
        }
        Path p = root.resolve(rel).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("file url outside the file folder: " + url);
        }
        return p;
    }

    /** The url of a file in the folder. */
    public static String urlOf(Path file) {
        return root().relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /** Writes the stream to the relative path (replacing a file there) and gives its url. */
    public static String save(String relativePath, InputStream in) {
        Path target = resolve(relativePath);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + target, e);
        }
        return urlOf(target);
    }

    /** Opens the file of a url for reading. */
    public static InputStream open(String url) {
        Path p = resolve(url);
        try {
            return Files.newInputStream(p);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + p, e);
        }
    }
}
