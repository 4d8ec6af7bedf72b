/*
 * One class used twice over a shared listener array and JmDNS client. As the Single's subscribe
 * step, it registers a ServiceResolveListener for AirPlay services and stores the emitter on the
 * session. As the doFinally action, it removes that listener and closes the client.
 */
package app.bonjour;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Action;

import java.io.IOException;

public final class MdnsSearchTask implements Action, SingleOnSubscribe {
    public final ServiceListener[] listeners;
    public final JmDNS mdnsClient;
    public final BonjourControlSession session;

    public MdnsSearchTask(BonjourControlSession session, ServiceListener[] listeners, JmDNS mdnsClient) {
        this.session = session;
        this.listeners = listeners;
        this.mdnsClient = mdnsClient;
    }

    @Override // functions.Action
    public void run() {
        JmDNS mdnsRegistry = this.mdnsClient;
        ServiceListener[] listeners = this.listeners;
        try {
            if (listeners[0] != null) {
                mdnsRegistry.removeServiceListener("_airplay._tcp.local.", listeners[0]);
                // Clearing the slot makes a second cleanup skip the removal; the array is shared
                // with the instance that registered the listener, which is how this one finds it.
                listeners[0] = null;
                AppUtils.logDebug("BonjourSession", "MDNS removeServiceListener done.");
            }
        } catch (Throwable error) {
            AppUtils.logDebug("BonjourSession", error.getMessage());
        }
        try {
            // A failing close is ignored, so the client is dropped either way.
            mdnsRegistry.close();
        } catch (IOException e) {
        }
    }

    @Override // rxjava3.core.SingleOnSubscribe
    public void subscribe(SingleEmitter emitter) {
        ServiceResolveListener serviceResolveListener = new ServiceResolveListener(this, emitter);
        this.listeners[0] = serviceResolveListener;
        this.mdnsClient.addServiceListener("_airplay._tcp.local.", serviceResolveListener);

        this.session.connection = emitter;
    }
}
