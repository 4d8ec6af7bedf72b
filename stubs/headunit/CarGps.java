package headunit;

// Stand-in for the head unit's GPS/navigation peer (the "Postman" TCP server on port 12580 that the
// box's PostmanSession connects to): it takes the box's AMAP_ frames and sends the car's position
// as "$GPSN_<NMEA sentence>===>" frames, one fix a second, from a start position moving east.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CarGps implements AutoCloseable {
    /** The port the box connects to (PostmanSession). */
    public static final int PORT = 12580;

    /** What the box sent (AMAP_ frames, without their "===>"). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final long periodMillis;
    private volatile boolean running = true;
    private final Thread acceptor;

    /** Serves on host:12580 (reuse-address), sending a fix every periodMillis. */
    public CarGps(InetAddress host, long periodMillis) throws IOException {
        this.periodMillis = periodMillis;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, PORT));
        acceptor = new Thread(this::accept, "headunit-gps");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (running) {
            try {
                Socket box = server.accept();
                Thread reader = new Thread(() -> read(box), "headunit-gps-in");
                reader.setDaemon(true);
                reader.start();
                Thread writer = new Thread(() -> send(box), "headunit-gps-out");
                writer.setDaemon(true);
                writer.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket box) {
        StringBuilder frame = new StringBuilder();
        try (InputStream in = box.getInputStream()) {
            for (int c; (c = in.read()) >= 0; ) {
                frame.append((char) c);
                if (frame.length() >= 4 && frame.lastIndexOf("===>") == frame.length() - 4) {
                    received.add(frame.substring(0, frame.length() - 4));
                    frame.setLength(0);
                }
            }
        } catch (IOException e) {
            // the box closed the connection
        }
    }

    private void send(Socket box) {
        try (OutputStream out = box.getOutputStream()) {
            for (int second = 0; running && !box.isClosed(); second++) {
                String time = String.format("%02d%02d%02d.00", 12, second / 60 % 60, second % 60);
                String east = String.format("%09.4f", 11330.0 + second * 0.01);
                String rmc = sentence("GPRMC," + time + ",A,2232.0000,N," + east + ",E,20.0,90.0,151226,,,A");
                String gga = sentence("GPGGA," + time + ",2232.0000,N," + east + ",E,1,08,0.9,15.0,M,0.0,M,,");
                out.write(("$GPSN_" + rmc + "===>$GPSN_" + gga + "===>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(periodMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the box closed the connection, or the stand-in stops
        }
    }

    /** "$" + body + "*" + the XOR checksum of the body, as an NMEA sentence. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X", body, sum);
    }

    @Override
    public void close() throws Exception {
        running = false;
        server.close();
        acceptor.join();
    }
}
