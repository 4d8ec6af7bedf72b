/*
 * Sends an RTSP RECORD request for the session and checks the reply. subscribe builds the URL from
 * the session's ipAddress and sessionUuid, stores the emitter and request on the shared
 * RequestTaskFactory, and queues it on the manager. apply lets 2xx replies through unchanged; any
 * other status is reported as an ErrorCodeException and fails the Single.
 */
package airplay.step;

import app.pc.SessionState;
import app.sls.ErrorCodeException;
import app.util.AppUtils;
import io.reactivex.rxjava3.functions.Function;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspVersions;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import io.reactivex.rxjava3.core.SingleEmitter;


public final class RecordStep implements Function, SingleOnSubscribe {
    /**
     * Shared with the send path: subscribe fills its result and request before queuing it.
     */
    public final RequestTaskFactory session;

    public RecordStep(RequestTaskFactory requestTaskFactory) {
        this.session = requestTaskFactory;
    }

    @Override // core.SingleOnSubscribe
    public final void subscribe(SingleEmitter emitter) {
        RequestTaskFactory requestTaskFactory = this.session;
        requestTaskFactory.result = emitter;

        int nextSequence = requestTaskFactory.manager.nextSequence();

        SessionState sessionState = requestTaskFactory.state;

        String url = "rtsp://" + sessionState.ipAddress + "/" + sessionState.sessionUuid;
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.RECORD, url);

        request.headers().add("CSeq", Integer.valueOf(nextSequence));
        request.headers().add("User-Agent", "AirPlay/420.5");

        requestTaskFactory.request = request;

        // The emitter and request are set before the state is queued, so whoever takes the entry
        // off the queue finds both.
        requestTaskFactory.manager.sendQueue.offer(requestTaskFactory);
    }

    @Override // functions.Function
    public final Object apply(Object value) {
        FullHttpResponse fullHttpResponse = (FullHttpResponse) value;

        int statusCode = fullHttpResponse.status().code();
        Single result;

        // Only the status is checked here; the body is not read, and the response is passed on as
        // is.
        if (statusCode < 200 || statusCode >= 300) {
            ErrorCodeException errorCodeException = new ErrorCodeException(-300002, "RS07240334", fullHttpResponse.toString());
            AppUtils.reportError(errorCodeException);

            result = Single.error(errorCodeException);
        } else {
            result = Single.just(fullHttpResponse);
        }

        return result;
    }
}
