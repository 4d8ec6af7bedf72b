/*
 * Runs when the update check fails. It may show a failure toast, then resets the service's running
 * flag, logs the error message and stops the service.
 */
package app.update;

import androidx.activity.result.Strings;
import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.R;
import com.alvanor.lanberex.updrage.UpgradeService;

import usbsession.UsbNdkTool;

/**
 * Terminal error handler for the update check: optionally shows the failure toast, then clears
 * the running flag, logs the error and stops the service.
 */
public final class UpdateCheckErrorHandler implements Consumer {
    public final UpgradeService service;
    public final boolean showError;

    @Override
    public final void accept(Object value) {
        Throwable error = (Throwable) value;
        // The toast stays up for 5000 ms. When the error has a message, that message is appended
        // after the localized failure text.
        if (showError) {
            UsbNdkTool toast = new UsbNdkTool(service, 1);
            toast.duration = 5000L;
            String string = service.getString(R.string.updateCheckFailed);
            if (error.getMessage() != null) {
                StringBuilder builder = Strings.builder(string);
                builder.append(error.getMessage());
                string = builder.toString();
            }
            toast.showToast(string);
        }
        // The flag is cleared whether or not a toast was shown, so a later check is not blocked by
        // this failed one.
        service.checkRunning.set(false);
        AppUtils.logDebug("UpgradeService", error.getMessage());
        // Stopping the service comes last, after the flag reset and the log line.
        service.stopSelf();
    }

    public UpdateCheckErrorHandler(UpgradeService service, boolean showError) {
        this.service = service;
        this.showError = showError;
    }
}
