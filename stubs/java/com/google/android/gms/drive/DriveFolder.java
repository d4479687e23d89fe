// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    File getFolder() {
        return folder;
    }
}
