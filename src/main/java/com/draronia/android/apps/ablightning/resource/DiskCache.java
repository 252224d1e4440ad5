/*
 * Stores and reads files by name in one directory. store writes through a temporary file and then
 * renames it, exists and getInputStream look up the same name, and invalidate deletes the file.
 */
package com.draronia.android.apps.ablightning.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named files in one folder.
 */
public class DiskCache {

    private File mDir;

    public DiskCache(File dir) {
        mDir = dir;
        // Creates the folder and any missing parents. A false result, as when the folder already
        // exists, is ignored.
        mDir.mkdirs();
    }

    public boolean exists(String name) {
        return getFile(name).exists();
    }

    private File getFile(String name) {
        return new File(mDir, name);
    }

    /**
     * @throws java.io.FileNotFoundException when nothing is stored under the name
     */
    public InputStream getInputStream(String name) throws IOException {
        return new FileInputStream(getFile(name));
    }

    /**
     * Copies the stream to the end into the file. It is written under a temporary name first, so
     * the file never exists half written.
     */
    public void store(String name, InputStream is) throws IOException {
        // The name plus ".tmp": storing "a.png" writes "a.png.tmp" and then renames it to "a.png".
        File tmp = getFile(name + ".tmp");
        OutputStream os = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } finally {
            os.close();
        }
        // If the rename fails, the partial copy is deleted and the caller gets an IOException.
        if (!tmp.renameTo(getFile(name))) {
            tmp.delete();
            throw new IOException("cannot store " + name);
        }
    }

    public void invalidate(String name) {
        // Deleting a missing file does nothing.
        getFile(name).delete();
    }
}
