/*
 * Keeps one flag in step with the system screen broadcasts; any other action the receiver gets
 * leaves the flag as it was.
 */
package app.lanberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is on from the SCREEN_ON / SCREEN_OFF broadcasts; LorlaNorServiceGuard
 * seeds the value and registers it.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * Starts false until seeded, and is written only from onReceive, which runs on the main thread
     * for a receiver registered without a handler.
     */
    public boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.SCREEN_ON".equals(action)) {
            screenOn = true;
        } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
            screenOn = false;
        }
    }
}
