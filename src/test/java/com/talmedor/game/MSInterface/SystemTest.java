/*
 * Tests MSSysUtils and nearby platform bridges under Robolectric: alerts whose clicks come back on
 * the GL thread, the locale check, notifications that AlarmManager schedules and
 * MSNotificationService posts, store-page intents, the version and file helpers, the expansion
 * downloader started by MSAlarmReceiver, and smoke runs of the recorder, analytics and tracking
 * wrappers. @Before starts the app and builds an MSSysUtils subclass that records each click
 * together with the name of the thread it arrived on.
 */
package com.talmedor.game.MSInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.talmedor.game.RisingStarChef.R;
import com.talmedor.game.RisingStarChef.RSCActivity;
import com.talmedor.game.TestSupport;
import com.talmedor.game.expansion.MSAlarmReceiver;
import com.talmedor.game.expansion.MSDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemTest extends TestSupport {
    private RSCActivity activity;
    private MSSysUtils sysUtils;

    @Before
    public void start() {
        activity = startApp();
        sysUtils = new MSSysUtils() {
            @Override
            protected void onAlertClick(boolean isYesClick) {
                // The thread name is recorded so the tests can prove delivery on "GLThread".
                calls.add("onAlertClick " + isYesClick + " on " + Thread.currentThread().getName());
            }
        };
    }

    /**
     * Settling lets the dialog be shown before it is read back as the latest dialog; passing null
     * as cancel hides the negative button.
     */
    private AlertDialog alert(String cancel) {
        sysUtils.showAlert("Title", "Message", "Yes", cancel);
        settle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void alertReportsClicksOnTheGLThread() {
        AlertDialog dialog = alert("No");
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click happens on the test thread, yet the callback must arrive on the GL thread.
        waitForCall("onAlertClick false on GLThread");
        alert(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCall("onAlertClick true on GLThread");
        assertEquals(View.GONE, alert(null).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void hantIsTaiwanChineseOnly() {
        // The default Locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into other tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            assertTrue(sysUtils.isHant());
            // Hong Kong is also zh but not Taiwan, so only zh_TW counts as Hant here.
            for (Locale other : new Locale[]{new Locale("zh", "HK"), Locale.CHINA, Locale.US}) {
                Locale.setDefault(other);
                assertFalse(sysUtils.isHant());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void notificationIsScheduledPostedAndCancelled() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        long now = System.currentTimeMillis();
        // A second schedule under the same key replaces the first: one alarm remains, and the
        // posted text is the second message.
        sysUtils.scheduleNotification("Dinner", "k1", 60);
        sysUtils.scheduleNotification("Dinner is ready", "k1", 60);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger time should be now plus 60 s × 1000 = 60000 ms, allowing 5 s of slack.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);

        // Robolectric does not fire alarms, so the alarm's saved intent is run through the service
        // by hand.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(MSNotificationService.class, fired).handleIntent();
        // The notification id is the key's hashCode.
        Notification shown = notifications.getNotification("k1".hashCode());
        assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        // The notification's channel must have been created; channels are required from Android 8.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        assertEquals(RSCActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling removes both the pending alarm and the posted notification.
        sysUtils.cancelNotification("k1");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification("k1".hashCode()));

        // An intent carrying only a key, not built by scheduleNotification, posts nothing.
        Robolectric.buildIntentService(MSNotificationService.class, new Intent().putExtra("key", "k2")).handleIntent();
        assertEquals(0, notifications.size());
    }

    @Test
    public void storePagesVersionAndFiles() throws Exception {
        sysUtils.rateMe();
        assertEquals("market://details?id=com.talmedor.game.RisingStarChef", shadowOf(activity).getNextStartedActivity().getDataString());
        sysUtils.openAppInStore("com.example.other");
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty or null package starts no activity.
        sysUtils.openAppInStore("");
        sysUtils.openAppInStore(null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("1.5.0", sysUtils.getVersion());

        File root = new File(activity.getFilesDir(), "saves");
        String nested = new File(root, "a/b").getPath();
        // createDirectory creates the intermediate directories a and b as well.
        sysUtils.createDirectory(nested);
        assertTrue(sysUtils.isFileExist(nested));
        File file = new File(nested, "slot.dat");
        assertTrue(file.createNewFile());
        // removeFile returns true once, then false when the file is already gone.
        assertTrue(sysUtils.removeFile(file.getPath()));
        assertFalse(sysUtils.removeFile(file.getPath()));
        assertTrue(new File(nested, "other.dat").createNewFile());
        // clearDirectory deletes nested content and the root directory itself.
        sysUtils.clearDirectory(root.getPath());
        assertFalse(sysUtils.isFileExist(root.getPath()));
    }

    @Test
    public void expansionAlarmStartsTheDownloaderWhoseLicenceCheckRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No expansion file exists yet, so the receiver starts the downloader.
        app.sendBroadcast(new Intent(app, MSAlarmReceiver.class));
        settle();
        Intent started = downloaderStarted(app);
        MSDownloaderService service = Robolectric.buildService(MSDownloaderService.class, started).create().startCommand(0, 1).get();
        // The licence check refuses here, so the refusal flag is stored and the service stops
        // itself.
        assertTrue(app.getSharedPreferences(DownloaderService.PREFERENCES, 0).getBoolean(DownloaderService.KEY_LICENCE_REFUSED, false));
        assertTrue(shadowOf(service).isStoppedBySelf());

        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.talmedor.game.RisingStarChef");
        assertTrue(obbFolder.mkdirs());
        // Once a main expansion file of the expected name exists, the receiver must not start the
        // downloader.
        assertTrue(new File(obbFolder, "main.15.com.talmedor.game.RisingStarChef.obb").createNewFile());
        // Clearing earlier starts keeps the first start from being found again.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, MSAlarmReceiver.class));
        settle();
        assertNull(downloaderStarted(app));
    }

    /** The downloader's start among the services started (Facebook's SDK starts others). */
    private static Intent downloaderStarted(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Matching on class name skips the other services that start alongside.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MSDownloaderService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void recorderAnalyticsAndTrackingBridgesRun() {
        MSEveryplayWrapper wrapper = MSEveryplayWrapper.sharedEveryplayWrapper();
        // sharedEveryplayWrapper returns the same instance on every call.
        assertSame(wrapper, MSEveryplayWrapper.sharedEveryplayWrapper());
        wrapper.setMetaString("level=3");
        MSPlayRecorderEveryplay recorder = new MSPlayRecorderEveryplay("id", "secret", "uri");
        // The recorder reports itself unsupported; the calls that follow need only complete
        // without throwing.
        assertFalse(recorder.isSupported());
        assertFalse(recorder.haveVideoCommunity());
        recorder.startRecording();
        new MSAnalyticsUmeng().startLevel(3);
        MSAppTrackingAppsflyer tracking = new MSAppTrackingAppsflyer();
        // The constructor registers the new object as currentInstance.
        assertSame(tracking, MSAppTrackingAppsflyer.currentInstance);
        tracking.trackLogin(null);
    }
}
