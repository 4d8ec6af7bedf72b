/*
 * Runnable started on its own thread for each address mDNS resolves. It skips addresses already
 * tried and rejects the device's own address. Otherwise it starts an HttpControlStep against the
 * address with an interface scope appended, sending success to ConnectCallback and errors to a
 * LogConsumer.
 */
package app.bonjour;

import app.http.HttpControlStep;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.Single;

import app.util.AppUtils;

public final class ConnectTask implements Runnable {
    public final String address;
    public final SingleEmitter callback;
    public final int port;
    public final BonjourControlSession session;

    public ConnectTask(BonjourControlSession session, String address, int port, SingleEmitter target) {
        this.session = session;
        this.address = address;
        this.port = port;
        this.callback = target;
    }

    @Override // java.lang.Runnable
    public void run() {
        String address = this.address;
        int port = this.port;
        Thread.currentThread().setName("HttpCtrlConnectThread");
        BonjourControlSession session = this.session;
        // Recording the address first keeps a repeated advertisement from starting a second
        // attempt at it.
        if (!session.triedAddresses.contains(address)) {
            session.triedAddresses.add(address);
            AppUtils.logDebug("BonjourSession", "TryAddress:" + address);
            try {
                String hostName = session.state.userId;
                // userId holds the local host name found earlier; an address contained in it is
                // the device itself, and the exception thrown for it is only logged.
                if (hostName == null || !hostName.contains(address)) {
                    // link-local addresses need the interface as scope id
                    String scopedAddress = address + "%" + (session.state.linkType == 1 ? "usb0" : "wlan0");
                    SingleEmitter target = this.callback;
                    // The scoped form, for example fe80::1%usb0 when linkType is 1 and
                    // fe80::1%wlan0 otherwise, is used only to connect; ConnectCallback receives
                    // the bare address.
                    Single.create(new HttpControlStep(
port, session.httpClient, scopedAddress)).subscribe(new ConnectCallback(this, address, port, target), new app.lorlanor.step.LogConsumer(address, 2));
                    return;
                }
                throw new Exception("found self Ip");
            } catch (Throwable error) {
                AppUtils.logDebug("BonjourSession", error.getMessage());
            }
        }
    }
}
