/*
 * Resolves the live wallpaper video paths in the app's private files directory, returning the
 * temporary file whenever the caller flags a pending temp wallpaper.
 */
package app.gif;

import android.content.Context;

import java.io.File;

public abstract class LiveWallpaperFiles {

	public static File getCurrentWallpaperFile(Context context, boolean hasTempLiveWallpaper) {
		if (hasTempLiveWallpaper) {
			return getTempWallpaperFile(context);
		} else {
			return new File(context.getFilesDir(), "currentlivewall.mp4");
		}
	}
	
	public static File getTempWallpaperFile(Context ctx) {
		return new File(ctx.getFilesDir(), "currenttemplivewall.mp4");
	}
}
