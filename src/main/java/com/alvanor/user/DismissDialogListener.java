/*
 * Click handler that dismisses its dialog whichever button index is passed.
 */
package com.alvanor.user;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
