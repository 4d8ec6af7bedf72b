/*
 * Serves as both an RxJava Consumer and Function for LorlaNorService, with kind choosing what the
 * Consumer does. Kind 0 shuts the device down, kind 2 stores the received CommandServer in
 * deferredInit, and any other kind logs a command-server start failure and schedules the process
 * to exit. apply ignores kind: it reconfigures USB functions and passes its Integer input through
 * unchanged.
 */
package app.pc;

import android.os.PowerManager;

import app.bonjour.CommandServer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;
import com.alvanor.lanberex.conn.LorlaNorService;
import app.util.AppUtils;

public final class PcServiceCallback implements Consumer, Function {
    public final int kind;
    public final LorlaNorService service;

    public PcServiceCallback(LorlaNorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // functions.Consumer
    public void accept(Object value) {
        int i = kind;
        LorlaNorService lorlaNorService = service;
        switch (i) {
            case 0:
                PowerManager powerManager = (PowerManager) 
                        lorlaNorService.getSystemService("power");
                powerManager.shutdown(false, null, true);
                return;
            case 2:
                CommandServer commandServer = (CommandServer) value;
                lorlaNorService.deferredInit = commandServer;
                return;
            default:
                AppUtils.logTrace("PCS07280314", "startCommandServerAndReportIp failed");
                // The exit runs on its own thread through PcServiceRunnable kind 2, which waits
                // two seconds before calling System.exit.
                new Thread(new PcServiceRunnable(lorlaNorService, 2)).start();
                return;
        }
    }

    @Override // functions.Function
    public Object apply(Object value) {
        Integer usbMode = (Integer) value;
        
        service.configureUsbFunctions();
        return usbMode;
    }
}
