/*
 * Forwards screen on and off broadcasts to ScreenOnOffService, passing the state as the boolean
 * extra "screen_state" under a custom action.
 */
package com.zalrotra.worldclockweather.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotra.worldclockweather.services.ScreenOnOffService;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    /**
     * Keeps the last state for this receiver instance. An intent with any other action resends the
     * previous value, which is false before any screen-off broadcast.
     */
    private boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }

        Intent i = new Intent(context, ScreenOnOffService.class);
        i.putExtra("screen_state", screenOff);
        i.setAction("com.zalrotra.worldclockweather.ACTION_SCREEN_ON_OFF");
        context.startService(i);
    }
}
