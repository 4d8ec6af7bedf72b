package app.bonjour;

import android.content.Context;

import app.http.HttpControlStep;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * apply maps an Integer to a start step for this server. accept stops the server whatever value
 * arrives.
 */
public final class ServerStopCallback implements Function, Consumer {
    public final Context context;
    public final CommandServer server;

    public ServerStopCallback(CommandServer commandServer, Context context) {
        this.server = commandServer;
        this.context = context;
    }

    @Override // callbacks.Mapper
    public Object apply(Object obj) {
        CommandServer commandServer = this.server;
        // The input must be an Integer. Any other type throws ClassCastException.
        int intValue = ((Integer) obj).intValue();
        HttpControlStep serverStartStep = new HttpControlStep(commandServer, this.context, intValue);
        return Single.create(serverStartStep);

    }

    @Override // callbacks.ResultConsumer
    public void accept(Object obj) {
        CommandServer commandServer = this.server;
        Context context = this.context;
        commandServer.stop(context);
    }
}
