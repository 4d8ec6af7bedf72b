package headunit;

// The head unit's GPS on its map/GPS connection (port 12580, HeadUnitStandIn): the car's position
// goes to the box as "$GPSN_<NMEA sentence>===>" frames, an RMC and a GGA fix a period, from a start
// position moving east.

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CarGps {
    /** The period between two fixes. */
    public static volatile long periodMillis = 1000L;

    private CarGps() {
    }

    /** Sends fixes on the box's connection until it closes. */
    public static void send(Socket box) {
        try {
            OutputStream out = box.getOutputStream();
            for (int second = 0; !box.isClosed(); second++) {
                // The clock moves one second per fix whatever periodMillis is, and wraps back to
                // 12:00:00 after 3600 fixes; fix 75 gives 120115.00.
                String time = String.format("%02d%02d%02d.00", 12, second / 60 % 60, second % 60);
                String east = String.format("%09.4f", 11330.0 + second * 0.01);
                String rmc = sentence("GPRMC," + time + ",A,2232.0000,N," + east + ",E,20.0,90.0,151226,,,A");
                String gga = sentence("GPGGA," + time + ",2232.0000,N," + east + ",E,1,08,0.9,15.0,M,0.0,M,,");
                out.write(("$GPSN_" + rmc + "===>$GPSN_" + gga + "===>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(periodMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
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
}
