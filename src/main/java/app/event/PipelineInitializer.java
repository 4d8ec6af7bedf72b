/*
 * Sets up each accepted event channel. It records the channel and a fresh pair of 2-byte
 * length-prefix codecs on the EventSession carried by the task, then builds the pipeline.
 */
package app.event;

import app.handlers.GenericTask;
import codec.LengthPrefixDecoder;
import codec.LengthPrefixEncoder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;

public final class PipelineInitializer extends ChannelInitializer {
    public final GenericTask session;

    public PipelineInitializer(GenericTask payload) {
        this.session = payload;
    }

    @Override
    public final void initChannel(Channel channel) {
        SocketChannel socketChannel = (SocketChannel) channel;
        GenericTask task = session;
        ((EventSession) task.payload).channel = socketChannel;
        ChannelPipeline pipeline = socketChannel.pipeline();
        ((EventSession) task.payload).encoder = new LengthPrefixEncoder(2);
        ((EventSession) task.payload).decoder = new LengthPrefixDecoder(2);
        // In pipeline order, inbound data meets the length decoder first. CommandHandler comes
        // near the end, after RTSP decoding and aggregation.
        pipeline.addLast(((EventSession) task.payload).decoder);
        pipeline.addLast(((EventSession) task.payload).encoder);
        pipeline.addLast(new RtspEncoder(), new RtspDecoder());
        // Merges request parts into one full request of at most 10240 content bytes. This is what
        // lets CommandHandler cast each message to FullHttpRequest.
        pipeline.addLast(new HttpObjectAggregator(10240));
        pipeline.addLast(new CommandHandler(this))
                .addLast(new ExceptionHandler(this, 0));
    }
}
