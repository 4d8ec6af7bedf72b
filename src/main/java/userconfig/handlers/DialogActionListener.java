/*
 * Handles button presses on the dialogs that the screen's other handlers build. Actions 0 and 1
 * only dismiss the dialog. Every other action, used by the OK button of the sale-mode
 * confirmation, asks both the launcher service and LorlaNorService to start sale mode and then
 * dismisses the dialog.
 */
package userconfig.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.user.UserConfigActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int action;
    public final UserConfigActivity activity;

    public DialogActionListener(UserConfigActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (this.action) {
            default: {
                Activity context = this.activity;
                // Each route is tried on its own, so a failure reaching the launcher service still
                // lets the LorlaNorService message go out, and the dialog is dismissed either
                // way.
                try {
                    Intent dsIntent = new Intent("com.alvanor.launcher.OkLauncherIntentService");
                    // Setting the package makes the intent explicit, so startService delivers it
                    // only to the launcher package.
                    dsIntent.setPackage("com.alvanor.launcher");
                    dsIntent.putExtra("aim", "com.alvanor.action.START_SALE_MODE");
                    context.startService(dsIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    LorlaNorService.sendAim(context, "com.alvanor.action.START_SALE_MODE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                break;
            }
            // Cancel button of the sale-mode confirmation dialog.
            case 1: {
                dialog.dismiss();
                break;
            }
            // OK button of the bind-code failure dialog.
            case 0: {
                dialog.dismiss();
                break;
            }
        }
    }
}
