// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each file of the app folder is a folder of its own holding one file named by the title, so that
 * several files may share a title, as on Drive.
 */
public class DriveResourceClient {

    private final File appFolder;

    DriveResourceClient(File appFolder) {
        this.appFolder = appFolder;
    }

    public Task<DriveFolder> getAppFolder() {
        appFolder.mkdirs();
        return Tasks.forResult(new DriveFolder(appFolder));
    }

    public Task<DriveContents> createContents() {
        try {
            appFolder.getParentFile().mkdirs();
            return Tasks.forResult(new DriveContents(File.createTempFile("contents", null, appFolder.getParentFile())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            contents.close();
            File entry = new File(folder.getFolder(), UUID.randomUUID().toString());
            entry.mkdirs();
            File file = new File(entry, changeSet.getTitle());
            Files.move(contents.getFile().toPath(), file.toPath());
            return Tasks.forResult(new DriveFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] entries = folder.getFolder().listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            for (File file : entry.listFiles()) {
                if (query.matches(file.getName())) {
                    found.add(new Metadata(new DriveId(file)));
                }
            }
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        if (!file.getFile().exists()) {
            return Tasks.forException(new IOException("No such file: " + file.getFile()));
        }
        return Tasks.forResult(new DriveContents(file.getFile()));
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.close();
        return Tasks.forResult(null);
    }

    public Task<Void> delete(DriveFile file) {
        file.getFile().delete();
        file.getFile().getParentFile().delete();
        return Tasks.forResult(null);
    }
}
