/*
 * Consumes the APK path produced at the end of the update chain. The empty string that
 * UpdateResponseHandler emits for "nothing to install" ends the flow here. Any other path leads to
 * a 5-second toast or to a modal dialog whose OK button installs that APK.
 */
package app.update;

import app.pc.ApkInstallClickListener;
import app.util.AppUtils;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.R;
import com.alvanor.lanberex.updrage.UpgradeService;

import usbsession.UsbNdkTool;

/**
 * Handles the result of the update check. An empty result means no update. Otherwise either a
 * toast tells that an update was found, or a dialog offers to install the APK at the given path.
 */
public final class UpdateCheckHandler implements Consumer {
    public final UpgradeService service;
    public final boolean withNotify;
    public final boolean updateAlert;

    @Override
    public final void accept(Object value) {
        String apkPath = (String) value;
        AppUtils.logDebug("UpgradeService", "update check done.");
        // The running flag is cleared before the empty check, so a no-update result also lets a
        // new check start.
        service.checkRunning.set(false);
        // A null value would throw here, because equals is called on it.
        if (apkPath.equals("")) {
            AppUtils.logDebug("UpgradeService", "no need to update");
            return;
        }
        // A toast is shown only when both flags are false; if either withNotify or updateAlert is
        // set, the install dialog is used instead.
        if (!withNotify && !updateAlert) {
            UsbNdkTool toast = new UsbNdkTool(service, 1);
            toast.duration = 5000L;
            toast.showToast(service.getString(R.string.updateFoundNeedUpdate));
        } else {
            // 2038 is TYPE_APPLICATION_OVERLAY.
            Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(service, R.style.OkNormalDialog)).setTitle(service.getString(R.string.foundNewVersion)).setMessage(service.getString(R.string.newVersionInstallTip)).setPositiveButton(R.string.ok, new ApkInstallClickListener(service, apkPath, 1)).setNegativeButton(R.string.cancel, new DismissClickListener(1, service)).create();
            // With cancel disabled, back presses and outside taps do not close the dialog, so the
            // user has to choose install or cancel.
            dialog.setCancelable(false);
            // An overlay window type lets a dialog built on a service context show without an
            // activity window behind it.
            dialog.getWindow().setType(2038);
            dialog.show();
        }
    }

    public UpdateCheckHandler(UpgradeService service, boolean withNotify, boolean updateAlert) {
        this.service = service;
        this.withNotify = withNotify;
        this.updateAlert = updateAlert;
    }
}
