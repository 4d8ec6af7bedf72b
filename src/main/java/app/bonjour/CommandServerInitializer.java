/*
 * Builds each accepted channel's pipeline in order: HTTP decoding and encoding, aggregation of
 * each request and its body into one FullHttpRequest of at most 524288 bytes, then a
 * CommandHandler in mode 0, whose cast depends on those aggregated requests.
 */
package app.bonjour;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

public final class CommandServerInitializer extends ChannelInitializer {
    @Override // io.netty.channel.ChannelInitializer
    public void initChannel(Channel channel) {
        ChannelPipeline pipeline = ((SocketChannel) channel).pipeline();
        pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(524288));
        pipeline.addLast(new CommandHandler(this, 0));
    }
}
