/*
 * Serves two start steps, picked by the constructor that ran: a non-null server means the NSD
 * branch, and otherwise the RTSP connect branch runs. The NSD branch hands the emitter to an
 * NsdRegistrationListener and returns, so the Single completes later from that listener's
 * callback. The connect branch blocks the subscribing thread until the TCP connect succeeds, fails
 * or times out. On success the event loop's life is tied to the channel.
 */
package app.http;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import app.bonjour.CommandHandler;
import app.bonjour.CommandServer;
import app.bonjour.NsdRegistrationListener;
import app.lorlanor.step.ConnectionManager;
import app.lorlanor.step.PipelineInitializer;
import host.ChannelHost;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

/**
 * Two start steps. With a ConnectionManager: connects the RTSP control channel to
 * "host%iface":port and emits the port once connected (the channel stays open until the manager
 * closes it). With a CommandServer: advertises the box's command server port over NSD and emits
 * TRUE once registered.
 */
public final class HttpControlStep extends ChannelHost implements SingleOnSubscribe<Object> {
    /** NSD service type and name of the command server. */
    public static String serviceType = "_carplay-ctrl._tcp";
    /**
     * Both names are static and mutable, so a change applies to every later registration.
     */
    public static String serviceName = "examplecar";

    public final int port;
    public final String scopedHost;
    public final CommandServer server;
    public final Context context;

    public HttpControlStep(int port, ConnectionManager connectionManager, String scopedHost) {
        this.port = port;
        // session is the ChannelHost field; the connect branch casts it back to ConnectionManager.
        this.session = connectionManager;
        this.scopedHost = scopedHost;
        this.server = null;
        this.context = null;
    }

    public HttpControlStep(CommandServer server, Context context, int port) {
        this.port = port;
        this.server = server;
        this.context = context;
        this.scopedHost = null;
    }

    @Override
    public void subscribe(SingleEmitter<Object> emitter) throws Exception {
        if (server != null) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(serviceName);
            info.setServiceType(serviceType);
            info.setPort(port);
            NsdRegistrationListener listener = new NsdRegistrationListener(emitter);
            server.registrationListener = listener;
            NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
            // registered is set as soon as the request is made, before the listener learns whether
            // it succeeded.
            server.registered = true;
            return;
        }
        ConnectionManager manager = (ConnectionManager) session;
        // One thread serves this channel's I/O, and the group exists only for this connection.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000)
                .handler(new PipelineInitializer(this, new CommandHandler(manager)));
        try {
            // sync() waits up to the 15 s connect timeout and rethrows the failure cause; the
            // %iface suffix in scopedHost sends a link-local address out on that interface.
            bootstrap.connect(scopedHost, port).sync();
            // manager.channel must already be set when the connect returns; when that channel
            // closes, the event loop shuts down with it.
            manager.channel.closeFuture().addListener(f -> group.shutdownGracefully());
            emitter.onSuccess(port);
        } catch (Exception e) {
            // On failure the group is shut down here, since no channel will close to do it.
            group.shutdownGracefully();
            emitter.onError(e);
        }
    }
}
