/*
 * Runs in the foreground with a minimum-importance notification and listens for screen-off for its
 * whole lifetime. The receiver is registered in onCreate and unregistered in onDestroy. Each
 * screen-off checks LockScreenUtils.isLockScreenEnabled at that moment, so turning the setting off
 * takes effect without stopping the service.
 */
package com.qualano.alessio.wallooppro.lockscreen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.qualano.alessio.wallooppro.R;

import app.lockscreen.LockScreenUtils;

/**
 * Foreground service that, while the lock screen is enabled, opens LockPatternActive each time the
 * screen turns off.
 */
public class LockScreenService extends Service {

    private static final String CHANNEL_ID = "lockscreen";

    /**
     * ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so this receiver is
     * a field registered in onCreate.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LockScreenUtils.isLockScreenEnabled(context)) {
                Intent lockIntent = new Intent(context, LockPatternActive.class);
                // NEW_TASK is required because the activity is started from a non-activity
                // context.
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lockIntent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O. On older versions the builder's channel
        // ID has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.live_lockscreen),
                    NotificationManager.IMPORTANCE_MIN);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The service goes foreground directly in onCreate, before any start command is handled,
        // using notification id 1.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_info_black_24dp)
                .setContentTitle(getString(R.string.lockscreen_running))
                .build());
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
