package torvanix;

import android.content.Context;
import android.content.IntentFilter;

import app.model.ServerMessageEvent;

import app.util.AppUtils;

import app.zenmeren.BaseSession;

import quarenia.AudioSender;

import com.alvanor.lanberex.MainApplication;

import app.di.ComponentGraph;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import app.tasks.ConnectionLoop;

import org.greenrobot.eventbus.Subscribe;

public final class PostmanSession extends BaseSession {

    public BroadcastKeys receiverRegistration;
    public Thread connectThread;
    public SocketChannel channel;

    @Override public final String getTag() {
        return "PostmanSession";
    }

    @Subscribe public void sendToServer(ServerMessageEvent event) {
        // Read once, since doStart and doStop may clear the field; with no connection the message
        // is dropped.
        SocketChannel current = this.channel;
        if (current != null) {
            String message = "AMAP_" + event.text + "===>";
            current.writeAndFlush(message);
        }
    }

    /**
     * Registers the receiver once, then blocks the caller, retrying the connection until running
     * turns false.
     */
    @Override public final void doStart(AudioSender sender) {
        BroadcastKeys keys = new BroadcastKeys();
        keys.receiver = null;
        this.receiverRegistration = keys;
        Context context = connectService;
        keys.receiver = new AmapBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        context.registerReceiver(keys.receiver, intentFilter);
        // reconnect every 5 seconds while the session is running
        while (running.get()) {
            NioEventLoopGroup group = new NioEventLoopGroup(1);
            try {
                Bootstrap bootstrap = new Bootstrap();
                bootstrap.group(group);
                bootstrap.channel(NioSocketChannel.class);
                bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
                bootstrap.handler(new SessionChannelInitializer(this));
                String host = state.host;
                int port = 12580;
                // A failed connect throws here; every exception is swallowed and the finally waits
                // 5 s before the next try.
                ChannelFuture future = bootstrap.connect(host, port).sync();
                String initialMessage = "{\"double\":{},\"integer\":{\"EXTRA_STATE\":39,\"KEY_TYPE\":10019},\"string\":{}}";
                ServerMessageEvent event = new ServerMessageEvent(initialMessage);
                MainApplication.eventBus.post(event);
                startConnectThread();
                // Blocks until the connection closes, including a close from doStop.
                future.channel().closeFuture().sync();
            } catch (InterruptedException e) {

            } catch (Exception e) {
            } finally {
                try {
                    group.shutdownGracefully().sync();
                } catch (InterruptedException e) {
                }
                channel = null;
                try {
                    // The sleep runs even after doStop, so the loop exits up to 5 s later; an
                    // interrupt here is ignored.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            }

        }
    }

    @Override public final void doStop(int reason) {
        try {
            if (channel != null) {
                channel.close();
                channel = null;
            }
        } catch (Exception ex) {
            AppUtils.logThrowableWithTag(ex, getTag());
        }
        this.stopConnectThread();

        try {
            // unregisterReceiver throws if the receiver is not registered; that is logged, not
            // rethrown.
            if (receiverRegistration != null)
                connectService.unregisterReceiver(receiverRegistration.receiver);
        } catch (Exception ex) {
            AppUtils.logThrowableWithTag(ex, getTag());
        }
    }

    public final void startConnectThread() {
        // Stops the previous thread first, so at most one tracked connect thread exists.
        stopConnectThread();
        Thread thread = new Thread(new ConnectionLoop(6, this));
        connectThread = thread;
        thread.start();
    }

    public final void stopConnectThread() {
        try {
            if (connectThread != null) {
                // Only interrupts; the thread is not joined and may still be running after this
                // returns.
                if (!connectThread.isInterrupted()) {
                    connectThread.interrupt();
                }

                connectThread = null;
            }
        } catch (Exception ex) {
            AppUtils.logThrowableWithTag((Throwable) ex, getTag());
        }
    }

    public PostmanSession(ComponentGraph componentGraph) {
        super(componentGraph);
    }
}
