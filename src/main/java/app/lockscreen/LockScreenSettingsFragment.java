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
import androidx.preference.h_2;

import java.util.List;

import app.gif.WallpaperUtils;

import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.lockscreen.LockScreenService;
import com.qualano.alessio.wallooppro.lockscreen.PatternLockscreenActivity;

public class LockScreenSettingsFragment extends h_2 {

    private SwitchPreference lockScreenSwitch;
    private SwitchPreference patternSwitch;

    private void refreshSwitchStates() {

        if (LockScreenUtils.isLockScreenEnabled(z())) {
            lockScreenSwitch.N0(true);
        } else {
            if(WallpaperUtils.getLockscreenFile(z()).exists()) {
                lockScreenSwitch.N0(false);
            }
            else {
                lockScreenSwitch.t0(false);
            }
        }

        if (LockScreenUtils.isPatternEnabled(z())) {
            patternSwitch.N0(true);
        } else {
            patternSwitch.N0(false);
        }


    }

    @Override
    public void T0() {
        super.T0();

        refreshSwitchStates();
    }

    @Override
    public void e2(Bundle bundle, String rootKey) {

        // Load the preferences from an XML resource
        m2(R.xml.lock_screen_settings, rootKey);

        // Prendiamo la lista delle preferences
        PreferenceGroup preferenceCategory = a2();

        lockScreenSwitch = (SwitchPreference) d("lockscreen_enabled");

        lockScreenSwitch.B0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                final Context context = z();

                if (LockScreenUtils.isLockScreenEnabled(context)) {
                    // Spengo il servizio
                    Intent serviceIntent = new Intent(context, LockScreenService.class);
                    context.stopService(serviceIntent);

                    //Salvo le preferenze
                    LockScreenUtils.setLockScreenEnabled(context, false);
                } else {
                    // Lancio il servizio per lo sblocco delle schermo
                    LockScreenUtils.setLockScreenEnabled(context, true);

                    Intent serviceIntent = null;
                    serviceIntent = new Intent(context, LockScreenService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }

                return true;
            }
        });

        Preference systemLockScreenSwitch = d("disable_android_lockscreen");
        systemLockScreenSwitch.B0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                T1(intent);
                return true;
            }
        });

        patternSwitch = (SwitchPreference) d("pattern_lockscreen");
        refreshSwitchStates();
        patternSwitch.B0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                if (LockScreenUtils.isPatternEnabled(z())) {
                    LockScreenUtils.setPatternEnabled(z(), false);
                } else {
                    Intent intent = new Intent(z(), PatternLockscreenActivity.class);
                    T1(intent);
                }
                return true;
            }
        });


        // Offer the vendor's autostart settings when such an activity exists
        try {
            final Intent intent = new Intent();
            final String manufacturer = Build.MANUFACTURER;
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

            final List<ResolveInfo> list = z().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                final Preference autostartPreference = new Preference(z());
                autostartPreference.y0("allow_autostart");
                autostartPreference.G0(a0(R.string.allow_autostart));
                autostartPreference.D0(a0(R.string.allow));
                autostartPreference.B0(new Preference.d_2() {
                    @Override
                    public boolean a(Preference preference) {
                        T1(intent);
                        return true;
                    }
                });
                preferenceCategory.N0(autostartPreference);
            }
        } catch (final Exception e) {
            // ignore
        }
    }
}
