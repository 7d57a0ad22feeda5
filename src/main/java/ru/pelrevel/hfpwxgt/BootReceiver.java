/*
 * Starts GpsService when a broadcast reaches this receiver and the service's static isRunning flag
 * is false, showing a toast with the intent's action before and after. From API 26 (O) on it uses
 * startForegroundService, which that platform level requires for starts from the background and
 * which obliges the service to enter the foreground soon after starting.
 */
package ru.pelrevel.hfpwxgt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver {

    private static final String LOGTAG = "hfpwxgtOnBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(GpsService.isRunning) return;

        if(!GpsService.isRunning) {
            Toast.makeText(context, "HFP Weather onBoot starting (" + intent.getAction() + ")", Toast.LENGTH_LONG).show();

            Intent serviceIntent = new Intent(context.getApplicationContext(), GpsService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.getApplicationContext().startForegroundService(serviceIntent);
            else
                context.getApplicationContext().startService(serviceIntent);

            Toast.makeText(context, "HFP Weather service onBoot started", Toast.LENGTH_LONG).show();
        }
    }
}
