/*
 * Stand-in for the expansion downloader library's service (not served here). Its licence check
 * stands for Google Play's licence server and always refuses: the refusal is recorded in the
 * preferences named PREFERENCES, and the service stops itself without downloading.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    public static final String PREFERENCES = "DownloaderService";
    public static final String KEY_LICENCE_REFUSED = "licenceRefused";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String publicKey = getPublicKey();
        byte[] salt = getSALT();
        Log.w("DownloaderService", "licence refused (key of " + publicKey.length() + " chars, salt of "
                + salt.length + " bytes); retry alarm: " + getAlarmReceiverClassName());
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(KEY_LICENCE_REFUSED, true).apply();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
