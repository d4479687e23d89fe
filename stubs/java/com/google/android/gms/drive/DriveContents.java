// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The bytes of one file, read or written through a local file; the client closes the streams. */
public class DriveContents {

    private final File file;
    private Closeable stream;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        OutputStream output = new FileOutputStream(file);
        stream = output;
        return output;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        InputStream input = new FileInputStream(file);
        stream = input;
        return input;
    }

    File getFile() {
        return file;
    }

    void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }
}
