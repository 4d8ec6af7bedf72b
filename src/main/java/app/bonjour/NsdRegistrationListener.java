/*
 * Adapts Android network service registration callbacks to an RxJava SingleEmitter: a successful
 * registration completes it with TRUE, a failed one fails it with a Throwable carrying the error
 * code, and the unregistration callbacks only log.
 */
package app.bonjour;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.util.AppUtils;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    public final SingleEmitter emitter;

    public NsdRegistrationListener(SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        String message = androidx.activity.result.Strings.concat("nsdManager examplecar onRegistrationFailed errorCode:", errorCode);
        AppUtils.logTrace("InitCommandServer", message);
        SingleEmitter emitter = (SingleEmitter) this.emitter;
        // The disposed check keeps a callback that arrives after the subscriber has disposed from
        // signalling an emitter that is already finished.
        if (!emitter.isDisposed()) {
            Throwable error = new Throwable(message);
            emitter.onError(error);
        }
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        AppUtils.logDebug("InitCommandServer", "nsdManager done examplecar onServiceRegistered.");
        SingleEmitter emitter = (SingleEmitter) this.emitter;
        if (!emitter.isDisposed()) {
            Boolean bool = Boolean.TRUE;
            // TRUE carries no data; it only tells the subscriber the service is now advertised.
            emitter.onSuccess(bool);
        }
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
        AppUtils.logDebug("InitCommandServer", "nsdManager examplecar onServiceUnregistered.");
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
        AppUtils.logTrace("InitCommandServer", "nsdManager examplecar onUnregistrationFailed errorCode:" + i);

    }
}
