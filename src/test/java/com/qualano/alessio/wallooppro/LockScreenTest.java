/*
 * Robolectric tests drive the lock screen feature: the settings turn the lock screen, its service
 * and a pattern on and off, LockScreenService opens LockPatternActive on screen off, and that
 * activity plays the lockscreen video, lists and dismisses notifications, checks patterns and
 * shows battery and time labels. One step writes the application's preferences and files and the
 * next step reads them back, so the order of calls inside each test matters. The draw and pattern
 * helpers express one dot sequence in two ways: as touch events on a PatternLockView and as a Dot
 * list for LockScreenUtils.
 */
package com.qualano.alessio.wallooppro;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.qualano.alessio.wallooppro.lockscreen.LockPatternActive;
import com.qualano.alessio.wallooppro.lockscreen.LockScreenService;
import com.qualano.alessio.wallooppro.lockscreen.LockscreenSettingsActivity;
import com.qualano.alessio.wallooppro.lockscreen.NotificationService;
import com.qualano.alessio.wallooppro.lockscreen.PatternLockscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import app.gif.WallpaperUtils;
import app.lockscreen.LockScreenSettingsFragment;
import app.lockscreen.LockScreenUtils;
import eo.view.batterymeter.BatteryMeterView;
import stubserver.ShadowSpeedMediaPlayer;
import stubserver.StubHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noPlayerLeftOver() {
        // Robolectric's ShadowMediaPlayer needs media info for a data source before that source
        // can be set; this provider gives every source a duration of 10,000,000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000_000, 0));
        // GifPlayer keeps its player in a static field, which outlives a single test, so a player
        // left running by an earlier test is stopped first.
        GifPlayer.stop();
    }

    /** Draws a stroke through the dots given as {row, column} pairs. */
    private static void draw(PatternLockView view, int[]... dots) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Each dot maps to the centre of its cell in a 3 by 3 split of the view, with column
            // giving x and row giving y; on a 300 by 300 view, dot {2, 1} lands at x = 1.5 * 100 =
            // 150 and y = 2.5 * 100 = 250.
            float x = (dots[i][1] + 0.5f) * view.getWidth() / 3, y = (dots[i][0] + 0.5f) * view.getHeight() / 3;
            // ACTION_DOWN on the first dot lets the view drop any earlier pattern; each later dot
            // is sent as a move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            // ACTION_UP at the last dot ends the stroke, and that is what makes the view report
            // the pattern; a single dot becomes a down followed by an up at the same point.
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Builds the same sequence as a Dot list, keeping the given order, for saving and comparing
     * through LockScreenUtils.
     */
    private static List<PatternLockView.Dot> pattern(int[]... dots) {
        PatternLockView.Dot[] result = new PatternLockView.Dot[dots.length];
        for (int i = 0; i < dots.length; i++) result[i] = new PatternLockView.Dot(dots[i][0], dots[i][1]);
        return Arrays.asList(result);
    }

    /**
     * Builds the settings activity fully and idles the main looper so pending fragment work has
     * run, then takes the first fragment the manager holds; each call yields a new fragment whose
     * preferences reflect the current files and flags.
     */
    private LockScreenSettingsFragment openSettings() {
        LockscreenSettingsActivity activity = Robolectric.buildActivity(LockscreenSettingsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return (LockScreenSettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void theSettingsSwitchTheLockScreenAndItsServiceAndSetAPattern() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.live_lockscreen_row).performClick();
        assertEquals(LockscreenSettingsActivity.class.getName(), TestApp.next(launcher).getComponent().getClassName());

        LockScreenSettingsFragment settings = openSettings();
        SwitchPreference lock = settings.findPreference("lockscreen_enabled");
        assertFalse(lock.isEnabled());
        // Without a lockscreen file the enable switch is disabled; an empty file at that path is
        // enough, and the settings are reopened because the earlier fragment was set up before the
        // file existed.
        new FileOutputStream(WallpaperUtils.getLockscreenFile(app)).close();
        settings = openSettings();
        lock = settings.findPreference("lockscreen_enabled");
        assertTrue(lock.isEnabled() && !lock.isChecked());
        // Switching on stores the enabled flag and starts LockScreenService; switching off clears
        // the flag and stops the service.
        lock.performClick();
        assertTrue(LockScreenUtils.isLockScreenEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        lock.performClick();
        assertFalse(LockScreenUtils.isLockScreenEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        settings.findPreference("disable_android_lockscreen").performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(settings.getActivity()).getNextStartedActivity().getAction());
        assertNull(settings.findPreference("allow_autostart"));

        SwitchPreference patternSwitch = settings.findPreference("pattern_lockscreen");
        // Turning the pattern switch on opens PatternLockscreenActivity to draw the pattern,
        // rather than enabling it at once.
        patternSwitch.performClick();
        Intent drawIntent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(PatternLockscreenActivity.class.getName(), drawIntent.getComponent().getClassName());
        PatternLockscreenActivity drawing = Robolectric.buildActivity(PatternLockscreenActivity.class, drawIntent).setup().get();
        draw(drawing.findViewById(R.id.pattern_lock_view), new int[]{0, 0}, new int[]{1, 1}, new int[]{2, 2}, new int[]{2, 1});
        // Completing the stroke enables the pattern and finishes the drawing activity; the saved
        // pattern then matches the same four dots in the same order.
        assertTrue(drawing.isFinishing() && LockScreenUtils.isPatternEnabled(app));
        assertTrue(LockScreenUtils.isPatternCorrect(app, pattern(new int[]{0, 0}, new int[]{1, 1}, new int[]{2, 2}, new int[]{2, 1})));
        patternSwitch.performClick();
        assertFalse(LockScreenUtils.isPatternEnabled(app));
    }

    @Test
    public void theAutostartEntryShowsWhereAListedVendorsScreenResolves() {
        ShadowBuild.setManufacturer("xiaomi");
        // With this manufacturer set, registering the component with an empty intent filter lets
        // it resolve, and the autostart entry appears; without both, as in the settings test
        // above, the entry is absent.
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(autostart, new android.content.IntentFilter());
        Preference entry = openSettings().findPreference("allow_autostart");
        assertNotNull(entry);
    }

    @Test
    public void patternsCompareByLengthAndOrderAndAnyPassesWhenNoneIsSaved() {
        assertTrue(LockScreenUtils.isPatternCorrect(app, pattern(new int[]{0, 0})));
        LockScreenUtils.savePattern(app, pattern(new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 2}));
        assertTrue(LockScreenUtils.isPatternCorrect(app, pattern(new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 2})));
        // A prefix of the saved pattern fails on its length, and the same dots in reverse order
        // fail on their order.
        assertFalse(LockScreenUtils.isPatternCorrect(app, pattern(new int[]{0, 0}, new int[]{0, 1})));
        assertFalse(LockScreenUtils.isPatternCorrect(app, pattern(new int[]{0, 2}, new int[]{0, 1}, new int[]{0, 0})));
    }

    private LockPatternActive openLockScreen() {
        LockPatternActive lock = Robolectric.buildActivity(LockPatternActive.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return lock;
    }

    private static Notification notification(String title, String group, boolean summary) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentTitle(title)
                .setGroup(group).setGroupSummary(summary).build();
    }

    @Test
    public void theLockScreenOpensOnScreenOffPlaysItsVideoAndListsTheNotifications() throws Exception {
        Robolectric.setupService(LockScreenService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        // The service is set up first so it can receive the broadcasts; while the lock screen is
        // disabled, a screen off starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        LockScreenUtils.setLockScreenEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals(LockPatternActive.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        NotificationService listener = Robolectric.setupService(NotificationService.class);
        // A child and its summary share group "g"; the third notification has no group and carries
        // a content intent that opens InfoActivity.
        shadowOf(listener).addActiveNotification(app.getPackageName(), 1, notification("child", "g", false));
        shadowOf(listener).addActiveNotification(app.getPackageName(), 2, notification("summary", "g", true));
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, InfoActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification plain = new Notification.Builder(app, "c").setContentTitle("plain").setContentIntent(open).build();
        shadowOf(listener).addActiveNotification(app.getPackageName(), 3, plain);
        app.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", 0).edit().putFloat("GIF_SPEED", 0.5f).commit();

        LockPatternActive lock = openLockScreen();
        SurfaceView surface = lock.findViewById(R.id.surfaceView);
        // Robolectric's fake surface holder never creates a surface by itself, so each registered
        // callback is told by hand that the surface exists, which is what starts playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        StubHost.awaitMain(GifPlayer::isPlaying);
        android.media.MediaPlayer player = ReflectionHelpers.getStaticField(GifPlayer.class, "mp");
        // The player read from GifPlayer's field plays the lockscreen file at the 0.5 speed stored
        // above, within a tolerance of 0.001.
        assertEquals(DataSource.toDataSource(WallpaperUtils.getLockscreenFile(app).getPath()), shadowOf(player).getDataSource());
        assertEquals(0.5f, player.getPlaybackParams().getSpeed(), 0.001f);
        assertFalse(((TextView) lock.findViewById(R.id.date_tv)).getText().toString().isEmpty());

        RecyclerView rows = lock.findViewById(R.id.notification_recyclerview);
        // Three active notifications give two rows: the summary row comes first, and the grouped
        // child has no row of its own.
        StubHost.awaitMain(() -> rows.getChildCount() == 2);
        assertEquals("summary", ((TextView) rows.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
        // ItemTouchHelper attaches itself as the list's item decoration, so its private mCallback
        // is read from decoration 0 and onSwiped is called directly, with no drag being faked.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(rows.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        // Swiping the summary cancels one notification at the listener, leaving two, and removes
        // its row, leaving one.
        StubHost.awaitMain(() -> listener.getActiveNotifications().length == 2);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(2, listener.getActiveNotifications().length);

        // Tapping the remaining plain row cancels that notification, finishes the lock screen with
        // exitState 1 and sends its content intent, which starts InfoActivity.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, listener.getActiveNotifications().length);
        assertTrue(lock.isFinishing() && LockPatternActive.exitState == 1);
        assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLockScreenAsksForNotificationsWarnsOfTheSystemLockAndUnlocksByPatternOnly() {
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        LockScreenUtils.savePattern(app, pattern(new int[]{0, 0}, new int[]{1, 0}, new int[]{2, 0}));
        LockPatternActive lock = openLockScreen();
        assertNotNull(lock.getSupportFragmentManager().findFragmentByTag("DoubleLockScreenDialogFragment"));
        View permissionRow = lock.findViewById(R.id.permission_row);
        assertEquals(View.VISIBLE, permissionRow.getVisibility());
        lock.findViewById(R.id.ignore_btn).performClick();
        assertEquals(View.GONE, permissionRow.getVisibility());

        PatternLockView dots = lock.findViewById(R.id.pattern_lock_view);
        // A wrong two dot stroke leaves the lock screen open, while the saved left column finishes
        // it.
        draw(dots, new int[]{0, 0}, new int[]{1, 1});
        assertFalse(lock.isFinishing());
        draw(dots, new int[]{0, 0}, new int[]{1, 0}, new int[]{2, 0});
        assertTrue(lock.isFinishing());

        // With the pattern turned off, a new lock screen keeps the permission row hidden after the
        // earlier ignore, and any one dot stroke unlocks it.
        LockScreenUtils.setPatternEnabled(app, false);
        LockPatternActive again = openLockScreen();
        assertEquals(View.GONE, again.findViewById(R.id.permission_row).getVisibility());
        draw(again.findViewById(R.id.pattern_lock_view), new int[]{1, 1});
        assertTrue(again.isFinishing());
    }

    @Test
    public void aFullBatteryChargesOnlyWhilePlugged() {
        BatteryMeterView meter = openLockScreen().findViewById(R.id.batteryMeter);
        // Each case is {status, plugged, expected charging as 1 or 0}: full and unplugged is not
        // charging, full on AC is charging, a charging status with no plug reported is charging,
        // and discharging on USB is not; so charging follows a charging status, or a full status
        // while plugged.
        int[][] cases = {{BatteryManager.BATTERY_STATUS_FULL, 0, 0}, {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 1},
                {BatteryManager.BATTERY_STATUS_CHARGING, 0, 1}, {BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB, 0}};
        for (int[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                    .putExtra(BatteryManager.EXTRA_STATUS, c[0]).putExtra(BatteryManager.EXTRA_PLUGGED, c[1]));
            shadowOf(getMainLooper()).idle();
            assertEquals(57, meter.getChargeLevel());
            assertEquals(c[2] == 1, meter.isCharging());
        }
    }

    @Test
    public void aRowsTimeFallsInMinuteHourAndDayBands() {
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        NotificationService listener = Robolectric.setupService(NotificationService.class);
        long[] agesInMinutes = {45, 83, 120, 30 * 60, 72 * 60};
        for (int i = 0; i < agesInMinutes.length; i++) {
            shadowOf(listener).addActiveNotification(app.getPackageName(), i, new Notification.Builder(app, "c")
                    .setShowWhen(true).setWhen(System.currentTimeMillis() - agesInMinutes[i] * 60000).build());
        }
        RecyclerView rows = openLockScreen().findViewById(R.id.notification_recyclerview);
        // The clock is fixed, so ages are exact, and each label starts with a space: 45 minutes
        // stays in minutes; 83 minutes gives 1 h and 120 minutes gives 2 h, so hours round down;
        // 1800 minutes (30 hours) gives 1 d, and 4320 minutes gives 3 d.
        String[] expected = {" 45 m", " 1 h", " 2 h", " 1 d", " 3 d"};
        for (int i = 0; i < expected.length; i++) {
            // A row has a view holder only while it is bound, so the list is scrolled to that row
            // and the looper idled before its holder is looked up.
            rows.scrollToPosition(i);
            shadowOf(getMainLooper()).idle();
            assertEquals(expected[i], ((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.when_tv)).getText().toString());
        }
    }
}
