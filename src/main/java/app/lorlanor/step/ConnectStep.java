/*
 * Handles the results of ConnectionManager's RxJava chains, with stepId choosing the branch. Id 0
 * takes a successful start and id 1 a failed start; doStart subscribes these two. Id 2 takes a
 * successful connect and starts the repeating feed loop, and any other id, such as the 3 used by
 * onConnectRequested, takes a failed connect. Failure branches post a LongIntPair carrying an
 * error code and the controller's connectionId.
 */
package app.lorlanor.step;

import airplay.step.ButtonMapping;

import app.model.EventLocalConfigLoaded;
import app.model.EventPowerState;
import app.model.LongIntPair;

import app.sls.ErrorCodeException;

import app.util.AppUtils;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.lanberex.MainApplication;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Flowable;

public final class ConnectStep implements Consumer {

    public final int stepId;
    public final ConnectionManager manager;

    public ConnectStep(ConnectionManager manager, int stepId) {
        this.stepId = stepId;
        this.manager = manager;
    }

    @Override
    public final void accept(Object value) {
        switch (this.stepId) {
            case 0:
                // The value is the ButtonMapping produced by doStart's final type-5 request. Its
                // rateIndex is copied into the shared SessionState before EventLocalConfigLoaded
                // is posted, so listeners see the new value.
                ButtonMapping buttonMapping = (ButtonMapping) value;
                this.manager.state.rateIndex = buttonMapping.rateIndex;
                MainApplication.eventBus.post(new EventLocalConfigLoaded());
                return;
            case 1:
                Throwable startError = (Throwable) value;
                // The error is logged only while the session is still running, but the -300009
                // event is posted either way.
                if (this.manager.running.get()) {
                    AppUtils.logThrowable("HTS07201758", startError);
                }
                MainApplication.eventBus.post(new LongIntPair(-300009, this.manager.manager.connectionId));
                return;
            case 2:
                FullHttpResponse response = (FullHttpResponse) value;
                ConnectionManager connectionManager = this.manager;
                MainApplication.eventBus.post(new EventPowerState());
                AppUtils.logEntry("HTS07201758", "start feed loop");
                // Repeated request loop, delayed by 2 seconds per round and stopped once the session is no longer running
                Single start = Single.just(0);
                // Each round starts from the seed 0, which StepHandler id 0 turns into a type-2
                // request. Id 7 counts any error, and id 6 stops the repeat once running is false.
                // An error is not swallowed by doOnError: it ends the loop and reaches
                // LogConsumer(9).
                Single feedRequest = start.flatMap(new StepHandler(connectionManager, 0));
                Single delayedFeed = feedRequest.doOnError(new StepHandler(connectionManager, 7)).delay(2L, TimeUnit.SECONDS);
                StepHandler stopCheck = new StepHandler(connectionManager, 6);
                Flowable feedStream = delayedFeed.toFlowable();
                Flowable feedLoop = feedStream.repeatUntil(stopCheck);
                feedLoop.subscribe(new LogConsumer(8), new LogConsumer(9));
                return;
            default:
                Throwable connectError = (Throwable) value;
                // StepHandler raises code -900002 when running has already gone false, so those
                // errors are dropped here. Any other error is reported, but only while running,
                // and is always posted as -300007.
                if (!(connectError instanceof ErrorCodeException) || ((ErrorCodeException) connectError).errCode != -900002) {
                    if (this.manager.running.get()) {
                        AppUtils.reportError(new ErrorCodeException(-300007));
                    }
                    MainApplication.eventBus.post(new LongIntPair(-300007, this.manager.manager.connectionId));
                }
        }
    }
}
