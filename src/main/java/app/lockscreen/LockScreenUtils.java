/*
 * Keeps lock screen state in one private SharedPreferences file: a flag for the lock screen
 * service, a flag for the pattern, and the pattern itself as a JSON string. savePattern writes the
 * pattern and turns the pattern flag on, and isPatternCorrect compares an entered pattern against
 * it dot by dot. Writes use apply, so they reach disk asynchronously but are visible at once to
 * reads in the same process.
 */
package app.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class LockScreenUtils {

    /**
     * Key of the pattern string, stored in the same file as the two flags.
     */
    private static final String STRING_PATTERN = "STRING_PATTERN";

    private static final String LOCKSCREEN_PREFERENCE_KEY = "com.example.app.LOCKSCREEN_PREFERENCE_FILE_KEY";
    private static final String IS_LOCKSCREEN_ENABLED = "is_lockscreen_enabled";
    private static final String IS_PATTERN_ENABLED = "is_pattern_enabled";

    public static boolean isPatternEnabled(final Context context) {
        SharedPreferences lockscreenPreference = context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE);
        // An absent flag reads as false.
        return lockscreenPreference.getBoolean(IS_PATTERN_ENABLED, Boolean.FALSE);
    }

    public static boolean isLockScreenEnabled(final Context context) {
        SharedPreferences lockscreenPreference = context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE);
        return lockscreenPreference.getBoolean(IS_LOCKSCREEN_ENABLED, Boolean.FALSE);
    }

    public static void setPatternEnabled(final Context context, final boolean enabled) {
        context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean(IS_PATTERN_ENABLED, enabled).apply();
    }

    public static void setLockScreenEnabled(final Context context, final boolean enabled) {

        SharedPreferences lockscreenPreference = context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE);
        lockscreenPreference.edit().putBoolean(IS_LOCKSCREEN_ENABLED, enabled).apply();
    }

    public static void savePattern(Context context, List pattern) {
        // The flag is set before the pattern string is written; both go to the same preferences
        // file.
        setPatternEnabled(context, true);

        // Each dot becomes a [row, column] pair in drawing order; for example, dots (0,0), (1,1),
        // (2,2) are stored as [[0,0],[1,1],[2,2]].
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < pattern.size(); i++)
        {
            // Every list element must be a PatternLockView.Dot, or the cast throws
            // ClassCastException.
            PatternLockView.Dot cell = (PatternLockView.Dot) pattern.get(i);
            JSONArray pointArray = new JSONArray();
            pointArray.put(cell.getRow());
            pointArray.put(cell.getColumn());
            jsonArray.put(pointArray);
        }

        context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE).edit()
                .putString(STRING_PATTERN, jsonArray.toString()).apply();
    }

    public static boolean isPatternCorrect(Context context, List pattern) {

        // Se non è attivato, ritorniamo true
        if(!isPatternEnabled(context)) {
            return true;
        }

        // The saved pattern is read only when the pattern flag is on.
        SharedPreferences lockscreenPreference = context.getSharedPreferences(LOCKSCREEN_PREFERENCE_KEY, Context.MODE_PRIVATE);
        String savedPattern = lockscreenPreference.getString(STRING_PATTERN, null);

        // With no saved pattern, any input is accepted.
        if(savedPattern == null || savedPattern.isEmpty()) {
            return true;
        }

        try {
            JSONArray jsonArray = new JSONArray(savedPattern);

            // La lunghezza del pattern salvato è diverso da quello inserito
            if(jsonArray.length() != pattern.size()) {
                return false;
            }

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONArray point = (JSONArray) jsonArray.get(i);
                // org.json parses these small numbers as Integer, so the cast unboxes them.
                int x = (int) point.get(0);

                // Row is compared against index 0 and column against index 1, position by
                // position, so the same dots drawn in another order do not match.
                if(x != ((PatternLockView.Dot) pattern.get(i)).getRow() ||
                        (int) point.get(1) != ((PatternLockView.Dot) pattern.get(i)).getColumn()) {
                    return false;
                }
            }

            return true;

        } catch (JSONException e) {
            // A stored string that does not parse as the expected JSON is treated as a match.
            e.printStackTrace();
            return  true;
        }

    }

}
