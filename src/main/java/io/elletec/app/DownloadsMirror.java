/*
 * Saves bytes as a new entry in the public Downloads collection, in an optional subfolder, and
 * returns the relative path of the saved file. The entry is inserted as pending, written, and then
 * marked as no longer pending. If the write fails, the entry is deleted before the error is passed
 * on, so no empty or partial entry is left behind.
 */
package io.elletec.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/** Writes files into the device's public Downloads, where a person finds them. */
final class DownloadsMirror {
    private final Context context;
    private final String folder;

    DownloadsMirror(Context context, String folder) {
        this.context = context;
        this.folder = folder;
    }

    /** Saves the bytes and returns where they went, e.g. "Download/report.csv". */
    String save(String name, String mime, byte[] bytes) throws IOException {
        // An empty folder puts files straight into Download; a folder "x" gives "Download/x".
        String path = Environment.DIRECTORY_DOWNLOADS + (folder.isEmpty() ? "" : "/" + folder);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH, path);
        // Pending until written, so no other app sees half a file.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // The resolver returns null, rather than throwing, when it refuses the insert.
        if (uri == null) throw new IOException("Downloads did not take the file");
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("Downloads could not be written");
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        // The pending flag is cleared only after a complete write, which is what makes the file
        // visible. The returned path is built from the requested name, not read back from the
        // provider.
        ContentValues done = new ContentValues();
        done.put(MediaStore.Downloads.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return path + "/" + name;
    }
}
