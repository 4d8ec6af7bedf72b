package torvanix;

import app.bonjour.CommandHandler;
import app.event.ExceptionHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

public final class SessionChannelInitializer extends ChannelInitializer {

    public final PostmanSession session;

    public SessionChannelInitializer(PostmanSession session) {
        this.session = session;
    }

    @Override
    public final void initChannel(Channel ch) {
        ChannelPipeline cp = ((SocketChannel) ch).pipeline();
        // frames are separated by "===>"
        ByteBuf delimiter = Unpooled.copiedBuffer("===>".getBytes());
        // A run of over 4096 bytes without the delimiter fails the decoder; the delimiter is
        // stripped from each frame.
        cp.addLast(new DelimiterBasedFrameDecoder(4096, delimiter));
        cp.addLast(new StringDecoder());
        // The encoder adds no delimiter, so senders append "===>" themselves.
        cp.addLast(new StringEncoder());
        cp.addLast(new CommandHandler(this, 2));
        cp.addLast(new ExceptionHandler(this, 2));

        SocketChannel socketChannel = (SocketChannel) ch;
        // Published for sendToServer; doStart clears it after each connection.
        session.channel = socketChannel;
    }
}
