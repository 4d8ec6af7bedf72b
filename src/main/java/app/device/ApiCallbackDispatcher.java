package app.device;

import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.DeviceUserLoginRes;

import app.error.ApiError;
import app.error.ErrorParser;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.functions.Consumer;

import retrofit2.HttpException;

/**
 * One class serves every request callback. The type picks how value is cast and whether it goes to
 * onSuccess, which takes results, or to onError, which takes Throwables.
 */
public final class ApiCallbackDispatcher implements Consumer {
    public final int type;
    public final SingleEmitter emitter;

    public ApiCallbackDispatcher(SingleEmitter emitter, int type) {
        this.type = type;
        this.emitter = emitter;
    }

    @Override
    public final void accept(Object value) {
        int type = this.type;
        SingleEmitter target = this.emitter;
        switch (type) {
            case 0:
                ((SingleEmitter) target).onSuccess((DeviceUserLoginRes) value);
                return;
            case 1:
                ((SingleEmitter) target).onError((Throwable) value);
                return;
            case 2:
                ((SingleEmitter) target).onSuccess((DeviceRegisterRes) value);
                return;
            case 3:
                ((SingleEmitter) target).onError((Throwable) value);
                return;
            case 4:
                ((SingleEmitter) target).onSuccess((ConfigRecordRes) value);
                return;
            case 5:
                Throwable error = (Throwable) value;
                if (error instanceof HttpException) {
                    // Only a HttpException whose parsed code is "device.config.notfound" becomes the result
                    // TRUE. Any other code, or a body that parses to null, goes to onError unchanged.
                    ApiError apiErrorInfo = ErrorParser.parse(((HttpException) error).response().errorBody());
                    // A device without a stored config is not treated as a failure.
                    if (apiErrorInfo != null && apiErrorInfo.code != null
                            && apiErrorInfo.code.equals("device.config.notfound")) {
                        ((SingleEmitter) target).onSuccess(Boolean.TRUE);
                        return;
                    }
                    ((SingleEmitter) target).onError(error);
                    return;
                }
                ((SingleEmitter) target).onError(error);
                return;
            case 6:
                ((SingleEmitter) target).onError((Throwable) value);
                return;
            case 7:
                ((SingleEmitter) target).onError(new Exception("ad download failed"));
                return;
            // Any type outside 0 to 7 completes with onSuccess(0), whatever value holds.
            default:
                ((SingleEmitter) target).onSuccess(0);
                return;
        }
    }
}
