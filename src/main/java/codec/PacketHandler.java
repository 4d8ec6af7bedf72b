/*
 * Keeps the kind given at construction and overrides nothing, so messages, writes and other events
 * pass through ChannelDuplexHandler's defaults to the next handler.
 */
package codec;

import io.netty.channel.ChannelDuplexHandler;

/**
 * Packet stage of a control pipeline, in the slot where the event channel has its length codec.
 * Kind 1 (the RTSP control channel, plain RTSP over TCP) passes messages through unchanged.
 */
public final class PacketHandler extends ChannelDuplexHandler {
    public final int kind;

    public PacketHandler(int kind) {
        this.kind = kind;
    }
}
