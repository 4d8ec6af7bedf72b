/*
 * Builds the Netty pipeline for each new socket. FrameHandler and PacketHandler come first, then
 * RTSP encoding and decoding, aggregation into full messages of up to 1 MiB, the shared
 * CommandHandler, and finally an ExceptionHandler. It also hands the new channel to the owner's
 * session, which must be a ConnectionManager or the cast fails.
 */
package app.lorlanor.step;

import app.bonjour.CommandHandler;

import app.event.ExceptionHandler;

import codec.FrameHandler;
import codec.PacketHandler;

import host.ChannelHost;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;

public final class PipelineInitializer extends ChannelInitializer {

    public final ChannelHost owner;
    public final CommandHandler handler;

    public PipelineInitializer(ChannelHost owner, CommandHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public final void initChannel(Channel channel) {
        SocketChannel ch = (SocketChannel) channel;
        // The limit is 1048576 bytes (1 MiB); content beyond it makes the aggregator fail the
        // message instead of passing it on.
        HttpObjectAggregator httpObjectAggregator = new HttpObjectAggregator(1048576);
        FrameHandler frameHandler = new FrameHandler(1);
        PacketHandler packetHandler = new PacketHandler(1);
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(frameHandler);
        pipeline.addLast(packetHandler);
        pipeline.addLast(new RtspEncoder(), new RtspDecoder());
        pipeline.addLast(httpObjectAggregator);
        // Inbound data passes the handlers in the order they were added, so CommandHandler
        // receives aggregated full messages and ExceptionHandler sits at the tail.
        pipeline.addLast(this.handler).addLast(new ExceptionHandler(this, 1));
        ((ConnectionManager) this.owner.session).channel = ch;
    }
}
