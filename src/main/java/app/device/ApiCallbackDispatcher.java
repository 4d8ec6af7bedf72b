package app.device;

import com.alvanor.backendapi.okcaros.model.ConfigRecordRes;
import com.alvanor.backendapi.okcaros.model.DeviceRegisterRes;
import com.alvanor.backendapi.okcaros.model.DeviceUserLoginRes;

import app.error.ApiError;
import app.error.ErrorParser;

import f6.u_2;

import n3.l_2;

import callbacks.d_2;

import w3.b_2;

/**
 * One class serves every request callback. The type picks how obj is cast and whether it goes to
 * c, which takes results, or to b, which takes Throwables.
 */
public final class ApiCallbackDispatcher implements d_2 {
    public final int type;
    public final l_2 emitter;

    public ApiCallbackDispatcher(b_2 emitter, int type) {
        this.type = type;
        this.emitter = emitter;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.type;
        l_2 target = this.emitter;
        switch (i) {
            case 0:
                ((b_2) target).c((DeviceUserLoginRes) obj);
                return;
            case 1:
                ((b_2) target).b((Throwable) obj);
                return;
            case 2:
                ((b_2) target).c((DeviceRegisterRes) obj);
                return;
            case 3:
                ((b_2) target).b((Throwable) obj);
                return;
            case 4:
                ((b_2) target).c((ConfigRecordRes) obj);
                return;
            case 5:
                Throwable th = (Throwable) obj;
                if (th instanceof u_2) {
                    // Only a u_2 whose parsed code is "device.config.notfound" becomes the result
                    // TRUE. Any other code, or a body that parses to null, goes to b unchanged.
                    ApiError apiErrorInfo = ErrorParser.parse(((u_2) th).a.c);
                    // A device without a stored config is not treated as a failure.
                    if (apiErrorInfo != null && apiErrorInfo.code != null
                            && apiErrorInfo.code.equals("device.config.notfound")) {
                        ((b_2) target).c(Boolean.TRUE);
                        return;
                    }
                    ((b_2) target).b(th);
                    return;
                }
                ((b_2) target).b(th);
                return;
            case 6:
                ((b_2) target).b((Throwable) obj);
                return;
            case 7:
                ((b_2) target).b(new Exception("ad download failed"));
                return;
            // Any type outside 0 to 7 completes with c(0), whatever obj holds.
            default:
                ((b_2) target).c(0);
                return;
        }
    }
}
