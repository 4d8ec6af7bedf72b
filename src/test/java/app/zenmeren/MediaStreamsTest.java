/*
 * Plugs the box into a HeadUnitStandIn through USB_CHANGED before each test and checks that each
 * media path reaches the head unit. Screen video and main audio go through ShadowSR senders on the
 * ports the head unit answered. Special audio from the car is relayed to a local socket, and car
 * GPS is written as text to a device file. The device file tree lives in a temporary folder, and
 * unplug puts lineageBuildVersion and CarGps.periodMillis back after plugIn changed them.
 */
package app.zenmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.CarConnectionTest;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;

import quarenia.SocketClient;

import headunit.CarGps;
import headunit.HeadUnitLink;
import headunit.HeadUnitStandIn;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import start.MediaHost;

/** The media streams of a car connection: the box plugged into the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamsTest {
    @Rule
    public TemporaryFolder deviceRoot = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Configured in the instance initializer, before plugIn starts it.
     */
    private final HeadUnitStandIn headUnit = new HeadUnitStandIn();
    {
        // a head unit that takes 60 fps
        headUnit.maxFps = 60;
    }
    private ServiceController<LorlaNorService> serviceController;
    private LorlaNorService service;
    private CarConnectionController connection;
    private MediaHost host;
    private File gpsDevice;
    /**
     * Saved so that unplug can restore the value plugIn overrides.
     */
    private final Float lineage = MainApplication.lineageBuildVersion;

    @Before
    public void plugIn() throws Exception {
        System.setProperty("lanberex.link.usb0", HeadUnitLink.BOX);
        // Device paths point into the temporary folder, where the GPS output lands in gpsDevice.
        System.setProperty("lanberex.device.root", deviceRoot.getRoot().getPath());
        gpsDevice = new File(deviceRoot.getRoot(), "dev/ttyGPS");
        gpsDevice.getParentFile().mkdirs();
        // a box whose ROM takes the car's GPS, set to use it
        MainApplication.lineageBuildVersion = 1.0f;
        Config config = MainApplication.getConfig(app);
        config.setUseCarGps(true);
        config.setAmapForward(true);
        // A short GPS period so positions arrive within the test's wait; unplug sets it back to
        // 1000.
        CarGps.periodMillis = 50L;
        // The supplier is read later, so it follows whichever controller service holds at that
        // moment and gives null before video is set up.
        host = MediaHost.install(() -> {
            CarConnectionController c = service == null ? null : service.controller;
            return c == null || c.videoEncoder == null ? null : c.videoEncoder.codec;
        });
        headUnit.start();
        usbChanged(true);
        connection = service.controller;
        // the make of a head unit that has the GPS/map connection (as iAP2 identification gives it)
        connection.sessionState.deviceInfo.setManufacturer("Honda");
        connection.sessionState.deviceInfo.setModel("Civic");
        // Polled through waitFor with a zero wait; an interrupt counts as not ready.
        assertTrue("event channel", waitFor(() -> {
            try {
                return headUnit.awaitEventChannel(0L);
            } catch (InterruptedException e) {
                return false;
            }
        }));
    }

    @After
    public void unplug() throws Exception {
        // Unplugs only when a connection exists, then waits for the controller to clear before
        // destroying the service.
        if (service != null && service.controller != null) {
            usbChanged(false);
            waitFor(() -> service.controller == null);
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        headUnit.stop();
        host.close();
        System.clearProperty("lanberex.device.root");
        // Restores the values saved before plugIn changed them.
        MainApplication.lineageBuildVersion = lineage;
        CarGps.periodMillis = 1000L;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30 s limit for each wait, shared by setup, teardown and every test.
        return CarConnectionTest.waitFor(condition, 30000L);
    }

    private void usbChanged(boolean connected) {
        serviceController = CarConnectionTest.usbChanged(serviceController, connected);
        service = serviceController.get();
    }

    /**
     * received and answered are read as parallel lists: the answer taken is the one at the same
     * index as the first request naming the type.
     */
    private int dataPort(int type) {
        // the head unit's answer to the box's stream SETUP of that type
        for (int i = 0; i < headUnit.received.size(); i++) {
            if (headUnit.received.get(i).contains("streams type=" + type)) {
                String answer = headUnit.answered.get(i);
                // Keeps the digits after dataPort=, so an answer holding dataPort=5004 gives 5004;
                // -1 below means no such request was found.
                return Integer.parseInt(answer.replaceAll(".*dataPort=(\\d+).*", "$1"));
            }
        }
        return -1;
    }

    @Test
    public void screenVideoReachesTheCarAtTheUnpaidCap() throws Exception {
        // More than 30 sent frames shows the stream is running before its port and rate are
        // checked.
        assertTrue(waitFor(() -> connection.videoSender != null && connection.videoSender.sentCount > 30));
        // The native sender is looked up by the handle the video sender holds.
        ShadowSR.Sender sent = ShadowSR.senders.get(connection.videoSender.nativeHandle);
        assertEquals(dataPort(110), sent.port);
        assertTrue(sent.frames > 30);
        // the config asks for 60 fps and the head unit takes 60; unpaid, the box encodes at most 30
        assertEquals(30, connection.videoEncoder.fps);
        assertEquals(30f, host.configuredFps, 0f);
        // A measured rate below 40 allows for timing jitter around 30 while still ruling out 60.
        assertTrue("fps " + sent.frameRate(), sent.frameRate() < 40);
    }

    @Test
    public void mainAudioReachesTheCar() throws Exception {
        // A handle of 0 means there is no native sender yet, so it is checked before the lookup.
        assertTrue(waitFor(() -> connection.audioSendSession != null && connection.audioSendSession.handle != 0
                && ShadowSR.senders.get(connection.audioSendSession.handle).bytes > 20000));
        ShadowSR.Sender sent = ShadowSR.senders.get(connection.audioSendSession.handle);
        // Main audio goes to the port answered for type 100, and the transport's mediaOn flag is
        // set.
        assertEquals(dataPort(100), sent.port);
        assertTrue(connection.sessionState.transport.mediaOn);
    }

    @Test
    public void specialAudioFromTheCarIsRelayed() throws Exception {
        assertTrue(waitFor(() -> connection.sessionState.isReady() && connection.sessionState.transport.mediaOn));
        // A telephony start at 16 kHz with session id 7.
        app.sendBroadcast(new Intent("pc.intent.action.pc.PC_SPECIAL_AUDIO_START")
                .putExtra("audioType", "telephony").putExtra("sampleRate", 16000).putExtra("sessionId", 7L));
        Intent[] connected = new Intent[1];
        // Polls all broadcast intents sent so far and keeps the last CONNECTED one found.
        assertTrue(waitFor(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (sent.getAction().equals("pc.intent.action.pc.PC_SPECIAL_AUDIO_CONNECTED")) {
                    connected[0] = sent;
                }
            }
            return connected[0] != null;
        }));
        // The reply carries the session id given in the start broadcast.
        assertEquals(7L, connected[0].getLongExtra("sessionId", 0));
        // the car's microphone goes to the port the box named in its SETUP: the one it listens on
        assertTrue(new ArrayList<>(headUnit.received).stream().anyMatch(r -> r.startsWith("SETUP") && r.contains("type=100")));
        LocalSocket client = new LocalSocket();
        client.setSoTimeout(5000);
        // The socket name comes from the CONNECTED intent.
        client.connect(new LocalSocketAddress(connected[0].getStringExtra("socketName")));
        try {
            // 20 ms of the car's 16 kHz microphone
            byte[] voice = new byte[640];
            DataInputStream in = new DataInputStream(client.getInputStream());
            in.readFully(voice);
            // The data read is not all zeros at its start.
            assertTrue(voice[2] != 0 || voice[3] != 0);
            // a client that only listens past the box's 1000 ms read timeout still gets the microphone
            long until = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < until) {
                // read may return fewer bytes than asked; only the time spent matters here.
                in.read(voice);
            }
            in.readFully(voice);
        } finally {
            client.close();
        }
        // the client that hung up is no longer read from or written to
        List<SocketClient> clients = (List<SocketClient>) connection.specialAudioSession.socketSession.sessions;
        // Waits until that client's running flag drops after the hang-up.
        assertTrue(waitFor(() -> !clients.get(0).running.get()));
    }

    @Test
    public void carGpsReachesTheLocationDevice() throws Exception {
        // More than 200 bytes means several sentences are in the file.
        assertTrue(waitFor(() -> gpsDevice.length() > 200));
        String written = new String(Files.readAllBytes(gpsDevice.toPath()), StandardCharsets.US_ASCII);
        // NMEA text: sentences begin with $GP, a GGA fix is among them, checksums follow a star,
        // and the file ends on CRLF.
        assertTrue(written, written.startsWith("$GP") && written.contains("$GPGGA,") && written.contains("*"));
        assertTrue(written, written.endsWith("\r\n"));
    }
}
