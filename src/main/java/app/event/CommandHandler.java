/*
 * Handles aggregated requests on the event channel. A request to /command with a non-empty body is
 * parsed as a property-list dictionary. Its type string and the dictionary go to the session's
 * MessageProcessor, and the DispatchHolder it returns supplies the response written back. Any
 * state snapshot in the holder runs its resource actions first. A body that fails to parse is
 * logged and gets no response.
 */
package app.event;

import android.os.Process;
import app.core2.DispatchHolder;
import app.pc.StateSnapshot;
import app.util3.AppUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.channel.SimpleChannelInboundHandler;
import app.logger.Logger;

public final class CommandHandler extends SimpleChannelInboundHandler {
    public final PipelineInitializer owner;

    public CommandHandler(PipelineInitializer initializer) {
        this.owner = initializer;
    }

    @Override
    public final void channelActive(ChannelHandlerContext context) {
        // Runs on the channel's event-loop thread, so the name and the raised priority stay on
        // that thread afterwards.
        Thread.currentThread().setName("EventMsgProcessThread");
        Process.setThreadPriority(-2);
    }

    @Override
    public final void channelRead0(ChannelHandlerContext channelHandlerContext, Object object) {
        FullHttpRequest request = (FullHttpRequest) object;
        // contentEquals needs the URI to be exactly /command, so a query string or a trailing
        // slash means the request is ignored, as is an empty body.
        if (request.uri().contentEquals("/command") && request.content().readableBytes() >= 1) {
            // The body is copied out for plist parsing. Reading advances the buffer's reader index.
            byte[] payload = new byte[request.content().readableBytes()];
            request.content().readBytes(payload);
            try {
                NSDictionary root = (NSDictionary) PropertyListParser.parse(payload);

                String type = AppUtils.getStringValue(root.get("type"));
                // This is the processor EventSession.doStart created, so commands must arrive
                // after the session has started.
                MessageProcessor processor = ((EventSession) owner.session.payload).messageProcessor;
                processor.getClass();
                DispatchHolder result = null;
                try {
                    try {
                        result = processor.dispatchCommand(root, type);
                    } catch (Exception exception) {
                        Logger.log("eventMessage parse fail", exception);
                    }
                } catch (Throwable throwable) {
                }
                StateSnapshot snapshot;
                // Resource actions in the snapshot run before the response is written.
                if ((snapshot = (StateSnapshot) result.secondary) != null) {
                    snapshot.dispatchResourceActions();
                }
                channelHandlerContext.channel().writeAndFlush((DefaultFullHttpResponse) result.primary);
            } catch (Exception exception) {
                Logger.log("eventMessage parse fail", exception);
            }
        }
    }
}
