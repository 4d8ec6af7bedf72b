package app.bonjour;

import android.content.Context;

import app.http.HttpControlStep;

import app.rx.ops.WrapperTask;

import callbacks.Mapper;
import callbacks.ResultConsumer;

/**
 * apply maps an Integer to a start step for this server. accept stops the server whatever value
 * arrives.
 */
public final class ServerStopCallback implements Mapper, ResultConsumer {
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
        return new WrapperTask(0, serverStartStep);
    }

    @Override // callbacks.ResultConsumer
    public void accept(Object obj) {
        CommandServer commandServer = this.server;
        Context context = this.context;
        commandServer.stop(context);
    }
}
