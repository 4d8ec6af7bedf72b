package app.device;

import com.alvanor.lanberex.MainApplication;

import app.ui.EventVideoStartAck;

import n3.n_2;

import callbacks.a_2;

import w3.b_2;

import app.core2.d_2;

/**
 * run() posts an EventVideoStartAck carrying the timestamp. a() fetches the config record for
 * stringArg at that timestamp.
 */
public final class TimestampedUploadTask implements n_2, a_2 {
    public final Object stringArg;
    public final long timestamp;

    public TimestampedUploadTask(Object stringArg, long timestamp) {
        this.stringArg = stringArg;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        d_2 eventBus = MainApplication.eventBus;
        EventVideoStartAck eventVideoStartAck = new EventVideoStartAck();
        eventVideoStartAck.timestamp = this.timestamp;
        eventBus.d(eventVideoStartAck);
    }

    @Override
    public final void a(b_2 emitter) {
        // stringArg must be a String here, or the cast throws. Type 5 turns
        // "device.config.notfound" into the result TRUE instead of an error.
        BackendApi.createApiService().getConfigRecord((String) this.stringArg, this.timestamp).f(new ApiCallbackDispatcher(emitter, 4), new ApiCallbackDispatcher(emitter, 5));
    }
}
