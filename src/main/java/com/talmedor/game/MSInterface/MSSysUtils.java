/*
 * Gives native game code access to Android features: alert dialogs, a locale check, scheduled
 * local notifications, store pages, the app version and file operations. showAlert packs its
 * strings into a Message for a Handler on the main looper, which builds and shows the dialog on
 * the UI thread; each button click is passed back to the GL thread to call native onAlertClick.
 * scheduleNotification sets an alarm that later starts MSNotificationService, and
 * cancelNotification rebuilds the matching PendingIntent from the same key hash to cancel both the
 * alarm and any notification already shown.
 */
package com.talmedor.game.MSInterface;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSSysUtils {

	private Cocos2dxActivity mAct = (Cocos2dxActivity) Cocos2dxActivity.getContext();
	private Handler mAlertHandler = null;
	/**
	 * The handler acts only on this what value and ignores any other message.
	 */
	private static final int SHOW_DIALOG = 1;
	
	/**
	 * Carries the four dialog strings from showAlert to the handler through Message.obj.
	 */
	private class AlertDlgConfig {
		public String title;
		public String msg;
		public String yesStr;
		public String cancelStr;
	}
	
	public MSSysUtils() {		
		//set up alert handler
		initAlertHandler();
	}
	
	protected void initAlertHandler() {
		// Binding to the main looper makes handleMessage run on the UI thread, where dialogs must
		// be created, whichever thread called showAlert.
		mAlertHandler = new Handler(mAct.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SHOW_DIALOG) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
					
					//grab configuration from msg
					AlertDlgConfig config = (AlertDlgConfig)msg.obj;
					
					//title
					builder.setTitle(config.title);
					
					//message
					builder.setMessage(config.msg);
					
					//Ok button
					builder.setPositiveButton(config.yesStr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Click listeners run on the UI thread, so the native result is posted
							// to the Cocos2dx GL thread instead of being called directly.
							mAct.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onAlertClick(true);
								}
							});
							
						}
					});
					
					//cancel button
					if (config.cancelStr != null) {
						// The negative button is added only when cancelStr is non-null; with null
						// the dialog has one button, and onAlertClick(false) is reported only from
						// this button.
						builder.setNegativeButton(config.cancelStr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAct.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										onAlertClick(false);
									}
								});
							}
						});
					}					
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		};
	}
	
	protected native void onAlertClick(boolean isYesClick);
	
	public static void logRequest (Cocos2dxActivity activity) {
	}

	
	public void showAlert(String title, String msg, String yesStr, String cancelStr) {
		Message message = mAlertHandler.obtainMessage();
		message.what = SHOW_DIALOG;
		
		//Convey configuration data
		AlertDlgConfig config = new AlertDlgConfig();
		config.title = title;
		config.msg = msg;
		config.yesStr = yesStr;
		config.cancelStr = cancelStr;
		message.obj = config;
		
		// Queues the message on mAlertHandler, so showAlert returns before the dialog appears.
		message.sendToTarget();
	}
	
	/**
	 * True only for Chinese with country Taiwan; for example, zh_HK and zh_CN both return false.
	 */
	public boolean isHant() {
		//for Android
		Locale lc = Locale.getDefault();
    	String lg = lc.getLanguage();		
		// Lowercasing lets the usual upper-case "TW" match "tw".
		String ct = lc.getCountry().toLowerCase();
		return "zh".equals(lg) && "tw".equals(ct);
	}

	public void scheduleNotification(String msg, String key, long delayInterval) {
		Intent notificationIntent = new Intent(mAct, MSNotificationService.class);
		notificationIntent.putExtra("msg", msg);
		notificationIntent.putExtra("key", key);
		// The current activity's class name travels with the intent so the service can reopen this
		// activity when the notification is tapped.
		notificationIntent.putExtra("className", mAct.getClass().getName());

		int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
		}

		// The request code is the key's hash, so scheduling the same key again yields an equal
		// PendingIntent, and AlarmManager.set replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService(mAct, key.hashCode(), notificationIntent, pendingFlag);
		AlarmManager manager = (AlarmManager) mAct.getSystemService(Context.ALARM_SERVICE);
		Calendar futureDate = Calendar.getInstance();
		// delayInterval is in seconds: 3600 gives an hour from now.
		futureDate.add(Calendar.SECOND, (int) delayInterval);

		// RTC uses wall-clock time and does not wake the device; an alarm that comes due while the
		// device is asleep fires when it next wakes.
		manager.set(AlarmManager.RTC, futureDate.getTimeInMillis(), pendingIntent);
	}

	public void cancelNotification(String key) {
		// No extras are needed, because PendingIntent matching ignores extras; the key-derived
		// request code selects the alarm set by scheduleNotification.
		Intent notificationIntent = new Intent(mAct, MSNotificationService.class);

		int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
		}

		PendingIntent pendingIntent = PendingIntent.getService(mAct, key.hashCode(), notificationIntent, pendingFlag);
		AlarmManager manager = (AlarmManager) mAct.getSystemService(Context.ALARM_SERVICE);

		manager.cancel(pendingIntent);

		NotificationManager notificationMgr = (NotificationManager) mAct.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes a notification already shown, since MSNotificationService posted it under the
		// same key hash.
		notificationMgr.cancel(key.hashCode());
	}
	
	public void rateMe() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The market scheme opens this package's page; if no app handles it, startActivity
				// throws ActivityNotFoundException.
				Uri uri = Uri.parse("market://details?id=" + mAct.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				mAct.startActivity(goToMarket);
			}
		});
	}
	
	public String getVersion() {
    	
    	String versionName = null;
		
		try {
			
	    	PackageInfo pinfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
	    	versionName = pinfo.versionName;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			// Returned only when the package lookup throws.
			versionName = "1.4.0";
		}
		
		return versionName;		    	
    }
	
	/**
	 * Children are deleted first because File.delete cannot remove a non-empty directory; delete
	 * results are ignored.
	 */
	protected void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	public void createDirectory(String path) {
		
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories; its result is not checked.
			dir.mkdirs();
		}
	}
	
	public void clearDirectory(String path) {

		File dir = new File(path);
		if (dir.exists()) {
			// Removes the directory itself along with its contents, and a path naming a plain file
			// deletes that file.
			deleteRecursive(dir);
		}		
	}
	
	public boolean isFileExist(String filePath) {
		
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Returns false both when the file is missing and when delete fails, for example on a
	 * non-empty directory.
	 */
	public boolean removeFile(String filePath) {
		
		File file = new File(filePath);
		if (file.exists()) {
			
			return file.delete();
		}
		
		return false;
	}
	
	public void openAppInStore(final String appId) {
		
		// A null or empty appId returns without opening anything.
		if (appId != null && appId.length() > 0) {
			
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse("market://details?id=" + appId);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					mAct.startActivity(goToMarket);
				}
			});
		}
	}
}
