/*
 * Keeps the kind given at construction and overrides nothing, so reads, writes and other events
 * fall through ChannelDuplexHandler's defaults to the next handler.
 */
package codec;

import io.netty.channel.ChannelDuplexHandler;

/**
 * Frame stage of a control pipeline, in the slot where the event channel has its length codec.
 * Kind 1 (the RTSP control channel, plain RTSP over TCP) passes bytes through unchanged.
 */
public final class FrameHandler extends ChannelDuplexHandler {
    public final int kind;

    public FrameHandler(int kind) {
        this.kind = kind;
    }
}
