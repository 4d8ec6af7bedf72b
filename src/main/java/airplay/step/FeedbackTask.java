/*
 * Sends an RTSP POST to /feedback and checks its reply. As the source of a Single, it fills the
 * factory's request and result emitter and queues the factory on the connection manager's send
 * queue. As the flatMap function, it passes on a 2xx response and turns any other status into a
 * reported error Single.
 */
package airplay.step;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspVersions;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.core.SingleEmitter;
import app.sls.ErrorCodeException;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import app.util.AppUtils;

public final class FeedbackTask implements Function,
                                            SingleOnSubscribe {
    
    public final RequestTaskFactory factory;
    
    public FeedbackTask(RequestTaskFactory factory) {
        this.factory = factory;
    }
    
    @Override
    public final void subscribe(SingleEmitter emitter) {
        RequestTaskFactory factory = this.factory;
        // The emitter is stored before the factory is queued, so it is already set once the
        // factory sits on the send queue.
        factory.result = emitter;
        int next = factory.manager.nextSequence();
        DefaultFullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/feedback");
        // Each subscription takes a fresh sequence number from the manager.
        req.headers().add("CSeq", Integer.valueOf(next));
        req.headers().add("User-Agent", "AirPlay/420.5");
        factory.request = req;
        factory.manager.sendQueue.offer(factory);
    }
    
    @Override
    public final Object apply(Object value) {
        FullHttpResponse response = (FullHttpResponse)value;
        int code = response.status().code();
        // Only statuses 200 to 299 pass; for example 204 goes on, while 302 or 404 become an error
        // Single.
        if (code < 200 || code >= 300) {
            ErrorCodeException error = new ErrorCodeException(-300002, "FBS07260150", response.toString());
            AppUtils.reportError(error);
            return Single.error(error);
        }
        return Single.just(response);
    }
}
