/*
 * Opens the USB accessory through a blocking RxJava task, keeps the opened UsbNdkTool, marks the
 * session as attached and starts it. It then runs a reader thread that rebuilds packets from raw
 * reads and puts them into incomingQueue. Outgoing packets go back through resendPacket on the
 * same handle, and doStop clears both flags and closes the tool.
 */
package usbsession;

import app.core2.DispatchHolder;
import app.di.ComponentGraph;
import app.iap.IapSession;
import app.iap.PacketBuilder;
import app.util.AppUtils;
import com.alvanor.tool.encrypter.SR;
import io.reactivex.rxjava3.core.Single;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The USB link to the car (the controller's usbLink, read by IapSession as manager.usbLink): iAP2
 * over the USB accessory connection. connect() opens the accessory as the connect chain's first
 * step does (find, open, write the iAP2 detect through SR.y4), then runs the iAP2 session on it:
 * packets go out through SR.y4 on the connection's handle, and what SR.u4 reads from it is cut
 * into link packets for the session's read loop. accessoryFound says whether the accessory was
 * opened, accessoryAttached whether the session runs on it; the video retry waits on these.
 */
public final class UsbConnectionSession extends IapSession {
    public final AtomicBoolean accessoryFound = new AtomicBoolean(false);
    public boolean accessoryAttached;
    public UsbNdkTool tool;

    public UsbConnectionSession(ComponentGraph graph) {
        super(graph);
    }

    /** Whether the USB accessory was found. */
    public boolean isConnected() {
        return accessoryFound.get();
    }

    /**
     * Opens the accessory link and starts iAP2 on it; the session then takes this connection's
     * Bonjour discovery to the USB interface once the car has authenticated the box
     * (sessionMode 1). False when no accessory could be opened.
     */
    public boolean connect() {
        // A one-slot array that the DispatchHolder task can fill with the opened tool; it is read
        // back after blockingGet.
        UsbNdkTool[] tools = {null};
        // blockingGet holds the caller until the task ends. Any result other than TRUE returns
        // false, and an error from the task is thrown out of blockingGet.
        if (!Boolean.TRUE.equals(Single.create(new DispatchHolder(17, tools, connectService)).blockingGet())) {
            return false;
        }
        // tool is set before start and before the reader thread, because readLoop and resendPacket
        // both use its handle.
        tool = tools[0];
        accessoryFound.set(true);
        accessoryAttached = true;
        state.sessionMode = 1;
        start(null);
        // Reads run on their own thread so that connect returns once the session is started.
        Thread reader = new Thread(this::readLoop, "IapUsbReadThread");
        reader.start();
        return true;
    }

    /** Cuts what the link delivers into packets: the 6-byte detect, or a link packet by its length field. */
    private void readLoop() {
        // pending keeps the bytes of a packet cut off at the end of one read until the next read
        // completes it.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        while (running.get()) {
            byte[] data = SR.u4(tool.handle);
            if (data == null || data.length == 0) {
                continue;
            }
            pending.write(data, 0, data.length);
            byte[] bytes = pending.toByteArray();
            int start = 0;
            while (bytes.length - start >= 6) {
                // Not a packet start: drop one byte and look again, so junk before a header is
                // skipped.
                if (bytes[start] != (byte) 0xFF) {
                    start++;
                    continue;
                }
                // A header whose second byte is 0x55 is a fixed 6-byte packet. Otherwise bytes 2
                // and 3 give the length big-endian, so FF 00 01 0A gives 266.
                int length = bytes[start + 1] == 0x55 ? 6 : (bytes[start + 2] & 0xFF) << 8 | (bytes[start + 3] & 0xFF);
                // A length under 6 cannot be a packet, so this FF is treated as junk and skipped.
                if (length < 6) {
                    start++;
                    continue;
                }
                // The packet is incomplete: stop cutting and leave it, from start on, in pending.
                if (bytes.length - start < length) {
                    break;
                }
                byte[] packet = new byte[length];
                System.arraycopy(bytes, start, packet, 0, length);
                // When offer refuses, the packet is dropped and only the warning remains.
                if (!incomingQueue.offer(packet)) {
                    AppUtils.logWarn(getTag(), "iap read queue full");
                }
                start += length;
            }
            // Keeps only the unconsumed tail, so with 10 bytes buffered and start at 6, the last 4
            // bytes carry over.
            pending.reset();
            pending.write(bytes, start, bytes.length - start);
        }
    }

    @Override
    public int resendPacket(PacketBuilder pb) {
        UsbNdkTool link = tool;
        if (link == null) {
            return -1;
        }
        // Writes to the connection's handle with a timeout argument of 500 and passes the return
        // value back unchanged.
        return SR.y4(link.handle, pb.data, pb.data.length, 500);
    }

    @Override
    public String getTag() {
        return "UsbConnectionSession";
    }

    @Override
    public void doStop(int code) {
        // The flags drop first so that isConnected reports false before the link is closed.
        accessoryAttached = false;
        accessoryFound.set(false);
        UsbNdkTool link = tool;
        if (link != null) {
            link.stop();
        }
    }
}
