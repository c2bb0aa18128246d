package pelvarix;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A disk cache in the app's cache folder: one file per key (its MD5), capped in bytes. Saving past
 * the cap drops the least recently used files first.
 */
public class VideoSink implements AdMarker {
    public final File directory;
    public final long maxBytes;
    public String name;

    public VideoSink(Context context, String folder, long maxBytes) {
        this.directory = new File(context.getCacheDir(), folder);
        this.maxBytes = maxBytes;
        // The constructor throws rather than leave a cache with no folder.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cache folder can't be made: " + directory);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * The cached file for the key, or null; a hit counts as a use.
     */
    public File get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        // The modification time serves as the last-use time, so trim drops the least recently read
        // files first.
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    public boolean save(String key, InputStream source) {
        File target = fileFor(key);
        OutputStream output = null;
        try {
            // An existing file for the same key is overwritten from its start.
            output = new BufferedOutputStream(new FileOutputStream(target));
            // A single item larger than maxBytes throws, and its partial file is deleted below.
            StreamUtils.copy(source, output, maxBytes);
            // copy() has flushed by now, so trim sees the new file's full length.
            trim(target);
            // trim may have deleted the target itself, in which case save returns false.
            return target.isFile();
        } catch (IOException e) {
            Logger.error("VideoSink", "save(" + key + ") failed", e);
            target.delete();
            return false;
        } finally {
            StreamUtils.closeQuietly(output);
        }
    }

    public long size() {
        long total = 0;
        File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            total += files[i].length();
        }
        return total;
    }

    /**
     * Drops the oldest files until the folder fits the cap; the file just saved goes last.
     */
    public final void trim(File keep) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = size();
        for (File file : files) {
            // Example: with a cap of 100 and files of 40 (oldest), 50 and 30 (kept), deleting the
            // 40 brings the total to 80, and the loop stops.
            if (total <= maxBytes) {
                break;
            }
            if (!file.equals(keep)) {
                total -= file.length();
                file.delete();
            }
        }
        // Everything else is gone and the total is still over the cap, so the new file itself is
        // dropped.
        if (total > maxBytes) {
            keep.delete();
        }
    }

    public final File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x keeps leading zeros, so every name is 32 hex digits. key must not be null.
            return new File(directory, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
