package headunit;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the car's head unit, at the far end of {@link HeadUnitLink}, written from what the
 * app's connection code sends and parses:
 * <ul>
 * <li>an mDNS advert (JmDNS) of its control service, with a non-empty "features" TXT, under the
 * service type the box browses for (read from the box's first query);</li>
 * <li>the control service: RTSP/1.0 over TCP with binary-plist bodies. Every request is answered in
 * order with 200 and the CSeq it came with: the session SETUP with {eventPort, rateIndex}, a stream
 * SETUP with {streams:[{type, dataPort}]}, GET /info with the display, modes and night mode (or,
 * with {@link #infoWithDisplay} false, without a display), anything else without a body;</li>
 * <li>the event channel: a TCP server on eventPort; {@link #command} sends one request
 * "POST /command" with a plist {type, params}, framed with a 2-byte big-endian length, and returns
 * the box's reply;</li>
 * <li>a listener on TCP port 12580 for the map messages the box forwards.</li>
 * </ul>
 * What it received is kept in {@link #received} (control requests), {@link #forwarded} (port 12580).
 */
public final class HeadUnitStandIn {
    /** The mDNS name (one per process: runs side by side see each other's adverts) and the display's uuid. */
    public static final String NAME = "headunit-" + ProcessHandle.current().pid();

    /** The display's highest frame rate in /info. */
    public volatile int maxFps = 30;
    /** Set false before start to answer /info without a display (the box must stop). */
    public volatile boolean infoWithDisplay = true;

    /** The control requests in arrival order: "METHOD uri", and the command type or stream types. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The answers to them, in the same order: "200" and the plist body, if any. */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    /** The microphone streams sent to the box's input-stream data ports (CarAudio). */
    public final List<CarAudio> microphones = Collections.synchronizedList(new ArrayList<>());
    /** The messages that arrived on port 12580. */
    public final List<String> forwarded = Collections.synchronizedList(new ArrayList<>());
    /** The service type the advert went out under, once it did. */
    public volatile String serviceType;

    public Inet6Address address;
    public int controlPort;
    public int eventPort;

    private NioEventLoopGroup group;
    private final List<Channel> servers = new ArrayList<>();
    private volatile Channel eventChannel;
    private final LinkedBlockingQueue<FullHttpResponse> replies = new LinkedBlockingQueue<>();
    private volatile JmDNS jmdns;
    private volatile boolean stopped;
    private MulticastSocket mdnsSocket;
    private ServerSocket forwardServer;
    private final List<Thread> threads = new ArrayList<>();
    private int cseq = 1;

    /** Brings up the link and starts serving; the advert goes out once the box browses. */
    public HeadUnitStandIn start() throws Exception {
        address = HeadUnitLink.up();
        group = new NioEventLoopGroup(2);
        controlPort = serve(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new RtspDecoder(), new RtspEncoder(), new HttpObjectAggregator(1 << 20),
                        new ControlHandler());
            }
        });
        eventPort = serve(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Only the latest event connection is kept; command and stop use that one.
                eventChannel = ch;
                // Frames carry a 2-byte length, so one request or reply on the event channel is at
                // most 65535 bytes.
                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(0xFFFF, 0, 2, 0, 2), new LengthFieldPrepender(2),
                        new RtspEncoder(), new RtspDecoder(), new HttpObjectAggregator(1 << 20), new ReplyHandler());
            }
        });
        forwardServer = new ServerSocket();
        forwardServer.setReuseAddress(true);
        forwardServer.bind(new InetSocketAddress(address, 12580));
        thread("headunit-12580", this::acceptForwards);
        mdnsSocket = new MulticastSocket(5353);
        mdnsSocket.joinGroup(new InetSocketAddress(InetAddress.getByName("ff02::fb"), 5353),
                NetworkInterface.getByName(HeadUnitLink.CAR));
        thread("headunit-mdns", this::advertiseOnQuery);
        return this;
    }

    /** Stops every server and thread it started. */
    public void stop() throws Exception {
        stopped = true;
        // The microphones go first, and the sockets are closed before the joins below, as closing
        // them is what ends the threads blocked in receive and accept.
        for (CarAudio microphone : microphones) {
            microphone.close();
        }
        mdnsSocket.close();
        forwardServer.close();
        JmDNS client = jmdns;
        if (client != null) {
            client.unregisterAllServices();
            client.close();
        }
        for (Channel server : servers) {
            server.close().sync();
        }
        Channel events = eventChannel;
        if (events != null) {
            events.close().sync();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
        for (Thread thread : threads) {
            thread.join(5000L);
        }
        // Read again: the mDNS thread may have made its JmDNS after the first check.
        client = jmdns;
        if (client != null) {
            client.close();
        }
        HeadUnitLink.down();
    }

    /** Waits until the box has connected to the event channel. */
    public boolean awaitEventChannel(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (eventChannel == null || !eventChannel.isActive()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20L);
        }
        return true;
    }

    /** Waits until a control request starting with prefix ("POST /feedback") has arrived. */
    public boolean awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (received) {
                for (String request : received) {
                    if (request.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20L);
        }
    }

    /** Sends one command on the event channel and returns the box's reply (null without one in 5 s). */
    public FullHttpResponse command(String type, NSDictionary params) throws Exception {
        NSDictionary root = new NSDictionary();
        root.put("type", type);
        if (params != null) {
            root.put("params", params);
        }
        byte[] body = BinaryPropertyListWriter.writeToArray(root);
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/command",
                Unpooled.wrappedBuffer(body));
        request.headers().add("CSeq", cseq++);
        request.headers().add("Content-Type", "application/x-apple-binary-plist");
        request.headers().add("Content-Length", body.length);
        // Any earlier reply is dropped and the first response to arrive is returned, whatever its
        // CSeq; one slower than 5 s gives null.
        replies.clear();
        eventChannel.writeAndFlush(request).sync();
        return replies.poll(5, TimeUnit.SECONDS);
    }

    /** The plist body of a reply, or null. */
    public static NSObject body(FullHttpResponse response) throws Exception {
        byte[] bytes = ByteBufUtil.getBytes(response.content());
        return bytes.length == 0 ? null : PropertyListParser.parse(bytes);
    }

    private int serve(ChannelInitializer<SocketChannel> initializer) throws InterruptedException {
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(initializer)
                .bind(new InetSocketAddress(address, 0)).sync().channel();
        servers.add(server);
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    /** Reads mDNS queries on the link until the box asks for a service type, then advertises under it. */
    private void advertiseOnQuery() {
        byte[] buffer = new byte[9000];
        try {
            // Unlike a usual mDNS responder that announces at start, this stays silent until the
            // box's first query and then advertises under whatever ._tcp.local. type it named, so
            // any browsed type is answered.
            while (serviceType == null) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mdnsSocket.receive(packet);
                String type = browsedType(buffer, packet.getLength());
                if (type != null) {
                    serviceType = type;
                }
            }
            JmDNS client = JmDNS.create(address, NAME);
            jmdns = client;
            if (stopped) {
                client.close();
                return;
            }
            Map<String, String> txt = new HashMap<>();
            // Without bit 37 (bit 5 of the high word): a head unit with it calls the box's command
            // server itself, so the box would wait for that call instead of connecting after its
            // 4 s wait.
            txt.put("features", "0x1,0x0");
            client.registerService(ServiceInfo.create(serviceType, NAME, controlPort, 0, 0, txt));
        } catch (IOException e) {
            // closed by stop
        }
    }

    /** The first PTR question of a query for a "._tcp.local." type, or null. */
    static String browsedType(byte[] data, int length) {
        // Responses (QR bit set) and packets shorter than the 12-byte header are skipped, so only
        // the box's queries can set the type.
        if (length < 12 || (data[2] & 0x80) != 0) {
            return null;
        }
        int questions = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int[] pos = {12};
        for (int q = 0; q < questions && pos[0] < length; q++) {
            String name = readName(data, length, pos);
            if (name == null || pos[0] + 4 > length) {
                return null;
            }
            int qtype = ((data[pos[0]] & 0xFF) << 8) | (data[pos[0] + 1] & 0xFF);
            pos[0] += 4;
            if (qtype == 12 && name.endsWith("._tcp.local.")) {
                return name;
            }
        }
        return null;
    }

    private static String readName(byte[] data, int length, int[] pos) {
        StringBuilder name = new StringBuilder();
        int p = pos[0];
        int end = -1;
        for (int hops = 0; hops < 20 && p < length; hops++) {
            int len = data[p] & 0xFF;
            if (len == 0) {
                pos[0] = end < 0 ? p + 1 : end;
                return name.toString();
            }
            if ((len & 0xC0) == 0xC0) {
                if (end < 0) {
                    end = p + 2;
                }
                p = ((len & 0x3F) << 8) | (data[p + 1] & 0xFF);
                continue;
            }
            name.append(new String(data, p + 1, len, StandardCharsets.UTF_8)).append('.');
            p += 1 + len;
        }
        return null;
    }

    private void acceptForwards() {
        try {
            while (true) {
                Socket socket = forwardServer.accept();
                // Each connection on 12580 is both read for ===> messages and sent GPS fixes back
                // on the same socket.
                thread("headunit-12580-read", () -> readForwards(socket));
                thread("headunit-12580-gps", () -> CarGps.send(socket));
            }
        } catch (IOException e) {
            // closed by stop
        }
    }

    private void readForwards(Socket socket) {
        StringBuilder text = new StringBuilder();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while (!forwardServer.isClosed() && (n = in.read(buffer)) > 0) {
                text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                int cut;
                while ((cut = text.indexOf("===>")) >= 0) {
                    forwarded.add(text.substring(0, cut));
                    text.delete(0, cut + 4);
                }
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    /** The /info body: one display, the audio formats, the modes and night mode. */
    private NSDictionary info() {
        NSDictionary root = new NSDictionary();
        NSArray displays = new NSArray(1);
        NSDictionary display = new NSDictionary();
        display.put("uuid", NAME + "-display");
        // Fixed geometry of 800 by 480 pixels on 154 by 86 mm, whatever the box asked; besides
        // maxFPS, night mode stays off and appStates empty.
        display.put("widthPixels", 800);
        display.put("heightPixels", 480);
        display.put("widthPhysical", 154);
        display.put("heightPhysical", 86);
        display.put("maxFPS", maxFps);
        displays.setValue(0, display);
        if (infoWithDisplay) {
            root.put("displays", displays);
        }
        NSArray formats = new NSArray(1);
        NSDictionary format = new NSDictionary();
        format.put("type", 100);
        format.put("audioType", "media");
        format.put("audioInputFormats", 0);
        format.put("audioOutputFormats", 0x800000);
        formats.setValue(0, format);
        root.put("audioFormats", formats);
        NSDictionary modes = new NSDictionary();
        NSArray appStates = new NSArray(0);
        modes.put("appStates", appStates);
        NSArray resources = new NSArray(2);
        for (int i = 0; i < 2; i++) {
            NSDictionary resource = new NSDictionary();
            resource.put("resourceID", i + 1);
            resource.put("transferType", 1);
            resource.put("takeConstraint", 100);
            resource.put("borrowConstraint", 100);
            resource.put("unborrowConstraint", 100);
            resource.put("transferPriority", 100);
            resources.setValue(i, resource);
        }
        modes.put("resources", resources);
        root.put("modes", modes);
        root.put("nightMode", false);
        return root;
    }

    /** Answers each control request in order with 200, the request's CSeq and the body it asks for. */
    private final class ControlHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String line = request.method().name() + " " + request.uri();
            byte[] bytes = ByteBufUtil.getBytes(request.content());
            NSDictionary plist = null;
            String type = request.headers().get("Content-Type");
            if (bytes.length > 0 && type != null && type.endsWith("plist")) {
                plist = (NSDictionary) PropertyListParser.parse(bytes);
            }
            NSDictionary reply = null;
            if (request.method().name().equals("GET") && request.uri().equals("/info")) {
                reply = info();
            } else if (request.method().name().equals("SETUP") && plist != null && plist.containsKey("streams")) {
                NSObject[] streams = ((NSArray) plist.get("streams")).getArray();
                NSArray answer = new NSArray(streams.length);
                StringBuilder types = new StringBuilder();
                for (int i = 0; i < streams.length; i++) {
                    NSDictionary stream = new NSDictionary();
                    NSObject streamType = ((NSDictionary) streams[i]).get("type");
                    stream.put("type", streamType);
                    // The port comes from a TCP socket that is closed again at once, so nothing
                    // listens on it and no stream data the box sends is taken.
                    try (ServerSocket free = new ServerSocket(0)) {
                        stream.put("dataPort", free.getLocalPort());
                    }
                    NSDictionary asked = (NSDictionary) streams[i];
                    // Only a stream whose entry has an input key (any value) and a dataPort gets a
                    // microphone; it sends 640-byte packets at 16 kHz to this machine's loopback
                    // address on that port, not across the link.
                    if (asked.containsKey("input") && asked.containsKey("dataPort")) {
                        microphones.add(new CarAudio(InetAddress.getLoopbackAddress(),
                                ((com.dd.plist.NSNumber) asked.get("dataPort")).intValue(), 16000));
                    }
                    answer.setValue(i, stream);
                    types.append(" type=").append(streamType);
                }
                reply = new NSDictionary();
                reply.put("streams", answer);
                line += " streams" + types;
            } else if (request.method().name().equals("SETUP")) {
                reply = new NSDictionary();
                reply.put("eventPort", eventPort);
                reply.put("rateIndex", 0);
            } else if (plist != null && plist.containsKey("type")) {
                line += " " + plist.get("type").toJavaObject();
            } else if (plist != null && plist.containsKey("streams")) {
                line += " streams";
            }
            // answered is filled before received, so a test that sees request N in received also
            // finds answer N.
            answered.add("200" + (reply == null ? "" : " " + text(reply.toJavaObject())));
            received.add(line);
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, HttpResponseStatus.OK);
            String cseq = request.headers().get("CSeq");
            if (cseq != null) {
                response.headers().set("CSeq", cseq);
            }
            if (reply != null) {
                byte[] body = BinaryPropertyListWriter.writeToArray(reply);
                response.content().writeBytes(body);
                response.headers().set("Content-Type", "application/x-apple-binary-plist");
            }
            response.headers().set("Content-Length", response.content().readableBytes());
            ctx.writeAndFlush(response);
        }
    }

    /** Keeps the box's replies on the event channel for {@link #command}. */
    private final class ReplyHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
            replies.offer(response.retainedDuplicate());
        }
    }

    /** A plist's Java form (toJavaObject) as text, arrays and dictionaries included. */
    public static String text(Object value) {
        if (value instanceof Object[]) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                out.append(out.length() > 1 ? ", " : "").append(text(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(text(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        return String.valueOf(value);
    }
}
