/*
 * Keeps the app alive as a foreground service that does no other work itself. onCreate sets
 * isRunning, posts an ongoing low-importance notification and, when the keep_screen preference is
 * not 0, holds a dim-screen wake lock. onDestroy releases the lock and clears the flag.
 * MainActivity reads isRunning so it does not start a second copy, and restarts the service by
 * calling stopService and then starting it again.
 */
package ru.pelrevel.hfpwxgt;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * The app's foreground service. The app, BootReceiver and SmsReceiver start it; the settings
 * screens set needReboot when it must be restarted to take a change.
 */
public class GpsService extends Service {

	public static final String LOGTAG = "hfpwxgtGpsService";
	private static final String CHANNEL_ID = "hfpwxgt";

	/**
	 * Static, so it lasts as long as the process. It is true only between onCreate and onDestroy.
	 */
	public static boolean isRunning = false;
	public static boolean needReboot = false;

	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOGTAG, "onCreate");
		isRunning = true;

		Notification.Builder nb;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "HFP Weather", NotificationManager.IMPORTANCE_LOW));
			nb = new Notification.Builder(this, CHANNEL_ID);
		} else
			nb = new Notification.Builder(this);
		nb.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle("HFP Weather")
			.setContentText("HFP Weather is running")
			.setOngoing(true);
		// From Android O the service is launched with startForegroundService, and this call in
		// onCreate is what stops the system from ending it soon after start.
		startForeground(1, nb.build());

		// keep_screen is written by SettingsActivity
		if(getSharedPreferences("hfp_settings", Activity.MODE_PRIVATE).getInt("keep_screen", 0) != 0) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hfpwxgt:screen");
			wakeLock.acquire();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it. The start intent
		// carries nothing used here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(LOGTAG, "onDestroy");
		// The lock exists only if keep_screen was set at creation, hence the null check.
		if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
