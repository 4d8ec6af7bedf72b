/*
 * One class stands in for several RxJava 3 callbacks. The number fixed at construction picks the
 * branch, so the same type serves as an onSuccess or onError Consumer and as a map Function. Both
 * interfaces are used raw, so the value arrives as Object and each branch casts it itself.
 */
package callback;

import app.util.AppUtils;

import com.alvanor.backendapi.okcaros.model.ServerStatus;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * The small callbacks of CloudConfigService, one class for all, the action picks the branch.
 * accept: 11 logs the server status, 14 logs a finished guest status sync, 9, 12, 15 and any other
 * value log the error. apply (8, 10, 13) logs which result arrived and passes it on unchanged.
 */
public final class ActionCallback implements Consumer, Function {
    /**
     * Fixed per instance and read on every call, so a given instance always takes the same branch
     * in both methods.
     */
    public final int action;

    public ActionCallback(int action) {
        this.action = action;
    }

    @Override // Consumer
    public final void accept(Object value) {
        switch (this.action) {
            case 11:
                // With action 11 the value must be a ServerStatus; any other type fails here with
                // a ClassCastException.
                ServerStatus serverStatus = (ServerStatus) value;
                AppUtils.logDebug("CloudConfigService", "serverStatus t:" + serverStatus.t + " ip:" + serverStatus.ip);
                return;
            case 14:
                AppUtils.logDebug("CloudConfigService", "ActionSyncServiceStatus guest done");
                return;
            default:
                // Every action other than 11 and 14 lands here and casts to Throwable, so those
                // instances fit only as error consumers.
                AppUtils.logDebug("CloudConfigService", ((Throwable) value).getMessage());
                return;
        }
    }

    @Override // Function
    public final Object apply(Object value) {
        switch (this.action) {
            case 8:
                AppUtils.logDebug("CloudConfigService", "followUs received");
                // Returning the value itself keeps map a pass-through; the log line is the only
                // thing this adds.
                return value;
            case 13:
                AppUtils.logDebug("CloudConfigService", "guest service status received");
                return value;
            default:
                AppUtils.logDebug("CloudConfigService", "service status stored");
                return value;
        }
    }
}
