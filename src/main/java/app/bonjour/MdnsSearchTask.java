package app.bonjour;

import app.mdns.ServiceListener;
import app.mdns.MdnsRegistry;
import app.mdns.impl.MdnsClient;

import app.rx.emit.Emitter;
import app.rx.SubscribeFn;

import app.util.AppUtils;

import callbacks.Job;

import java.io.IOException;

/**
 * onSubscribe starts the AirPlay service search, and run tears it down. Both instances share the
 * listeners array.
 */
public final class MdnsSearchTask implements Job, SubscribeFn {
    public final ServiceListener[] listeners;
    public final MdnsRegistry mdnsClient;
    public final BonjourSession2 session;

    public MdnsSearchTask(BonjourSession2 bonjourSession2, ServiceListener[] serviceListenerArr, MdnsClient mdnsClient) {
        this.session = bonjourSession2;
        this.listeners = serviceListenerArr;
        this.mdnsClient = mdnsClient;
    }

    @Override // callbacks.Job
    public void run() {
        MdnsRegistry mdnsRegistry = this.mdnsClient;
        ServiceListener[] serviceListenerArr = this.listeners;
        try {
            // Removal happens only if onSubscribe installed a listener. Nulling the slot makes a
            // repeated run skip removal.
            if (serviceListenerArr[0] != null) {
                mdnsRegistry.removeServiceListener("_airplay._tcp.local.", serviceListenerArr[0]);
                serviceListenerArr[0] = null;
                AppUtils.logDebug("BonjourSession", "MDNS removeServiceListener done.");
            }
        } catch (Throwable th) {
            AppUtils.logDebug("BonjourSession", th.getMessage());
        }
        // A failure to close is ignored so that teardown never fails the chain.
        try {
            mdnsRegistry.close();
        } catch (IOException e) {
        }
    }

    @Override // app.rx.SubscribeFn
    public void onSubscribe(Emitter emitter) {
        ServiceResolveListener serviceResolveListener = new ServiceResolveListener(this, emitter);
        this.listeners[0] = serviceResolveListener;
        this.mdnsClient.addServiceListener("_airplay._tcp.local.", serviceResolveListener, false);
        // Stored so that doStop can complete the search early.
        this.session.connection = emitter;
    }
}
