/*
 * Holds one local socket client's streams and the flag that decides whether it is still read from
 * and written to.
 */
package quarenia;

import android.net.LocalSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocketClient {
    public InputStream input;
    public LocalSocket socket;
    public OutputStream output;
    public AtomicBoolean running;
}
