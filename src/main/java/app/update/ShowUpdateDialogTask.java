package app.update;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alvanor.lanberex.R;
import com.alvanor.lanberex.updrage.UpgradeService;

/**
 * Shows a notice dialog with the given title and message. The caller posts this to the main
 * looper.
 */
public final class ShowUpdateDialogTask implements Runnable {
    public final UpgradeService service;
    public final String title;
    public final String message;

    @Override
    public final void run() {
        // 2038 is TYPE_APPLICATION_OVERLAY.
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(service, R.style.OkNormalDialog)).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DismissClickListener(0, this)).create();
        // The window type must be set before show(); the overlay type lets the dialog appear from
        // a service and needs the overlay permission.
        dialog.getWindow().setType(2038);
        dialog.show();
    }

    public ShowUpdateDialogTask(UpgradeService service, String title, String message) {
        this.service = service;
        this.title = title;
        this.message = message;
    }
}
