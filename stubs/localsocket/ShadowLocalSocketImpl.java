/*
 * A server impl's accept parks the accepted TCP socket in a static weak map, keyed by the
 * LocalSocketImpl passed to it, and that impl claims it the first time socket() is called. A
 * connecting impl instead looks the bound name up in names and dials that server's loopback port.
 */
package localsocket;

// Stand-in for Android's local sockets (the abstract-namespace sockets behind LocalServerSocket and
// LocalSocket), which Robolectric lacks: a Robolectric shadow of android.net.LocalSocketImpl,
// registered in src/test/resources/robolectric.properties. A bound name is a loopback TCP server
// of this process, found by name when a LocalSocket connects; reads and writes go through it.

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /** The bound names of this process. */
    private static final Map<String, ServerSocket> names = new ConcurrentHashMap<>();

    /** Accepted connections, by the LocalSocketImpl that accept filled. */
    private static final Map<Object, Socket> accepted = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Object realImpl;
    private String boundName;
    private ServerSocket server;
    private Socket socket;
    private int timeout;

    /**
     * The type is ignored and nothing is opened here, unlike Android, whose create makes the
     * native socket.
     */
    @Implementation
    protected void create(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocket bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        if (names.putIfAbsent(address.getName(), bound) != null) {
            bound.close();
            throw new IOException("Address already in use: " + address.getName());
        }
        boundName = address.getName();
        server = bound;
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object impl) throws IOException {
        if (server == null) {
            throw new IOException("socket not bound");
        }
        accepted.put(impl, server.accept());
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeoutMillis) throws IOException {
        ServerSocket target = names.get(address.getName());
        if (target == null) {
            throw new IOException("Connection refused: " + address.getName());
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), target.getLocalPort()));
        socket.setSoTimeout(timeout);
    }

    /** The connection: made by connect, or handed over by the server's accept. */
    private Socket socket() {
        if (socket == null) {
            socket = accepted.remove(realImpl);
        }
        return socket;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (socket() == null) {
            throw new IOException("socket not connected");
        }
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (socket() == null) {
            throw new IOException("socket not connected");
        }
        return socket.getOutputStream();
    }

    @Implementation
    protected int available() throws IOException {
        return socket() == null ? 0 : socket.getInputStream().available();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (socket != null) {
            socket.shutdownInput();
        }
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (socket != null) {
            socket.shutdownOutput();
        }
    }

    @Implementation
    protected Object getOption(int option) throws IOException {
        return option == SocketOptions.SO_TIMEOUT ? timeout : 0;
    }

    /** The read timeout is kept; buffer sizes are the host's own. */
    @Implementation
    protected void setOption(int option, Object value) throws IOException {
        if (option == SocketOptions.SO_TIMEOUT) {
            timeout = (Integer) value;
            if (socket() != null) {
                socket.setSoTimeout(timeout);
            }
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            names.remove(boundName, server);
            server.close();
            server = null;
        }
        if (socket() != null) {
            socket.close();
        }
    }
}
