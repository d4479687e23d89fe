// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    /** One folder per account, under the app's files. */
    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        File accountFolder = new File(new File(context.getFilesDir(), "drive"), String.valueOf(account.getEmail()));
        return new DriveResourceClient(new File(accountFolder, "appfolder"));
    }
}
