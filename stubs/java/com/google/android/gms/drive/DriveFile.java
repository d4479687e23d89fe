// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }
}
