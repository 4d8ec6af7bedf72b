/*
 * Netty handler whose exceptionCaught behaviour depends on the kind given at construction. Kind 0
 * does nothing and kind 1 logs the message. Any other kind casts the initializer to
 * SessionChannelInitializer and logs under the session tag.
 */
package app.event;

import torvanix.SessionChannelInitializer;
import app.util.AppUtils;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

public final class ExceptionHandler extends ChannelDuplexHandler {
    public final ChannelInitializer initializer;
    public final int kind;

    public ExceptionHandler(ChannelInitializer initializer, int type) {
        super();
        kind = type;
        this.initializer = initializer;
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        switch (kind) {
            case 0:
                // Returning without forwarding the exception stops it here, so it goes no further
                // along the pipeline. PipelineInitializer uses this kind.
                break;
            case 1:
                AppUtils.logDebug("HTS07201758", "exceptionCaught:" + cause.getMessage());
                return;
            default:
                SessionChannelInitializer sessionChannelInitializer = (SessionChannelInitializer) initializer;
                sessionChannelInitializer.session.getClass();
                AppUtils.logDebug("PostmanSession", "exceptionCaught:" + cause.getMessage());
                return;
        }
    }
}
