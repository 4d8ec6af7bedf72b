/*
 * Each kind casts target and value to its own types, so a task built with mismatched objects
 * throws ClassCastException when run; any other kind does nothing.
 */
package app.lanberex;

import android.widget.Toast;

import app.bonjour.BonjourSession;
import app.bonjour.ConnectResultConsumer;
import app.error.ApiError;
import app.handlers.GenericTask;
import app.http.HttpControlStep;
import app.util.AppUtils;
import io.reactivex.rxjava3.core.Single;

import userconfig.handlers.LoginStateFunction;

/**
 * Runnable picked by kind. Kind 1 connects to a found head unit: value is its queued address
 * "host%iface%port", split at the last '%'; the RTSP control channel goes to "host%iface" on that
 * port and a success is handed to ConnectResultConsumer. Kind 4 (run on the UI thread) shows the message of an ApiError from the
 * device login of UserConfigActivity; target is the login GenericTask, value the ApiError.
 */
public final class MessageTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object value;

    public MessageTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                BonjourSession session = (BonjourSession) target;
                String address = (String) value;
                // Splitting at the last '%' leaves any earlier '%' inside hostIface: "a%b%7000"
                // gives "a%b" and port 7000.
                int split = address.lastIndexOf('%');
                String hostIface = address.substring(0, split);
                // Without any '%' the substring above throws, and a non-numeric port throws
                // NumberFormatException; either ends run.
                int port = Integer.parseInt(address.substring(split + 1));
                AppUtils.logDebug("BonjourFoundSession", "connect " + hostIface + " port " + port);
                // With no scheduler given, subscribe runs HttpControlStep on this thread; an error
                // is only logged, so a failed connect leaves no other trace.
                Single.create(new HttpControlStep(port, session.connectionManager, hostIface))
                        .subscribe(new ConnectResultConsumer(this, hostIface, 0),
                                th -> AppUtils.logThrowable("BonjourFoundSession", th));
                break;
            }
            case 4: {
                GenericTask task = (GenericTask) target;
                ApiError error = (ApiError) value;
                // The toast needs the activity as its context, reached through the task's
                // LoginStateFunction payload.
                Toast.makeText(((LoginStateFunction) task.payload).activity, error.message, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
