/*
 * Shows the lock screen settings, whose switches mirror flags kept by LockScreenUtils. Clicking
 * the lock screen switch flips its stored flag and stops or starts LockScreenService. Clicking the
 * pattern switch clears the pattern flag or opens PatternLockscreenActivity. refreshSwitchStates
 * re-reads the flags when the preferences are created and on every resume. On some devices an
 * extra preference is added that opens the manufacturer's autostart settings, but only when that
 * activity resolves.
 */
package app.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.List;

import app.gif.WallpaperUtils;

import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.lockscreen.LockScreenService;
import com.qualano.alessio.wallooppro.lockscreen.PatternLockscreenActivity;

public class LockScreenSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Both switches are assigned in onCreatePreferences, and refreshSwitchStates dereferences
     * them, so it can only run after that.
     */
    private SwitchPreference lockScreenSwitch;
    private SwitchPreference patternSwitch;

    private void refreshSwitchStates() {

        // Three outcomes: flag on gives checked; flag off with a lock screen file present gives
        // unchecked; flag off with no file disables the switch. Nothing here re-enables it, so a
        // disabled switch stays disabled until the fragment is recreated.
        if (LockScreenUtils.isLockScreenEnabled(getContext())) {
            lockScreenSwitch.setChecked(true);
        } else {
            if(WallpaperUtils.getLockscreenFile(getContext()).exists()) {
                lockScreenSwitch.setChecked(false);
            }
            else {
                lockScreenSwitch.setEnabled(false);
            }
        }

        // The pattern switch simply mirrors the stored pattern flag.
        if (LockScreenUtils.isPatternEnabled(getContext())) {
            patternSwitch.setChecked(true);
        } else {
            patternSwitch.setChecked(false);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reading on resume keeps the switches in step with the stored flags after returning
        // from any screen started here.
        refreshSwitchStates();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.lock_screen_settings, rootKey);

        // Prendiamo la lista delle preferences
        PreferenceGroup preferenceCategory = getPreferenceScreen();

        // The key must match the XML resource; a missing key gives null and a later
        // NullPointerException, and a non-switch preference fails the cast.
        lockScreenSwitch = (SwitchPreference) findPreference("lockscreen_enabled");

        lockScreenSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Context context = getContext();

                // The branch is chosen by the stored flag, not by the switch's checked state.
                if (LockScreenUtils.isLockScreenEnabled(context)) {
                    // Spengo il servizio
                    Intent serviceIntent = new Intent(context, LockScreenService.class);
                    context.stopService(serviceIntent);

                    //Salvo le preferenze
                    LockScreenUtils.setLockScreenEnabled(context, false);
                } else {
                    // Lancio il servizio per lo sblocco delle schermo
                    LockScreenUtils.setLockScreenEnabled(context, true);

                    Intent serviceIntent = new Intent(context, LockScreenService.class);

                    // From Android O, background service starts are restricted, so the foreground
                    // variant is used; the service must then call startForeground within the
                    // system's time limit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference systemLockScreenSwitch = findPreference("disable_android_lockscreen");
        systemLockScreenSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system screen for choosing the device screen lock; any change is made
                // by the user there.
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
                return true;
            }
        });

        patternSwitch = (SwitchPreference) findPreference("pattern_lockscreen");
        // Placed after both switches are found, since it reads both.
        refreshSwitchStates();
        patternSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Turning off clears only the flag; the saved pattern string stays in preferences.
                // Turning on does not set the flag here but opens PatternLockscreenActivity
                // instead.
                if (LockScreenUtils.isPatternEnabled(getContext())) {
                    LockScreenUtils.setPatternEnabled(getContext(), false);
                } else {
                    Intent intent = new Intent(getContext(), PatternLockscreenActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });


        // Offer the vendor's autostart settings when such an activity exists
        try {
            // Only the manufacturers matched below get a component; for others the intent is left
            // empty. Any exception in this block just leaves the extra preference out, and the
            // switches set up above are unaffected.
            final Intent intent = new Intent();
            final String manufacturer = Build.MANUFACTURER;
            // Manufacturer strings are compared ignoring case, since their capitalisation varies.
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // When the target package is not installed the list is empty, so the preference
            // appears only where the activity exists.
            final List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                final Preference autostartPreference = new Preference(getContext());
                autostartPreference.setKey("allow_autostart");
                autostartPreference.setTitle(getString(R.string.allow_autostart));
                autostartPreference.setSummary(getString(R.string.allow));
                autostartPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Reuses the intent resolved above, captured as final.
                        startActivity(intent);
                        return true;
                    }
                });
                // Appended at the end of the root preference screen.
                preferenceCategory.addPreference(autostartPreference);
            }
        } catch (final Exception e) {
            // ignore
        }
    }
}
