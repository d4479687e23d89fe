/*
 * Static helpers, most of them for a favorites list stored as one JSON array string under
 * "Favorites_key". Each entry is an image id, optionally followed by "|t" or "|f" to record
 * whether it joins the cycle. Matching always uses the part before "|". Most writers read the
 * string, parse it, build or change an array, and commit it back. Readers turn entries into Wall
 * objects, which the cycle filters then narrow by flag and by gif kind. The remaining helpers
 * build imgur URLs, copy or read files, look up a media path and store the loop interval.
 */
package com.qualano.alessio.wallooppro.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.qualano.alessio.wallooppro.GalleryActivity;
import com.qualano.alessio.wallooppro.model.Wall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Both get calls run before any put, so an out-of-range index throws before anything changes,
     * and the unchanged array is still committed. A missing or unparsable string returns without
     * writing. Example: ["a","b|f","c"] with indexes 0 and 2 gives ["c","b|f","a"].
     */
    public static void swapFavoritesArray(SharedPreferences sharedPref, int firstIndex, int secondIndex){
        JSONArray jsonArr = null;
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) return;
        try {
            jsonArr = new JSONArray(storedFavJsonArrStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String tmp = "";
        try {
            tmp = (String) jsonArr.get(firstIndex);
            jsonArr.put(firstIndex, jsonArr.get(secondIndex));
            jsonArr.put(secondIndex, tmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Favorites_key", jsonArr.toString());
        editor.commit();
    }

    /**
     * A missing or unparsable stored string counts as no favorites and returns false.
     */
    public static boolean isImagePreferred(Activity activity, String imageId) {
        SharedPreferences sharedPref = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        JSONArray jsonArr = null;
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) return false;
        if (storedFavJsonArrStr == null) {
            jsonArr = new JSONArray();
        } else {
            try {
                jsonArr = new JSONArray(storedFavJsonArrStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        for (int i=0; i< jsonArr.length(); i++) {
            try {
                // Matched by the id before "|" so entries carrying a "|t" or "|f" suffix still count
                // as favorites.
                if (((String)jsonArr.get(i)).split("\\|")[0].equals(imageId))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * NEW_TASK lets a non-Activity context start this. startActivity throws
     * ActivityNotFoundException when no app handles the market: URI.
     */
    public static void rateApp(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.qualano.alessio.wallooppro"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static String getUrlFromId(String imageId) {
        return "https://i.imgur.com/" + imageId;
    }

    /**
     * Overwrites dst in 1024-byte chunks. Both streams close in finally blocks even when a read or
     * write fails, and the IOException still reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The result is truncated to an int, for example 1920 / 3.2 = 600.
     */
    public static int containerHeight(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        return (int) (height / 3.2);
    }

    /**
     * Gets a List containing Integer from 0 (inclusive) to n (exclusive).
     */
    public static List<Integer> getListNIntegers(int n) {
        // Arrays.asList returns a fixed-size list backed by this array, so set and
        // Collections.shuffle work but add and remove throw UnsupportedOperationException.
        Integer[] contents = new Integer[n];
        for (int i = 0; i < n; i++) {
            contents[i] = i;
        }
        return Arrays.asList(contents);
    }

    public static String getThumbUrlFromId(String imageId) {
        return "https://i.imgur.com/" + imageId.replace(".", "l.");
    }

    private static JSONArray removeJsonObject(JSONArray jsonArr, String jsonObjStr) throws JSONException {
        JSONArray retArr = new JSONArray();
        int len = jsonArr.length();
        for (int i=0; i<len; i++) {
            String jsonObj = jsonArr.getString(i);
            // Drops every entry whose id before "|" is jsonObjStr, including suffixed forms. Builds
            // a new array and leaves the input as it was.
            if (!jsonObj.split("\\|")[0].equals(jsonObjStr)) retArr.put(jsonObj);
        }
        return retArr;
    }

    /**
     * If filtering throws, jsonArr still holds the parsed original, so the stored list is written
     * back unchanged.
     */
    public static void removeImageFavorites(Activity activity, String imageId) {
        SharedPreferences sharedPref = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        JSONArray jsonArr = null;
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) return;
        try {
            jsonArr = new JSONArray(storedFavJsonArrStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            jsonArr = removeJsonObject(jsonArr, imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Favorites_key", jsonArr.toString());
        editor.commit();
    }

    /**
     * Count and order stay the same. Every entry whose id matches is replaced, so duplicates all
     * get the new value.
     */
    private static JSONArray replaceJsonObject(JSONArray jsonArr, String jsonObjStr, String newJsonObjStr) throws JSONException {
        JSONArray retArr = new JSONArray();
        int len = jsonArr.length();
        for (int i=0; i<len; i++) {
            String jsonObj = jsonArr.getString(i);
            if (!jsonObj.split("\\|")[0].equals(jsonObjStr)) retArr.put(jsonObj);
            else retArr.put(newJsonObjStr);
        }
        return retArr;
    }

    /**
     * Rewrites each matching entry as the id plus the new suffix, whatever it had before:
     * "abc.jpg|t" with false becomes "abc.jpg|f". An id that is not in the list adds nothing.
     */
    public static void setCycleEnabledImageFavorites(Context context, String imageId, boolean cycleEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        JSONArray jsonArr = null;
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) return;
        try {
            jsonArr = new JSONArray(storedFavJsonArrStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            String suffix = cycleEnabled ? "|t" : "|f";
            jsonArr = replaceJsonObject(jsonArr, imageId, imageId + suffix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Favorites_key", jsonArr.toString());
        editor.commit();
    }

    /**
     * The appended id has no suffix, which readers treat as cycle enabled. No duplicate check is
     * made, so adding twice stores two entries, and removeImageFavorites then drops both. An
     * unparsable stored string is replaced by a new one-entry array.
     */
    public static void addImageFavorites(Activity activity, String imageId) {
        SharedPreferences sharedPref = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        JSONArray jsonArr = null;
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) {
            jsonArr = new JSONArray();
        } else {
            try {
                jsonArr = new JSONArray(storedFavJsonArrStr);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArr = new JSONArray();
            }
        }
        jsonArr.put(imageId);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Favorites_key", jsonArr.toString());
        editor.commit();
    }

    public static void openGallery(Context context, int catIndex) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("com.qualano.alessio.CAT_INDEX", catIndex);
        context.startActivity(intent);
    }

    /**
     * Only an "f" suffix turns cycling off, so "x.gif" and "x.gif|t" both stay enabled. Returns
     * null when nothing is stored or the string is not a JSON array. These Walls get no category.
     */
    public static Wall[] getFavoritesWallsArray(SharedPreferences sharedPref) {
        String storedFavJsonArrStr = sharedPref.getString("Favorites_key", null);
        if (storedFavJsonArrStr == null) return null;
        try {
            JSONArray jsonArr = new JSONArray(storedFavJsonArrStr);
            Wall[] imagesPaths = new Wall[jsonArr.length()];
            for (int i=0; i< jsonArr.length(); i++) {
                try {
                    String[] toks = jsonArr.getString(i).split("\\|");
                    imagesPaths[i] = new Wall(toks[0]);
                    if (toks.length > 1 && toks[1].equals("f")) imagesPaths[i].setCycleEnabled(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return imagesPaths;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVideoUrlFromId(String imageId) {
        return getUrlFromId(imageId).replace(".jpg", ".mp4").replace(".png", ".mp4").replace(".jpeg", ".mp4").replace(".gif", ".mp4");
    }

    /**
     * Base64-decodes the in String and xors it with the key.
     *
     * @param in the Base64 encoded input
     * @param key the key used to xor
     * @return the decoded String
     */
    public static String xorDecode(String in, String key) {
        byte[] bytes = Base64.decode(in, Base64.DEFAULT);

        byte[] data = new byte[bytes.length];
        byte[] keyArr = key.getBytes();
        int keyLen = keyArr.length - 1;

        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) (bytes[i] ^ keyArr[i % keyLen]);
        }

        return new String(data);
    }

    /**
     * Returns an empty list rather than null when nothing is stored, so callers can iterate the
     * result directly.
     */
    public static List<Wall> getCycEnabledFavorites(SharedPreferences sharedPref) {
        Wall[] favWalls = Utils.getFavoritesWallsArray(sharedPref);
        List<Wall> returnVal = new ArrayList<>();
        if (favWalls == null) return returnVal;
        for (Wall wall : favWalls)
            if (wall.isCycleEnabled()) returnVal.add(wall);
        return returnVal;
    }

    /**
     * Stops as soon as both kinds have appeared. An empty or single-kind list gives false. The
     * Walls carry no category, so the kind is guessed from the id's ending.
     */
    public static boolean areFavoritesMixed(SharedPreferences sharedPref) {
        boolean seenGif = false, seenStd = false;
        for (Wall wall : getCycEnabledFavorites(sharedPref)) {
            if (wall.isGifImage()) seenGif = true;
            else seenStd = true;
            if (seenGif && seenStd) return true;
        }
        return false;
    }

    /**
     * The gif=true and gif=false results together split the cycle-enabled list, with each wall in
     * exactly one of them.
     */
    public static List<Wall> getCycEnabledFavorites(SharedPreferences sharedPref, boolean gif) {
        List<Wall> returnVal = new ArrayList<>();
        for (Wall wall : Utils.getCycEnabledFavorites(sharedPref)) {
            if (gif) {
                if (wall.isGifImage()) returnVal.add(wall);
            } else if (!wall.isGifImage()) returnVal.add(wall);
        }
        return returnVal;
    }

    /**
     * commit writes synchronously, and its boolean result is ignored here as in the other writers.
     */
    public static void setLoopInterval(SharedPreferences sharedPref, long interval){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("INTERVAL_LOOP_KEY", interval);
        editor.commit();
    }

    /**
     * Defaults to one hour in milliseconds until setLoopInterval stores a value.
     */
    public static long getLoopInterval(SharedPreferences sharedPref){
        return sharedPref.getLong("INTERVAL_LOOP_KEY", AlarmManager.INTERVAL_HOUR);
    }

    /**
     * Decodes with the platform default charset. Returns null on any IOException, for example a
     * missing file.
     */
    public static String loadJSONFromFile(File file) {
        // The bytes are decoded once, at the end, so a character split across two reads stays whole.
        ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                fileContent.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fileContent.toString();
    }

    /**
     * Unlike the parsing helpers, an absent list comes back as "" rather than null.
     */
    public static String getFavoritesString(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        return sharedPref.getString("Favorites_key", "");
    }

    /**
     * Stores str with no JSON check. An invalid string then makes the parsing helpers treat the
     * list as missing, or start a new one when adding.
     */
    public static void setFavoritesString(Context context, String str) {
        SharedPreferences sharedPref = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Favorites_key", str);
        editor.commit();
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is absent.
     */
    public static String getPath(ContentResolver cr, Uri uri) {
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            // Only the first row's DATA column is returned, or null when there is no row.
            String path = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            return path;
        }
        return null;
    }
}
