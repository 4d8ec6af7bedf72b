/*
 * Handles both outcomes of the device login call for a GenericTask whose payload is a
 * LoginStateFunction, and reaches the activity through that payload. Kind 0 handles success and
 * any other kind handles an error. In every branch the emitter gets onSuccess(0), so this path
 * never signals an error to the Single. A success stores the returned uid, token and did, plus a
 * record carrying the account, as the new login state.
 */
package userconfig.handlers;

import com.alvanor.backendapi.okcaros.model.DeviceUserLoginRes;
import com.alvanor.user.UserConfigActivity;

import app.device.BackendApi;
import io.reactivex.rxjava3.functions.Consumer;
import app.lanberex.MessageTask;
import app.lanberex.SettingsRecord;
import io.reactivex.rxjava3.core.SingleEmitter;
import app.error.ApiError;
import app.handlers.GenericTask;
import app.util.AppUtils;

public final class DeviceLoginConsumer implements Consumer {

    public final int kind;
    public final GenericTask owner;
    public final SingleEmitter emitter;

    public DeviceLoginConsumer(GenericTask owner, SingleEmitter emitter, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public final void accept(Object arg) {
        SingleEmitter emitter = this.emitter;
        GenericTask task = this.owner;
        switch (kind) {
            default: {
                Throwable err = (Throwable) arg;
                ApiError errorInfo = BackendApi.toErrorInfo(err, ((LoginStateFunction) task.payload).activity);
                // The code is checked for null before the comparison. A device that is not bound
                // counts as a normal outcome and is only logged at debug level.
                if (errorInfo.code != null && errorInfo.code.equals("device.user.notbind")) {
                    AppUtils.logDebug("UserConfigActivity", "device.user.notbind");
                    ((SingleEmitter) emitter).onSuccess(0);
                } else {
                    ((LoginStateFunction) task.payload).activity.runOnUiThread(new MessageTask(4, task, errorInfo));
                    // Any other error goes to a MessageTask on the UI thread, and the emitter
                    // still completes with 0.
                    arg = 0;
                    ((SingleEmitter) emitter).onSuccess(arg);
                }
                break;
            }
            case 0: {
                DeviceUserLoginRes res = (DeviceUserLoginRes) arg;
                // Only account is set on the new record, taken from the account in the response.
                SettingsRecord userInfo = new SettingsRecord();
                userInfo.account = res.account;
                UserConfigActivity activity = ((LoginStateFunction) task.payload).activity;
                activity.userInfo.userLoginStateChange(activity, res.uid, res.token, res.did, userInfo);
                ((SingleEmitter) emitter).onSuccess(0);
                break;
            }
        }
    }
}
