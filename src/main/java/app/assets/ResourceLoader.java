/*
 * Loads raw bytes from a plain file or from one entry inside a zip archive, where a path such as
 * "maps/world.zip!/tiles/1.png" names the archive before "!/" and the entry after it. openStream
 * splits the path and fetches the ZipFile or File from a static cache shared by all callers, which
 * getSource fills on first use under a class-wide lock. It returns a stream, or null when the file
 * or entry is absent, and readBytes drains that stream into a byte array.
 */
package app.assets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads files, or entries of zip archives addressed as "archive.zip!/entry".
 */
public class ResourceLoader {

    private static String zipSuffix;
    private static String entrySeparator;
    private static HashMap<String, Object> sourceCache;

    static {
        ResourceLoader.zipSuffix = ".zip";
        ResourceLoader.entrySeparator = "!/";
        ResourceLoader.sourceCache = new HashMap<>();
    }

    /**
     * Returns null instead of throwing when openStream finds nothing; otherwise copies in
     * 1024-byte chunks until read reports -1, so an empty file yields a zero-length array.
     */
    public static byte[] readBytes(final String path) throws IOException {
        final InputStream inputStream = openStream(path);
        if (inputStream == null) {
            return null;
        }
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        try {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] array = new byte[1024];
        while (true) {
            final int n = bufferedInputStream.read(array, 0, array.length);
            if (n == -1) {
                break;
            }
            byteArrayOutputStream.write(array, 0, n);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
        } finally {
            // Closing the buffered wrapper also closes the underlying file or zip-entry stream,
            // and the finally block does this even when a read throws.
            bufferedInputStream.close();
        }
    }

    /**
     * Chooses the source by suffix alone: a name ending in ".zip" is opened as a ZipFile at once
     * and throws IOException if it cannot be read, while any other name is only wrapped in a File,
     * so a missing file is detected later in openStream.
     */
    private static void openSource(final String s) throws IOException {
        Object source;
        if (s.endsWith(ResourceLoader.zipSuffix)) {
            source = new ZipFile(s);
        } else {
            source = new File(s);
        }
        ResourceLoader.sourceCache.put(s, source);
    }

    private static Object getSource(final String s) throws IOException {
        // The lock makes the check-then-open-then-put sequence atomic, so two threads asking for
        // the same archive do not both open it into the unsynchronized HashMap.
        synchronized (ResourceLoader.class) {
            if (!ResourceLoader.sourceCache.containsKey(s)) {
                openSource(s);
            }
            return ResourceLoader.sourceCache.get(s);
        }
    }

    public static InputStream openStream(final String s) throws IOException {
        final String[] splitPath = splitPath(s);
        final Object source = getSource(splitPath[0]);
        // For a non-zip source the entry part is ignored, so "notes.txt!/x" opens "notes.txt".
        if (source instanceof ZipFile) {
            final ZipFile zipFile = (ZipFile) source;
            final ZipEntry entry = zipFile.getEntry(splitPath[1]);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        } else if (source instanceof File) {
            final File file = (File) source;
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        return null;
    }

    /**
     * Splits at the first "!/" only; a path without it becomes {path, ""}.
     */
    private static String[] splitPath(final String s) {
        final int index = s.indexOf(ResourceLoader.entrySeparator);
        if (index < 0) {
            return new String[] { s, "" };
        }
        return new String[] { s.substring(0, index), s.substring(index + ResourceLoader.entrySeparator.length()) };
    }

}
