/*
 * Builds the RTSP SETUP request for the session and then turns the car's reply into a
 * ButtonMapping. subscribe stores the emitter on the shared RequestTaskFactory and offers that
 * factory to the manager's send queue, so the reply reaches the caller through that factory. apply
 * is then used as a flatMap step on the reply, returning a Single rather than a plain value. apply
 * also writes the event endpoint into the shared SessionState, where the event session finds it
 * afterwards.
 */
package airplay.step;

import app.pc.SessionState;
import app.sls.ErrorCodeException;
import app.util.AppUtils;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.functions.Function;

/**
 * The session SETUP after the key exchange: asks the car for its event channel. A 2xx reply's
 * plist gives the event port (the event session connects to the car's address on it) and the rate
 * index, returned as a ButtonMapping.
 */
public final class CommandStep implements Function, SingleOnSubscribe {
    public final RequestTaskFactory session;

    public CommandStep(RequestTaskFactory requestTaskFactory) {
        this.session = requestTaskFactory;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) throws Exception {
        RequestTaskFactory factory = this.session;
        // The emitter and the request are both set on the factory before the offer, so the factory
        // is complete once another thread can take it from the queue.
        factory.result = emitter;
        int sequence = factory.manager.nextSequence();
        SessionState state = factory.state;
        String url = "rtsp://" + state.ipAddress + "/" + state.sessionUuid;
        NSDictionary body = new NSDictionary();
        // A missing device name is sent as an empty deviceID rather than leaving the key out.
        body.put("deviceID", state.deviceName == null ? "" : state.deviceName);
        byte[] bytes = BinaryPropertyListWriter.writeToArray(body);
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, url,
                Unpooled.wrappedBuffer(bytes));
        request.headers().add("CSeq", Integer.valueOf(sequence));
        request.headers().add("User-Agent", "AirPlay/420.5");
        request.headers().add("Content-Type", "application/x-apple-binary-plist");
        // Content-Length is the plist's byte count, which is the same array wrapped as the body
        // above.
        request.headers().add("Content-Length", Integer.valueOf(bytes.length));
        factory.request = request;
        factory.manager.sendQueue.offer(factory);
    }

    @Override
    public final Object apply(Object value) throws Exception {
        FullHttpResponse response = (FullHttpResponse) value;
        int statusCode = response.status().code();
        // Any status outside 200 to 299 fails: 204 passes, while 199 and 301 both fail, and the
        // error is reported before it is returned.
        if (statusCode < 200 || statusCode >= 300) {
            ErrorCodeException e = new ErrorCodeException(-300002, "CS07262318", response.toString());
            AppUtils.reportError(e);
            return Single.error(e);
        }
        ByteBuf content = response.content();
        // The body must be a property list whose top level is a dictionary; otherwise the cast
        // throws out of apply and the chain fails.
        NSDictionary reply = (NSDictionary) PropertyListParser.parse(ByteBufUtil.getBytes(content));
        SessionState state = this.session.state;
        // The event channel reuses the control channel's address; only the port comes from the
        // reply.
        state.host = state.ipAddress;
        state.port = app.util3.AppUtils.getIntValue(reply.get("eventPort"));
        ButtonMapping mapping = new ButtonMapping();
        mapping.rateIndex = app.util3.AppUtils.getIntValue(reply.get("rateIndex"));
        return Single.just(mapping);
    }
}
