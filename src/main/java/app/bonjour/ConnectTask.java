package app.bonjour;

import app.http.HttpControlStep;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.Single;

import app.util.AppUtils;

public final class ConnectTask implements Runnable {
    public final String address;
    public final SingleEmitter callback;
    public final int port;
    public final BonjourSession2 session;

    public ConnectTask(BonjourSession2 bonjourSession2, String str, int i, SingleEmitter target) {
        this.session = bonjourSession2;
        this.address = str;
        this.port = i;
        this.callback = target;
    }

    @Override // java.lang.Runnable
    public void run() {
        String str = this.address;
        int i = this.port;
        Thread.currentThread().setName("HttpCtrlConnectThread");
        BonjourSession2 bonjourSession2 = this.session;
        // Addresses already in triedAddresses are skipped, so duplicate resolutions do not
        // reconnect.
        if (!bonjourSession2.triedAddresses.contains(str)) {
            bonjourSession2.triedAddresses.add(str);
            AppUtils.logDebug("BonjourSession", "TryAddress:" + str);
            try {
                String str2 = bonjourSession2.state.userId;
                // userId holds the local host name. An address contained in it is this device's
                // own, so it is rejected through the exception below and only logged.
                if (str2 == null || !str2.contains(str)) {
                    // link-local addresses need the interface as scope id
                    String str3 = str + "%" + (bonjourSession2.state.streamIndex == 1 ? "usb0" : "wlan0");
                    SingleEmitter target = this.callback;
                    Single.create(new HttpControlStep(
i, bonjourSession2.httpClient, str3)).subscribe(new ConnectCallback(this, str, i, target), new app.lorlanor.step.LogConsumer(str, 2));
                    return;
                }
                throw new Exception("found self Ip");
            } catch (Throwable th) {
                AppUtils.logDebug("BonjourSession", th.getMessage());
            }
        }
    }
}
