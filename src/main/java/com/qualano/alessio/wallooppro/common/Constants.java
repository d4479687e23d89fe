/*
 * Builds paths to two MP4 files in the app's private files directory. The isTemp flag chooses the
 * temporary file instead of the current one.
 */
package com.qualano.alessio.wallooppro.common;

import android.content.Context;

import java.io.File;

public class Constants {
    public static File getCurrentTempLiveWallFile(Context context) {
        return new File(context.getFilesDir(), "currenttemplivewall.mp4");
    }

    public static File getCurrentLiveWallFile(Context context, boolean isTemp) {
        return isTemp ? getCurrentTempLiveWallFile(context) : new File(context.getFilesDir(), "currentlivewall.mp4");
    }
}
