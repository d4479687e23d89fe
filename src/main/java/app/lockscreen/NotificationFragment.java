/*
 * Builds a lock-screen page showing the date, battery level and charging state, Wi-Fi signal and a
 * list of status-bar notifications. Notifications arrive by local broadcast: onStart sends a
 * "get_notifications" command, and NotificationReceiver hands the returned array to
 * NotificationAdapter, which keeps group summaries and ungrouped items. Swiping a clearable row or
 * tapping one sends a "clear_notification" command carrying that notification. The battery and
 * Wi-Fi receivers live from onResume to onPause, and the notification receiver from onCreateView
 * to onDestroyView. A permission row asks for notification-listener access unless the user has
 * chosen to ignore it.
 */
package app.lockscreen;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.lockscreen.ConfirmDialogFragment;
import com.qualano.alessio.wallooppro.lockscreen.LockPatternActive;

import eo.view.batterymeter.BatteryMeterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NotificationFragment extends Fragment {

    private BatteryMeterView batteryMeter;
    private ImageView wifiSignalView;
    private RecyclerView notificationRecycler;
    private NotificationAdapter adapter;
    private NotificationReceiver notificationReceiver;
    private View permissionRow;

    /**
     * Registered for ACTION_BATTERY_CHANGED in onResume; it passes EXTRA_LEVEL to the meter as is,
     * with 0 when the extra is missing.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryMeter.setChargeLevel(level);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            // Charging means status CHARGING, or status FULL while plugged in by USB, AC or
            // wireless. For example, FULL with plug value 0 (on battery) shows as not charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    (status == BatteryManager.BATTERY_STATUS_FULL && (wirelessCharge || acCharge || usbCharge));

            if (isCharging) {
                batteryMeter.setCharging(true);
            } else {
                batteryMeter.setCharging(false);
            }
        }
    };

    /**
     * The filter also delivers RSSI_CHANGED_ACTION, but only NETWORK_STATE_CHANGED intents reach
     * the code below and change the icon.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {//Wifi changed state
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo info = wifiManager.getConnectionInfo();

                    wifiSignalView.setVisibility(View.VISIBLE);
                    // With 5 levels, calculateSignalLevel returns 0 to 4. Levels 0 and 1 share the
                    // one-bar icon, so a connected network never shows zero bars.
                    int level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
                    switch (level) {
                        case 0:
                        case 1:
                            wifiSignalView.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp);
                            break;
                        case 2:
                            wifiSignalView.setImageResource(R.drawable.ic_signal_wifi_2_bar_white_24dp);
                            break;
                        case 3:
                            wifiSignalView.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_24dp);
                            break;
                        case 4:
                            wifiSignalView.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
                            break;
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space in the layout while
                    // disconnected.
                    wifiSignalView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    public NotificationFragment() {

    }

    /**
     * The StatusBarNotification travels as a parcelable extra under "data". The receiver of the
     * command action decides what clearing means.
     */
    private void clearNotification(StatusBarNotification sn) {
        Intent intent = new Intent("com.example.lockscreen.NOTIFICATION_LISTENER_COMMAND");
        intent.putExtra("command", "clear_notification");
        intent.putExtra("data", sn);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private boolean isIgnoringNotifications () {
        // getPreferences opens the activity's own private file, the same one the ignore button
        // writes to, so both use the "ignore_notifications" key in one place.
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean("ignore_notifications", false);
    }

    private boolean isNotificationListenerEnabled() {
        // Access is granted when this app's package name is among the enabled
        // notification-listener packages; an empty set returns false.
        Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(getContext());
        for (String packageName : enabledListeners) {
            if (packageName.equals(getContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void showDoubleLockScreenDialog() {
        // The dialog gets a null first argument and only the message text.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(null, getString(R.string.double_lockscreen_info));
        dialog.show(getParentFragmentManager(), "DoubleLockScreenDialogFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page_video, container, false);

        batteryMeter = (BatteryMeterView) rootView.findViewById(R.id.batteryMeter);
        wifiSignalView = (ImageView) rootView.findViewById(R.id.wifi_signal);

        TextView dateTV = (TextView) rootView.findViewById(R.id.date_tv);
        dateTV.setText(DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));

        permissionRow = rootView.findViewById(R.id.permission_row);

        // The row is made visible only when the user has not chosen to ignore it and listener
        // access is still missing; otherwise its visibility is left as the layout sets it.
        if (!isIgnoringNotifications() && !isNotificationListenerEnabled()) {
            permissionRow.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.allow_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before finish() runs. Request code 1 is the one onActivityResult checks to
                    // hide the row on return.
                    LockPatternActive.exitState = 1;
                    getActivity().finish();
                    startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1);
                }
            });
            rootView.findViewById(R.id.ignore_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionRow.setVisibility(View.GONE);
                    // Store a key to avoid showing this again
                    SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = preferences.edit();
                    e.putBoolean("ignore_notifications", true);
                    // commit writes synchronously, so the flag is stored before the click handler
                    // returns.
                    e.commit();
                }
            });
        }

        notificationRecycler = (RecyclerView) rootView.findViewById(R.id.notification_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        notificationRecycler.setLayoutManager(layoutManager);

        adapter = new NotificationAdapter();
        notificationRecycler.setAdapter(adapter);

        // No drag directions (0) and swiping toward either side; onMove returns false, so rows
        // never reorder.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 turns swiping off for that row. A holder with no adapter position
                // passes -1, which isItemClearable catches as out of bounds and reports as not
                // clearable.
                if (adapter.isItemClearable(viewHolder.getAdapterPosition()))
                    return super.getSwipeDirs(recyclerView, viewHolder);
                return 0;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int pos = viewHolder.getAdapterPosition();
                // removeItem clears the notification only if it is clearable, then drops the row
                // from the local list.
                adapter.removeItem(pos);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(notificationRecycler);

        notificationReceiver = new NotificationReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.lockscreen.NOTIFICATION_LISTENER_DATA");
        // Registered here and unregistered in onDestroyView. The two must stay paired so no receiver outlives
        // the view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(notificationReceiver, intentFilter);

        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // The info dialog appears only when the device keyguard is currently locked, which puts
        // this page on top of the system lock screen.
        if (keyguardManager.isKeyguardLocked()) {
            showDoubleLockScreenDialog();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(notificationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // These pair with the registrations in onResume. Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(batteryReceiver);
        getActivity().unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is sticky, so batteryReceiver gets the current state right away
        // on registration instead of waiting for the next change.
        getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter wlanFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wlanFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        getActivity().registerReceiver(wifiReceiver, wlanFilter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is requested again on every start. The reply comes back as a
        // NOTIFICATION_LISTENER_DATA broadcast to the receiver registered in onCreateView.
        Intent intent = new Intent("com.example.lockscreen.NOTIFICATION_LISTENER_COMMAND");
        intent.putExtra("command", "get_notifications");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the one the allow button uses, hides the row. The result code is
        // not checked, so the row hides whether or not access was granted.
        if (requestCode == 1) {
            permissionRow.setVisibility(View.GONE);
        }
    }

    class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces the whole list with the array it carries; nothing is merged
            // with earlier data.
            StatusBarNotification[] array = (StatusBarNotification[]) intent.getParcelableArrayExtra("data");
            adapter.setNotifications(array);
        }
    }

    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        /**
         * The raw list holds StatusBarNotification objects and each access casts them back.
         */
        private List notifications = new ArrayList<StatusBarNotification>();

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            private final TextView extraTextView;
            private final TextView titleView;
            private final PackageManager packageManager;
            private final ImageView smallIconView;
            private final TextView whenTextView;
            private final LinearLayout containerView;
            private final TextView appNameView;

            public NotificationViewHolder(View v) {
                super(v);

                titleView = (TextView) v.findViewById(R.id.title_tv);
                smallIconView = (ImageView) v.findViewById(R.id.small_icon);
                extraTextView = (TextView) v.findViewById(R.id.extra_tv);
                whenTextView = (TextView) v.findViewById(R.id.when_tv);
                appNameView = (TextView) v.findViewById(R.id.app_name_tv);

                // The package manager is used in bind to look up the posting app's label.
                packageManager = getContext().getPackageManager();

                containerView = (LinearLayout) v.findViewById(R.id.main_container);
            }

            private String formatTime(long when, Context context) {
                // Convert to milliseconds only if needed
                if (when < 1_000_000_000_000L) {
                    when *= 1000;
                }

                final long interval = System.currentTimeMillis() - when;
                // A time in the future or a non-positive time gives null, which bind shows as
                // empty text.
                if (interval < 0l || when <= 0l) {
                    return null;
                } else if (interval < 60 * 1000) { // 1 min
                    return "now";
                } else if (interval < 60 * 1000 * 2) { // 2 min
                    return "1 m";
                } else if (interval < 60 * 1000 * 50) { // 50 min
                    // Whole minutes between 2 and 49: an interval of 2,700,000 ms is 2,700,000 /
                    // 60,000 = 45, shown as "45 m".
                    return (interval / (60 * 1000)) + " m";
                } else if (interval < 60 * 1000 * 60 * 1.5f) { // 90 min
                    return "1 h";
                } else if (interval < 60 * 1000 * 60 * 24) { // 24hrs
                    // Whole hours, rounded down: 100 minutes is 6,000,000 / 3,600,000 = 1, so "1
                    // h"; 5 hours 40 minutes gives "5 h".
                    return (interval / (60 * 1000 * 60)) + " h";
                } else if (interval < 60 * 1000 * 60 * 24 * 2) {
                    return "1 d";
                } else {
                    // Two days or more are shown in whole days: 3.5 days gives 3.
                    return (interval / (60 * 1000 * 60 * 24)) + " d";
                }
            }

            public void bind(StatusBarNotification sn) {
                final Notification notification = sn.getNotification();
                final Bundle extras = notification.extras;

                final CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                titleView.setText(title);

                // From Android M on, the notification's Icon is used directly. Older versions load
                // the small-icon resource id from the posting app's package context, and a missing
                // package or resource only logs and leaves the previous image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Icon icon = notification.getSmallIcon();
                    smallIconView.setImageIcon(icon);
                } else {
                    final Integer iconId = extras.getInt(Notification.EXTRA_SMALL_ICON);
                    try {
                        Context c = getContext().createPackageContext(sn.getPackageName(), 0);
                        final Drawable icon = c.getResources().getDrawable(iconId);
                        smallIconView.setImageDrawable(icon);
                    } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }

                String subTextString = extras.getString(Notification.EXTRA_SUB_TEXT, null);
                if (subTextString != null && subTextString.length() > 0) {
                    // The leading space separates the sub text from the app name shown next to it.
                    extraTextView.setText(" " + subTextString);
                } else {
                    extraTextView.setText("");
                }

                // Time is shown only when the notification asks for it and is not showing a
                // chronometer, and a time formatTime cannot place shows nothing.
                if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN, false) &&
                        !extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false)) {
                    final String text = formatTime(notification.when, getContext());
                    whenTextView.setText(text != null ? " " + text : "");
                } else {
                    whenTextView.setText("");
                }

                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = packageManager.getApplicationInfo(sn.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    applicationInfo = null;
                }
                // A package that cannot be found gives an empty app name instead of failing the
                // bind.
                final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
                appNameView.setText(applicationName);

                // The notification's accent color tints the icon and app name when one is set;
                // otherwise both are black.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.color != Notification.COLOR_DEFAULT) {
                    smallIconView.setColorFilter(notification.color);
                    appNameView.setTextColor(notification.color);
                } else {
                    smallIconView.setColorFilter(Color.BLACK);
                    appNameView.setTextColor(Color.BLACK);
                }

                containerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a pattern lock is on, tapping does nothing, so the notification is
                        // neither cleared nor opened from this page.
                        if (LockScreenUtils.isPatternEnabled(getContext())) {
                            return;
                        }
                        try {
                            // The notification is cleared even when it has no content intent, in
                            // which case nothing is opened.
                            clearNotification(sn);

                            if (notification.contentIntent != null) {
                                // As with the allow button, exitState is set before the activity
                                // finishes and the notification's intent is sent.
                                LockPatternActive.exitState = 1;
                                getActivity().finish();
                                notification.contentIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return notifications == null ? 0 : notifications.size();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lockscreen_recyclerview_notification_item, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            holder.bind((StatusBarNotification) notifications.get(position));
        }

        /**
         * An out-of-range position, such as -1 from a detached holder, reports false rather than
         * throwing.
         */
        public boolean isItemClearable(int pos) {
            try {
                return ((StatusBarNotification) notifications.get(pos)).isClearable();
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }

        public void removeItem(int pos) {
            StatusBarNotification sn = (StatusBarNotification) notifications.get(pos);
            // A row that is not clearable only leaves this list; no clear command is sent for it.
            if (sn.isClearable())
                clearNotification(sn);
            notifications.remove(pos);
            // notifyDataSetChanged redraws the whole list instead of animating a single removal.
            notifyDataSetChanged();
        }

        public void setNotifications(StatusBarNotification[] array) {
            // The old list is cleared first, so an empty array leaves the page with no rows.
            notifications.clear();
            for (StatusBarNotification sn : array) {
                // Below KITKAT_WATCH no grouping check is made and every notification is listed.
                // For example, three grouped children and their summary give one row, the summary,
                // while ungrouped notifications are always kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                        sn.getNotification().getGroup() != null) {
                    // Of grouped notifications only the group summary is shown
                    if ((sn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                        continue;
                    }
                }
                notifications.add(sn);
            }
            notifyDataSetChanged();
        }
    }
}
