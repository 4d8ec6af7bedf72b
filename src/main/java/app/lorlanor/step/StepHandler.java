/*
 * Serves ConnectionManager's RxJava chains as a mapping function, a stop condition and an error
 * consumer, with stepId choosing the behaviour. As a function, id 0 sends the feed request and ids
 * 1 to 3 send the next connect request after a response. Id 4 sends the session state, and any
 * other id passes key bytes through. As a BooleanSupplier it ends repeat loops once the session
 * stops running, and as a Consumer it counts failures toward a limit.
 */
package app.lorlanor.step;

import app.model.EventRestartRequest;
import app.model.LongIntPair;

import app.sls.ErrorCodeException;

import app.util.AppUtils;

import airplay.step.RequestTaskFactory;

import io.reactivex.rxjava3.functions.BooleanSupplier;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;

import io.netty.handler.codec.http.FullHttpResponse;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

public final class StepHandler implements Function, BooleanSupplier, Consumer {

    public final int stepId;
    public final ConnectionManager manager;

    public StepHandler(ConnectionManager manager, int stepId) {
        this.stepId = stepId;
        this.manager = manager;
    }

    @Override
    public final boolean getAsBoolean() {
        // Returns true once running is false; repeatUntil uses this, so the feed loop stops after
        // the current round.
        return !manager.running.get();
    }

    public final SingleSource runStep(FullHttpResponse response) {
        Single requestTask;
        // Every branch first checks running and, if it is false, returns an error with code
        // -900002, which ConnectStep's failure branch skips without posting.
        switch (this.stepId) {
            case 1:
                AppUtils.logDebug("HTS07201758", "modesChanged command step done");
                if (!this.manager.running.get()) {
                    requestTask = Single.error(new ErrorCodeException(-900002, "HTS07201758"));
                } else {
                    // Starts as a one-byte array, so a byte array is still sent if plist
                    // serialization fails.
                    byte[] response0 = {0};
                    NSDictionary modesObject = new NSDictionary();
                    NSDictionary paramsObject = new NSDictionary();
                    paramsObject.put("deviceID", "8e:0c:64:4f:bb:f7");
                    modesObject.put("params", paramsObject);
                    modesObject.put("type", "disableBluetooth");
                    try {
                        response0 = BinaryPropertyListWriter.writeToArray(modesObject);
                    } catch (Exception e) {
                        AppUtils.logThrowableWithTag(e, "HTS07201758");
                    }
                    requestTask = new RequestTaskFactory(this.manager, this.manager.state, 1).createTask(response0);
                }
                return requestTask;
            case 2:
                AppUtils.logDebug("HTS07201758", "record step done");
                if (!this.manager.running.get()) {
                    requestTask = Single.error(new ErrorCodeException(-900002, "HTS07201758"));
                } else {
                    requestTask = new RequestTaskFactory(this.manager, this.manager.state, 1).createTask(null);
                }
                return requestTask;
            default:
                AppUtils.logDebug("HTS07201758", "info step done");
                if (!this.manager.running.get()) {
                    requestTask = Single.error(new ErrorCodeException(-900002, "HTS07201758"));
                } else {
                    MainApplication.eventBus.post(new EventRestartRequest());
                    // Posts an EventRestartRequest before sending a type-4 request with no
                    // payload; this branch serves id 3.
                    requestTask = new RequestTaskFactory(this.manager, this.manager.state, 4).createTask(null);
                }
                return requestTask;
        }
    }

    @Override
    public final void accept(Object response) {
        Throwable e = (Throwable) response;
        // Counts every error. Once the count passes 10, the 11th error and each one after it post
        // -300006 with the connectionId.
        this.manager.failureCount++;
        if (this.manager.failureCount > 10) {
            MainApplication.eventBus.post(new LongIntPair(-300006, this.manager.manager.connectionId));
        }
    }

    @Override
    public final Object apply(Object response) {
        switch (this.stepId) {
            case 0:
                Integer num = (Integer) response;
                // The Integer is the loop seed 0 and is not used; each round sends a fresh type-2
                // request with no payload.
                return new RequestTaskFactory(this.manager, this.manager.state, 2).createTask(null);
            case 1:
                return runStep((FullHttpResponse) response);
            case 2:
                return runStep((FullHttpResponse) response);
            case 3:
                return runStep((FullHttpResponse) response);
            case 4:
                byte[] keyReply = (byte[]) response;
                return new RequestTaskFactory(this.manager, this.manager.state, 5).createTask(this.manager.state);
            default:
                // Reached for id 5 and any other unmatched id: the key reply bytes are returned
                // unchanged for the next step in the chain.
                byte[] lastReply = (byte[]) response;
                this.manager.state.getClass();
                AppUtils.logDebug("HTS07201758", "done get aPk");
                return lastReply;
        }
    }
}
