/*
 * Two steps around the command server. As a Function it turns a port number into a Single built
 * from an HttpControlStep for this server and context, and as a Consumer it stops the server and
 * withdraws its registration.
 */
package app.bonjour;

import android.content.Context;

import app.http.HttpControlStep;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

public final class ServerStopCallback implements Function, Consumer {
    public final Context context;
    public final CommandServer server;

    public ServerStopCallback(CommandServer server, Context context) {
        this.server = server;
        this.context = context;
    }

    @Override // functions.Function
    public Object apply(Object value) {
        CommandServer server = this.server;
        // The incoming value must be an Integer port; anything else fails the cast.
        int port = ((Integer) value).intValue();
        HttpControlStep serverStartStep = new HttpControlStep(server, this.context, port);
        return Single.create(serverStartStep);

    }

    @Override // functions.Consumer
    public void accept(Object value) {
        CommandServer server = this.server;
        Context context = this.context;
        server.stop(context);
    }
}
