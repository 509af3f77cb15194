/*
 * Background intent service that turns an intent carrying msg, key and className extras into a
 * system notification. MSSysUtils.scheduleNotification builds such an intent and sets an alarm
 * that starts this service later. Tapping the notification reopens the named activity class. If
 * any extra is missing, nothing is shown; if the class cannot be loaded, the stack trace is
 * printed and no notification is posted.
 */
package com.talmedor.game.MSInterface;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talmedor.game.RisingStarChef.R;

public class MSNotificationService extends IntentService {
    /**
     * The same id creates the channel and builds the notification, so the two must stay equal or
     * the notification has no channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "MSNotificationService";

    public MSNotificationService() {
        super("MSNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String msg = intent.getStringExtra("msg");
        String key = intent.getStringExtra("key");
        String className = intent.getStringExtra("className");

        // All three extras are required; an intent missing any of them is dropped silently.
        if (msg != null && key != null && className != null) {
            try {
                // An unknown class name throws ClassNotFoundException here, caught below before
                // any notification is built.
                Intent activityIntent = new Intent(this, Class.forName(className));
                // When the activity is already running in the task, it is brought forward and
                // reused instead of a second copy being stacked on top.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                    pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
                }

                // The request code comes from the message text, so identical text reuses one
                // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, msg.hashCode(), activityIntent, pendingFlag);

                NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Android 8 and later show a notification only through a channel; creating an
                // existing channel again changes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(msg);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setContentIntent(pendingIntent);
                builder.setDefaults(Notification.DEFAULT_ALL);

                // The notification id is the key's hash, so a second notification with the same
                // key replaces the first, and MSSysUtils.cancelNotification removes it using the
                // same hash.
                notificationMgr.notify(key.hashCode(), builder.build());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
