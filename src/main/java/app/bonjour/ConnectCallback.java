/*
 * Success handler for one address's HTTP control connection attempt: it marks the Bonjour session
 * connected, records the address as the accessory IP, posts a config-change event and completes
 * the search emitter with the address.
 */
package app.bonjour;

import android.os.SystemClock;

import app.model.EventConfigChanged;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;

public final class ConnectCallback implements Consumer {
    public final String address;
    public final ConnectTask task;
    public final SingleEmitter callback;

    public ConnectCallback(ConnectTask task, String address, int port, SingleEmitter target) {
        this.task = task;
        this.address = address;
        this.callback = target;
    }

    @Override // functions.Consumer
    public void accept(Object value) {
        ConnectTask connectTask = this.task;
        AppUtils.logEntry("BonjourSession", "httpControlSession connect success");
        BonjourControlSession session = connectTask.session;
        // Several addresses are tried on parallel threads, and compareAndSet lets only the first
        // success record its address and complete the emitter; later successes do nothing.
        if (session.connected.compareAndSet(false, true)) {
            if (session.running.get()) {
                String address = this.address;
                session.state.ipAddress = address;
                MainApplication.eventBus.post(new EventConfigChanged());
                long elapsedMs = SystemClock.elapsedRealtime() - session.startTime;
                // startTime is set when the mDNS search begins, so a connection made 25000 ms
                // later is logged as slow, while one made at 20000 ms is not.
                if (elapsedMs > 20000) {
                    AppUtils.logTrace("BonjourSession", "Long findAccessoryIp founded used: " + elapsedMs + " ms");
                }
                SingleEmitter emitter = (SingleEmitter) this.callback;
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(address);
                }
            }
        }
    }
}
