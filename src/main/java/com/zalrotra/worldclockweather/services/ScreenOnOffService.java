/*
 * Stores the screen state sent with the screen on/off action in AppGlobals.screenOff. Once the
 * screen is on again, it has AppGlobals.updater redraw every widget at once. Any failure is only
 * printed, and the service stops after every command.
 */
package com.zalrotra.worldclockweather.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrotra.worldclockweather.AppGlobals;

/**
 * Applies ScreenOnOffReceiver's screen state as ClockService's receiver does: while the screen is
 * off the widgets are not redrawn; when it comes on they are redrawn at once.
 */
public class ScreenOnOffService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if ("com.zalrotra.worldclockweather.ACTION_SCREEN_ON_OFF".equals(intent.getAction())) {
                // screen_state is true when the screen is off
                AppGlobals.screenOff = intent.getBooleanExtra("screen_state", false);
                if (!AppGlobals.screenOff && AppGlobals.updater != null) {
                    AppGlobals.updater.updateAllWidgets();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stopSelf(startId) ends the service only when no newer start command has arrived, so a
        // later screen change is still handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
