/*
 * Carries one string argument and a timestamp for two separate uses. As an RxJava Action it
 * announces a video start through the application's EventBus. As a Single source it requests a
 * backend config record, where dispatcher type 4 delivers the record. Type 5 turns a
 * "device.config.notfound" HTTP error into the result TRUE and passes any other error on.
 */
package app.device;

import com.alvanor.lanberex.MainApplication;

import app.ui.EventVideoStartAck;

import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.functions.Action;

import org.greenrobot.eventbus.EventBus;

/**
 * run() posts an EventVideoStartAck carrying the timestamp. subscribe() fetches the config record for
 * stringArg at that timestamp.
 */
public final class TimestampedUploadTask implements SingleOnSubscribe, Action {
    public final Object stringArg;
    public final long timestamp;

    public TimestampedUploadTask(Object stringArg, long timestamp) {
        this.stringArg = stringArg;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        EventBus eventBus = MainApplication.eventBus;
        EventVideoStartAck eventVideoStartAck = new EventVideoStartAck();
        eventVideoStartAck.timestamp = this.timestamp;
        eventBus.post(eventVideoStartAck);
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // The cast needs stringArg to hold a String, although the field is declared as Object.
        BackendApi.createApiService().getConfigRecord((String) this.stringArg, this.timestamp).subscribe(new ApiCallbackDispatcher(emitter, 4), new ApiCallbackDispatcher(emitter, 5));
    }
}
