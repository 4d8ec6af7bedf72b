/*
 * Netty inbound handler that serves three pipelines, chosen by mode at construction. In mode 0 it
 * is a small HTTP command server that acknowledges every request and turns a /connect path into a
 * ConnectEvent on the event bus. In mode 1 it is the client side of the HTTP control link, handing
 * each response to the oldest step waiting in the ConnectionManager's receive queue. In any other
 * mode it reads text lines and forwards GPS data to the session manager. channelRead0 casts both
 * target and the message to whatever the current mode expects.
 */
package app.bonjour;

import app.model.ConnectEvent;

import app.lorlanor.step.BaseStep;
import app.lorlanor.step.ConnectionManager;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.sls.ErrorCodeException;

import app.util.AppUtils;

import torvanix.SessionChannelInitializer;

import com.alvanor.lanberex.MainApplication;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public final class CommandHandler extends SimpleChannelInboundHandler {
    // 0: command server requests, 1: http control responses, other: GPS lines
    public final int mode;
    /**
     * Holds the ChannelInitializer from the first constructor or the ConnectionManager from the
     * second, and the read path casts it by mode, so mode and target must agree.
     */
    public Object target;

    public CommandHandler(ChannelInitializer initializer, int mode) {
        this.mode = mode;
        this.target = initializer;
    }

    /**
     * Always selects mode 1, so every response read on this channel is matched against this
     * manager's queue.
     */
    public CommandHandler(ConnectionManager connectionManager) {
        this.mode = 1;
        this.target = connectionManager;
    }

    @Override // io.netty.channel.ChannelInboundHandlerAdapter, io.netty.channel.ChannelInboundHandler, io.netty.channel.ChannelHandlerAdapter, io.netty.channel.ChannelHandler
    public void channelActive(ChannelHandlerContext channelHandlerContext) throws Exception {
        switch (this.mode) {
            case 1:
                super.channelActive(channelHandlerContext);
                return;
            default:
                super.channelActive(channelHandlerContext);
                return;
        }
    }

    @Override // io.netty.channel.SimpleChannelInboundHandler
    public void channelRead0(ChannelHandlerContext channelHandlerContext, Object message) {
        switch (this.mode) {
            case 0:
                HttpRequest httpRequest = (FullHttpRequest) message;
                AppUtils.logDebug("InitCommandServer", "uri:" + httpRequest.uri() + " method:" + httpRequest.method());
                // The 200 OK with no body goes out before the URI is inspected, so every request
                // is acknowledged whether or not it triggers an event.
                channelHandlerContext.channel().writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK));
                String uri = httpRequest.uri();
                if (uri != null && uri.contains("/connect")) {
                    MainApplication.eventBus.post(new ConnectEvent());
                    return;
                }
                return;
            case 1:
                FullHttpResponse fullHttpResponse = (FullHttpResponse) message;
                ConnectionManager connectionManager = (ConnectionManager) this.target;
                if (connectionManager == null || connectionManager.running.get()) {
                    // Responses are paired with steps in queue order: each poll removes the oldest
                    // waiting step, so one response completes one step.
                    BaseStep baseStep = (BaseStep) ((ConnectionManager) this.target).receiveQueue.poll();
                    if (baseStep == null) {
                        // A response with no step waiting is logged with its text and otherwise
                        // dropped.
                        ErrorCodeException errorCodeException = new ErrorCodeException(-300000, "HCR07221215", fullHttpResponse.toString());
                        AppUtils.logThrowableWithTag(errorCodeException, errorCodeException.detail);
                    } else {
                        ((SingleEmitter) baseStep.result).onSuccess(fullHttpResponse);
                    }
                    return;
                }
                return;
            default:
                String line = (String) message;
                // The first six characters must match the prefix exactly; for example "$GPSN_abc"
                // forwards "abc", while shorter or differently prefixed lines are ignored.
                if (line != null && line.length() >= 6 && line.substring(0, 6).equals("$GPSN_")) {
                    ((SessionChannelInitializer) this.target).session.manager.sendNmeaSentence(line.substring(6));
                    return;
                }
                return;
        }
    }
}
