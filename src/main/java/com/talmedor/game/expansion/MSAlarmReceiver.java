/*
 * When the alarm fires, asks the expansion downloader library to start MSDownloaderService if a
 * download is still needed.
 */
package com.talmedor.game.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the expansion file download service when its alarm fires.
 */
public class MSAlarmReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
        // A NameNotFoundException is printed and swallowed, so onReceive always returns normally.
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    context, intent, MSDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
