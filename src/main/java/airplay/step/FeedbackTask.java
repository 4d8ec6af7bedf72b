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
    
    /**
     * The emitter and request are stored on the factory before it is queued, because the queue
     * carries the factory rather than the request. Each call takes a new CSeq number.
     */
    @Override
    public final void subscribe(SingleEmitter arg1) {
        RequestTaskFactory rtf = this.factory;
        rtf.result = arg1;
        int next = rtf.manager.nextSequence();
        DefaultFullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/feedback");
        req.headers().add("CSeq", Integer.valueOf(next));
        req.headers().add("User-Agent", "AirPlay/420.5");
        rtf.request = req;
        rtf.manager.sendQueue.offer(rtf);
    }
    
    @Override
    public final Object apply(Object arg1) {
        FullHttpResponse fhr = (FullHttpResponse)arg1;
        int code = fhr.status().code();
        // Only 2xx statuses pass through. For example, 204 succeeds, while 301 is reported and
        // emitted as error -300002.
        if (code < 200 || code >= 300) {
            ErrorCodeException ece = new ErrorCodeException(-300002, "FBS07260150", fhr.toString());
            AppUtils.reportError(ece);
            return Single.error(ece);
        }
        return Single.just(fhr);
    }
}
