/*
 * Static helpers shared by the screens: favorites storage, file and stream copying, image URL
 * building, intent launchers and the loop interval setting. Favorites live in the "Favorites"
 * preferences file as one JSON array string under Favorites_key. Each entry is a gallery id,
 * optionally followed by "|t" or "|f". The add, remove, swap and enable methods parse that string,
 * edit the array and commit the whole array back. parseFavorites, getFavorites and
 * getFilteredFavorites turn it into Wall objects, and the copy helpers route through copyStream,
 * which closes the streams it is given.
 */
package app.gif;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.qualano.alessio.wallooppro.GalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import com.qualano.alessio.wallooppro.model.Wall;

public abstract class WallpaperUtils {

	/**
	 * Writes the key that getLoopInterval reads; commit writes synchronously and blocks until the
	 * write finishes.
	 */
	public static void saveLoopInterval(SharedPreferences prefs, long interval) {
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("INTERVAL_LOOP_KEY", interval);
		editor.commit();
	}

	public static void openInfoPage(Context context) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://wallpaper-info.example/"));
		// NEW_TASK lets this start from a non-activity context such as a service or the
		// application context.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browserIntent);
	}

	public static void openContactPage(Context context) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://wallpaper-contact.example/"));
		context.startActivity(browserIntent);
	}

	public static void openPrivacyPolicy(Context context) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://wallpaper-site.example/privacy-policy.html"));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browserIntent);
	}

	/**
	 * Swaps the raw entries at two indexes, suffixes included; for example, ["a","b|f","c"] with 0
	 * and 2 becomes ["c","b|f","a"]. A missing or empty value does nothing, and unparsable text
	 * returns without writing.
	 */
	public static void swapFavorites(SharedPreferences prefs, int fPos, int sPos) {

		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		String topID = "";
		if (favoritesString != null && !(favoritesString.equals(""))) {

			try {
				favorites = new JSONArray(favoritesString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				topID = (String) favorites.get(fPos);
				// get(sPos) runs before either put, so an index out of range throws before
				// anything changes, and the unchanged array is written back below.
				favorites.put(fPos, favorites.get(sPos));
				favorites.put(sPos, topID);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Favorites_key", favorites.toString());
			editor.commit();

		}

	}

	/**
	 * Appends the bare id with no duplicate check; corrupt stored text is replaced by a new array
	 * holding only this id.
	 */
	public static void addFavorite(Activity callingActivity, String galleryID) {
		SharedPreferences prefs = callingActivity.getSharedPreferences("Favorites", 0);
		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		if (favoritesString != null && !(favoritesString.equals(""))) {
			try {
				favorites = new JSONArray(favoritesString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				favorites = new JSONArray();
			}
		} else {
			favorites = new JSONArray();
		}
		favorites.put(galleryID);

		// commit preferences
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Favorites_key", favorites.toString());
		editor.commit();
	}

	/**
	 * Returns as soon as both an animated and a still favorite in the loop have been seen. An
	 * empty or uniform list gives false.
	 */
	public static boolean hasMixedFavorites(SharedPreferences prefs) {

		boolean hasAnimated = false, hasStill = false;
		Iterator<Wall> iter = getFavorites(prefs).iterator();

		while (iter.hasNext()) {
			Wall item = iter.next();
			// Anything that is not a GIF counts as still.
			if (item.isGifImage()) {
				hasAnimated = true;
			} else {
				hasStill = true;
			}
			if (hasAnimated && hasStill) {
				return true;
			}
		}

		return false;
	}

	public static int getThirdScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Truncates the display height divided by 3.2; for example, 1920 px gives 600 and 1000 px
		// gives 312.
		return (int) (metrics.heightPixels / 3.2);
	}

	public static void copyUriToFile(Uri src, File destination, Context ctx) throws IOException {
		InputStream inputStream;
		// From API level 29 the content resolver stream is used directly. Earlier levels resolve
		// the media DATA path and open that file, throwing FileNotFoundException when no path
		// comes back.
		if (android.os.Build.VERSION.SDK_INT >= 29) {
			inputStream = ctx.getContentResolver().openInputStream(src);
		} else {
			String path = getFilePathFromUri(ctx.getContentResolver(), src);
			if (path == null) {
				throw new FileNotFoundException(src.toString());
			}
			File file = new File(path);
			inputStream = new FileInputStream(file);
		}

		// copyStream closes inputStream, so no stream is left open here.
		copyStream(inputStream, destination);
	}

	public static void copyFile(File src, File destination) throws IOException {
		// The source is opened first, so a missing src throws FileNotFoundException before the
		// destination is touched.
		InputStream is = new FileInputStream(src);
		copyStream(is, destination);
	}

	/**
	 * Takes ownership of inputStream and closes it even if opening destination throws; destination
	 * is truncated and rewritten.
	 */
	public static void copyStream(InputStream inputStream, File destination) throws IOException {
		try {
			OutputStream output = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[1024]; // adjust buffer size
				int bytesRead;
				// For a non-empty buffer, read returns at least one byte or -1 at end of stream,
				// so the > 0 test ends the loop only at the end.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
				}
			} finally {
				output.close();
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Never returns null: missing or unparsable favorites give an empty list. Favorites out of the
	 * loop are dropped and stored order is kept.
	 */
	public static List getFavorites(SharedPreferences prefs) {
		Wall[] parsedFavorites = parseFavorites(prefs);
		List favorites = new ArrayList();
		if (parsedFavorites == null) {
			return favorites;
		}

		for (Wall item : parsedFavorites) {

			if (item.isCycleEnabled()) {
				favorites.add(item);
			}
		}

		
		return favorites;
	}
	
	/**
	 * Keeps only looped favorites whose type (animated or not) matches lookForAnimated, in stored
	 * order.
	 */
	public static List getFilteredFavorites(SharedPreferences prefs, boolean lookForAnimated) {
		List filteredFavorites = new ArrayList();
		List allFavorites = getFavorites(prefs);
		for (Iterator iterator = allFavorites.iterator(); iterator.hasNext();) {
			Wall favoriteItem = (Wall) iterator.next();
			// Anything not a GIF counts as non-animated, as in hasMixedFavorites.
			boolean isAnimated = favoriteItem.isGifImage();
			if (lookForAnimated) {
				if (isAnimated) {
					filteredFavorites.add(favoriteItem);
				}
			} else {
				if (!isAnimated) {
					filteredFavorites.add(favoriteItem);
				}
			}
		}
	
		return filteredFavorites;
	}

	/**
	 * Returns the raw stored JSON text, or an empty string when nothing is stored, in the same
	 * form saveFavorites writes back.
	 */
	public static String getFavoritesString(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Favorites", 0);
		return prefs.getString("Favorites_key", "");
	}

	/**
	 * Returns null when nothing is stored or the text is not a JSON array. Each entry is split at
	 * "|". "42|f" gives id "42" out of the loop, while "42", "42|t" or any other suffix leave the item as
	 * constructed.
	 */
	public static Wall[] parseFavorites(SharedPreferences prefs) {
		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		Wall[] parsedFavorites = null;
		if (favoritesString == null || favoritesString.equals("")) {
			return null;
		}

		try {
			favorites = new JSONArray(favoritesString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		// The array is sized to the JSON length, so index i here matches index i in the stored
		// string and in swapFavorites.
		parsedFavorites = new Wall[favorites.length()];

		for (int i = 0; i < favorites.length(); i++) {
			try {

				String curFav = favorites.getString(i);
				// The pipe is escaped because split takes a regular expression, in which a bare
				// "|" means alternation.
				String[] split = curFav.split("\\|");
				// split always yields at least one element, so split[0] exists; "|f" gives an
				// empty id with the loop disabled.
				parsedFavorites[i] = new Wall(split[0]);
				if (split.length > 1 && split[1].equals("f")) {
					parsedFavorites[i].setCycleEnabled(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return parsedFavorites;
	}

	/**
	 * Returns a fixed-size list of 0 to size-1, for example [0, 1, 2] for size 3; Arrays.asList
	 * allows reordering such as shuffling but not adding or removing, and a negative size throws.
	 */
	public static List createIndexList(final int size) {
		Integer[] indexes = new Integer[size];

		for (int i = 0; i < size; i++) {
			indexes[i] = i;
		}

		return Arrays.asList(indexes);
	}

	public static File getLockscreenFile(Context context) {
		// The directory is created if absent, but only the path of lockscreen.mp4 is returned; the
		// file itself is not created here.
		File lockDirectory = new File(context.getFilesDir(), "downloadLock");
		if (!lockDirectory.exists()) {
			lockDirectory.mkdir();
		}

		File holderLockFile = new File(lockDirectory, "lockscreen.mp4");

		return holderLockFile;
	}

	public static long getLoopInterval(SharedPreferences prefs) {
		// Defaults to AlarmManager.INTERVAL_HOUR, one hour in milliseconds, when nothing has been
		// saved.
		return prefs.getLong("INTERVAL_LOOP_KEY", AlarmManager.INTERVAL_HOUR);
	}

	/**
	 * Returns null if the query yields no cursor or no row; otherwise it reads the DATA column of
	 * the first row.
	 */
	public static String getFilePathFromUri(ContentResolver resolver, Uri contentUri) {
		String filePath = null;
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
		if (cursor != null) {
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider's cursor lacks
			// the DATA column.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(column_index);
			}
			cursor.close();
		}
		return filePath;
	}

	public static String getImgurGifvUrl(String url) {
		// Inserts an "l" before every dot, for example "abc.gif" becomes "abcl.gif" under the
		// image host's base URL; a name with several dots gets an "l" before each.
		return "https://i.imgur.com/" + url.replace(".", "l.");
	}

	public static String getImgurUrl(String url) {
		return "https://i.imgur.com/" + url;
	}
	
	public static String getImgurMp4Url(String url) {
		// Each replace covers every occurrence anywhere in the string, not only a trailing
		// extension; "x.gif" becomes "x.mp4", and ".jpg" is tried before ".jpeg", so "y.jpeg" also
		// ends as "y.mp4".
		return getImgurUrl(url).replace(".jpg", ".mp4").replace(".png", ".mp4").replace(".jpeg", ".mp4").replace(".gif", ".mp4");
	}

	// Method to find whether the favorites contains an entry for the given id.
	public static boolean isFavorite(Activity callingActivity, String wallpaperID) {
		SharedPreferences prefs = callingActivity.getSharedPreferences("Favorites", 0);
		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		// Missing, empty or unparsable text counts as not a favorite.
		if (favoritesString != null && !(favoritesString.equals(""))) {

			try {
				favorites = new JSONArray(favoritesString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}

			for (int i = 0; i < favorites.length(); i++) {
				try {
					// The id before "|", so "id|t" and "id|f" entries count for the bare id.
					if (((String) favorites.get(i)).split("\\|")[0].equals(wallpaperID)) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static String readFileAsString(File file) {
		// Decoded once, at the end, so a character split across two reads stays whole.
		ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n = 0;

		// try-with-resources closes the file on every path; a missing or unreadable file returns
		// null instead of throwing.
		try (InputStream inputStream = new FileInputStream(file)) {
			while ((n = inputStream.read(buffer)) != -1) {
				fileContent.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// The bytes are decoded with the platform default charset.
		return fileContent.toString();
	}

	
	
	public static void openGallery(Context context, int position) {
		Intent gallery = new Intent(context, GalleryActivity.class);
		// The position travels as the category index extra. No NEW_TASK flag is set, so context
		// needs to be an activity.
		gallery.putExtra("com.qualano.alessio.CAT_INDEX", position);
		context.startActivity(gallery);
	}

	public static void openPlayStoreListing(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme opens a store app; startActivity throws ActivityNotFoundException if
		// no installed app handles it.
		intent.setData(Uri.parse("market://details?id=com.qualano.alessio.wallooppro"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Drops every entry whose id before "|" is galleryID, so both its bare and its suffixed forms
	 * are removed.
	 */
	public static void removeFavorite(Activity callingActivity, String galleryID) {
		SharedPreferences prefs = callingActivity.getSharedPreferences("Favorites", 0);
		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		if (favoritesString != null && !(favoritesString.equals(""))) {

			try {
				favorites = new JSONArray(favoritesString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				// If removal throws partway, favorites still holds the parsed array, so the stored
				// value is rewritten unchanged.
				favorites = removeMatching(favorites, galleryID);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// commit preferences

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Favorites_key", favorites.toString());
			editor.commit();

		}

	}

	/**
	 * Builds a new array and keeps the survivors in order; for example, removing "7" from
	 * ["7","8|f","7|t"] leaves ["8|f"].
	 */
	private static JSONArray removeMatching(JSONArray favorites, String galleryID) throws JSONException {
		JSONArray newFavorites = new JSONArray();
		int length = favorites.length();
		for (int i = 0; i < length; i++) {
			String curFav = favorites.getString(i);
			if (!curFav.split("\\|")[0].equals(galleryID)) {
				newFavorites.put(curFav);
			}
		}
		return newFavorites;
	}
	
	/**
	 * Same id rule as removeMatching, but each match is replaced in place by newVal, so
	 * positions are kept.
	 */
	private static JSONArray replaceMatching(JSONArray favorites, String galleryID, String newVal) throws JSONException {
		JSONArray newFavorites = new JSONArray();
		int length = favorites.length();
		for (int i = 0; i < length; i++) {
			String curFav = favorites.getString(i);
			if (!curFav.split("\\|")[0].equals(galleryID)) {
				newFavorites.put(curFav);
			} else {
				// Every entry matching the id gets the same newVal, so duplicate entries for one
				// id remain duplicates.
				newFavorites.put(newVal);
			}
		}
		return newFavorites;
	}
	
	/**
	 * Rewrites each entry for galleryID as id|t or id|f, the suffix parseFavorites reads; for
	 * example, ("42", false) turns "42" into "42|f". An id that is not stored leaves the list
	 * unchanged.
	 */
	public static void setFavoriteEnabled(Context context, String galleryID, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("Favorites", 0);
		String favoritesString = prefs.getString("Favorites_key", null);
		JSONArray favorites = null;
		if (favoritesString != null && !(favoritesString.equals(""))) {

			try {
				favorites = new JSONArray(favoritesString);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				favorites = replaceMatching(favorites, galleryID, galleryID + (value == true ? "|t" : "|f"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// commit preferences

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Favorites_key", favorites.toString());
			editor.commit();

		}

	}

	
	/**
	 * Stores favValue verbatim without JSON validation; if it is not a JSON array, parseFavorites
	 * later returns null for it.
	 */
	public static void saveFavorites(Context context, String favValue) {
		SharedPreferences prefs = context.getSharedPreferences("Favorites", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Favorites_key", favValue);
		editor.commit();
	}


	
}
