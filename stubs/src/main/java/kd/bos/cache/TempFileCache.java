// Stand-in for the platform: the temporary file cache; files are kept in memory under a download URL.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Meta;

public class TempFileCache {

    /** A cached file: its name and bytes. */
    public static class TempFile {
        public final String name;
        public final byte[] bytes;

        TempFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private final Map<String, TempFile> files = new LinkedHashMap<>();

    public synchronized String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID();
        files.put(url, new TempFile(name, bytes.clone()));
        return url;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(name, Meta.readAll(in), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Zips the cached files of those URLs, each under its own name, into a new cached file. */
    public String compress(String zipName, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String url : urls) {
                TempFile f = get(url);
                if (f == null) {
                    throw new IllegalArgumentException("no temp file " + url);
                }
                zip.putNextEntry(new ZipEntry(f.name));
                zip.write(f.bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(zipName, out.toByteArray(), timeoutSeconds);
    }

    /** The file of a URL (stand-in only); a full URL is matched by its tempfile part. */
    public synchronized TempFile get(String url) {
        int at = url.indexOf("tempfile/download.do");
        return at < 0 ? null : files.get(url.substring(at));
    }
}
