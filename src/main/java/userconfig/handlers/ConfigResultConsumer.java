/*
 * Receives the results of the screen's RxJava calls and writes them into the activity and its
 * UserConfigState. Kind 0 takes a device registration, stores it and shows a QR code for its bind
 * code. Kind 1 takes the failure of that call, reports it in a dialog and clears the code. Any
 * other kind takes the user server info and syncs the account. State fields are written and
 * notified only when their value changes.
 */
package userconfig.handlers;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.alvanor.lanberex.R;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.UserServerInfo;
import com.alvanor.user.UserConfigActivity;

import app.device.BackendApi;
import io.reactivex.rxjava3.functions.Consumer;

public final class ConfigResultConsumer implements Consumer {

    public final int kind;
    public final UserConfigActivity activity;

    public ConfigResultConsumer(UserConfigActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object arg) {
        UserConfigActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.registerRes = (DeviceRegisterRes) arg;
                // The QR code encodes the device-manage page URL, with the registration code put
                // in its code parameter.
                activity.showQrCode(String.format("https://u.vendor.example/pages/device-manage/new-device/index?code=%s", activity.registerRes.code));
                UserConfigState state = activity.viewState;
                String code = activity.registerRes.code;
                // Notifying only on a change keeps bound views from refreshing when the same code
                // arrives again.
                if (!code.equals(state.bindCode)) {
                    state.bindCode = code;
                    state.notifyPropertyChanged(4);
                }
                break;
            }
            case 1: {
                Throwable err = (Throwable) arg;
                // The dialog can't be cancelled. Its OK button uses DialogActionListener action 0,
                // which only dismisses it.
                Dialog dialog = (new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.OkNormalDialog)))
                        .setTitle(activity.getString(R.string.failed_build_bind_ercode))
                        .setMessage(BackendApi.toErrorInfo(err, activity).message)
                        .setPositiveButton(R.string.ok, new DialogActionListener(activity, 0))
                        .create();
                dialog.setCancelable(false);
                dialog.show();
                UserConfigState state = activity.viewState;
                // Once the registration has failed, the bind code is set back to the empty string.
                if (!"".equals(state.bindCode)) {
                    state.bindCode = "";
                    state.notifyPropertyChanged(4);
                }
                break;
            }
            default: {
                UserServerInfo userInfo = (UserServerInfo) arg;
                // The phone number wins over the e-mail when both are present.
                String account = "";
                String email = userInfo.email;
                if (email != null) {
                    account = email;
                }
                String phone = userInfo.phone;
                if (phone != null) {
                    account = phone;
                }
                UserConfigState state = activity.viewState;
                if (!state.account.contentEquals(account)) {
                    state.account = account;
                    state.notifyPropertyChanged(1);
                }
                // The stored account is updated only when extra info exists and its account
                // differs, so repeated fetches of the same account cause no write.
                if (activity.userInfo.getExtraInfo() != null && !activity.userInfo.getExtraInfo().account.equals(account)) {
                    activity.userInfo.userAccountChange(activity, account);
                }
                break;
            }
        }
    }
}
