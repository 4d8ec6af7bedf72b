/*
 * Confirm-button handler: it starts a new thread that reboots the device, then dismisses the
 * dialog without waiting for that thread.
 */
package com.alvanor.user;

import android.content.DialogInterface;

public final class RebootConfirmListener implements DialogInterface.OnClickListener {
    public final DebugModeChangeListener fragmentListener;

    public RebootConfirmListener(DebugModeChangeListener listener) {
        fragmentListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Thread(new RebootRunnable(this)).start();
        dialog.dismiss();
    }
}
