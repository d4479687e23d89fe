/*
 * Bridges the system notification listener to in-app code through LocalBroadcastManager. A command
 * arrives as a local broadcast on the NOTIFICATION_LISTENER_COMMAND action, carrying a command
 * extra. get_notifications is answered on the NOTIFICATION_LISTENER_DATA action, with the
 * notification array in the data extra. clear_notification cancels the notification sent in data.
 */
package com.qualano.alessio.wallooppro.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's notification listener: answers NotificationFragment's local commands, sending back the
 * active notifications or clearing one.
 */
public class NotificationService extends NotificationListenerService {

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other command, or a missing one, is ignored.
            String command = intent.getStringExtra("command");
            if ("get_notifications".equals(command)) {
                StatusBarNotification[] notifications = getActiveNotifications();
                // getActiveNotifications can return null. In that case no reply is sent at all, so
                // the requester hears nothing back.
                if (notifications != null) {
                    Intent data = new Intent("com.example.lockscreen.NOTIFICATION_LISTENER_DATA");
                    data.putExtra("data", notifications);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(data);
                }
            } else if ("clear_notification".equals(command)) {
                StatusBarNotification notification = intent.getParcelableExtra("data");
                // Cancels by the notification's key, taken from the parcelled
                // StatusBarNotification.
                cancelNotification(notification.getKey());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("com.example.lockscreen.NOTIFICATION_LISTENER_COMMAND"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }
}
