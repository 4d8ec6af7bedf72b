/*
 * Runs off the UI thread and reboots through PowerManager, reaching a Context via the confirm
 * listener's DebugModeChangeListener fragment; reboot needs the REBOOT permission and is passed no
 * reason.
 */
package com.alvanor.user;

import android.content.Context;
import android.os.PowerManager;

public final class RebootRunnable implements Runnable {
    public final RebootConfirmListener owner;

    public RebootRunnable(final RebootConfirmListener listener) {
        owner = listener;
    }

    @Override
    public final void run() {
        final PowerManager pm = (PowerManager) owner.fragmentListener.fragment.requireContext().getSystemService(Context.POWER_SERVICE);
        pm.reboot(null);
    }
}
