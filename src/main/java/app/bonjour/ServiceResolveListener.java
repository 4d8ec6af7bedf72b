/*
 * JmDNS listener that reacts only to resolved services. While the session is running and not yet
 * connected, it starts one ConnectTask thread per advertised IPv6 address. All those threads share
 * the search emitter, so the first to connect completes it.
 */
package app.bonjour;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import io.reactivex.rxjava3.core.SingleEmitter;

import java.net.Inet6Address;

public final class ServiceResolveListener implements ServiceListener {
    public final SingleEmitter listener;
    public final MdnsSearchTask parent;

    public ServiceResolveListener(MdnsSearchTask parent, SingleEmitter emitter) {
        this.parent = parent;
        this.listener = emitter;
    }

    @Override // app.mdns.ServiceListener
    public void serviceResolved(ServiceEvent serviceEvent) {
        MdnsSearchTask mdnsSearchTask = this.parent;
        // Resolutions that arrive after a connection has succeeded or after the session has
        // stopped are ignored.
        if (!mdnsSearchTask.session.connected.get() && mdnsSearchTask.session.running.get()) {
            ServiceInfo info = serviceEvent.getInfo();
            int port = info.getPort();

            Inet6Address[] addresses = info.getInet6Addresses();
            // A service with no IPv6 addresses starts nothing, since IPv4 addresses are never read
            // here.
            if (addresses != null && addresses.length >= 1) {
                // try every advertised address on its own thread
                for (Inet6Address address : addresses) {
                    BonjourControlSession session = mdnsSearchTask.session;
                    String hostAddress = address.getHostAddress();
                    new Thread(new ConnectTask(session, hostAddress, port, this.listener)).start();
                }
            }
        }
    }

    @Override // app.mdns.ServiceListener
    public void serviceAdded(ServiceEvent serviceEvent) {
    }

    @Override // app.mdns.ServiceListener
    public void serviceRemoved(ServiceEvent serviceEvent) {
    }
}
