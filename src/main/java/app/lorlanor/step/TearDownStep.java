/*
 * Handles a successful response to the request sent from ConnectionManager.onHttpRequested. It
 * logs the response and posts an EventStreamState carrying the index given at construction,
 * without reading the response content.
 */
package app.lorlanor.step;

import app.model.EventStreamState;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;

import io.netty.handler.codec.http.FullHttpResponse;

public final class TearDownStep implements Consumer {
    public final int code;

    public TearDownStep(int code) {
        this.code = code;
    }

    @Override
    public final void accept(Object response) {
        FullHttpResponse fullHttpResponse = (FullHttpResponse) response;
        AppUtils.logDebug("HTS07201758", "TearDownStep done");
        EventStreamState event = new EventStreamState();
        event.code = code;
        MainApplication.eventBus.post(event);
    }
}
