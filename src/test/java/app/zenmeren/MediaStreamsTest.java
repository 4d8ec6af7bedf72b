package app.zenmeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import app.model.EventAudioIdle;
import app.model.EventGpsStart;
import app.model.EventMainScreenStart;
import app.model.EventRestartRequest;
import app.model.EventTouchToggle;
import app.model.IndexedNode;
import app.model.IntPairWithName;
import app.model.LongIntPair;
import app.pc.FlagHolder;
import app.pc.StateEntry;
import app.pc.StateSnapshot;
import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import headunit.CarAudio;
import headunit.CarGps;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.MediaHost;

/** The media streams of a connection, from the controller's own events. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamsTest {
    @Rule
    public TemporaryFolder deviceRoot = new TemporaryFolder();

    private CarConnectionController controller;
    private MediaHost host;
    private final Car car = new Car();

    /** The head unit's answer to a stream SETUP: a data port per stream; a microphone on input. */
    public static class Car {
        volatile CarAudio microphone;

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onSetup(IndexedNode setup) throws Exception {
            NSDictionary stream = (NSDictionary) ((NSArray) setup.node.get("streams")).objectAtIndex(0);
            if (stream.containsKey("input")) {
                int dataPort = ((NSNumber) stream.get("dataPort")).intValue();
                microphone = new CarAudio(InetAddress.getLoopbackAddress(), dataPort, 16000);
            }
            IntPairWithName started = new IntPairWithName();
            started.first = 40000 + setup.index;
            started.second = setup.index;
            started.name = setup.label;
            MainApplication.eventBus.post(started);
        }
    }

    @Before
    public void connect() {
        System.setProperty("lanberex.device.root", deviceRoot.getRoot().getPath());
        LorlaNorService service = Robolectric.buildService(LorlaNorService.class).create().get();
        controller = new CarConnectionController(1, service);
        var state = controller.sessionState;
        state.transport = new FlagHolder();
        state.transport.audioFocus = new java.util.concurrent.atomic.AtomicBoolean();
        StateSnapshot link = new StateSnapshot();
        link.mainAudioRequested = new StateEntry(0, 0);
        link.mainAudioReleased = new StateEntry(1, 0);
        link.auxAudioRequested = new StateEntry(2, 0);
        link.sessionHolder = new StateEntry(1, 1);
        link.auxAudioActive = new StateEntry(2, 1);
        state.link = link;
        state.ipAddress = "127.0.0.1";
        state.host = "127.0.0.1";
        state.userId = "127.0.0.1%usb0";
        state.retryCount = 1280;
        state.timeoutMs = 720;
        state.frameSize = 60;
        state.setAudioRate(44100);
        state.started.set(true);
        host = MediaHost.install(() -> {
            var encoder = controller.videoEncoder;
            return encoder == null ? null : encoder.codec;
        });
        MainApplication.eventBus.register(car);
    }

    @After
    public void disconnect() throws Exception {
        MainApplication.eventBus.unregister(car);
        MainApplication.eventBus.post(new LongIntPair(800001, controller.connectionId));
        waitFor(() -> controller.retryCount.get() == 0);
        if (car.microphone != null) {
            car.microphone.close();
        }
        host.close();
        System.clearProperty("lanberex.device.root");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void screenVideoReachesTheCarAtTheUnpaidCap() throws Exception {
        MainApplication.eventBus.post(new EventRestartRequest());
        MainApplication.eventBus.post(new EventMainScreenStart());
        waitFor(() -> controller.audioSender != null && controller.audioSender.sentCount > 20);
        ShadowSR.Sender sent = ShadowSR.senders.get(controller.audioSender.nativeHandle);
        assertEquals(40110, sent.port);
        assertTrue(sent.frames > 20);
        // the config asks for 60 fps; an unpaid box encodes and sends at most 30
        assertEquals(60, MainApplication.getConfig(RuntimeEnvironment.getApplication()).getFps());
        assertEquals(30, controller.videoEncoder.fps);
        assertEquals(30f, host.configuredFps, 0f);
        assertTrue("fps " + sent.frameRate(), sent.frameRate() < 40);
    }

    @Test
    public void mainAudioReachesTheCar() throws Exception {
        MainApplication.eventBus.post(new EventAudioIdle());
        waitFor(() -> controller.audioSendSession != null && controller.audioSendSession.handle != 0
                && ShadowSR.senders.get(controller.audioSendSession.handle).bytes > 4 * 8820);
        ShadowSR.Sender sent = ShadowSR.senders.get(controller.audioSendSession.handle);
        assertEquals(40100, sent.port);
        assertTrue(sent.bytes > 4 * 8820);
        assertTrue(controller.sessionState.transport.mediaOn);
    }

    @Test
    public void specialAudioFromTheCarIsRelayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("pc.intent.action.pc.PC_SPECIAL_AUDIO_START")
                .putExtra("audioType", "telephony").putExtra("sampleRate", 16000).putExtra("sessionId", 7L));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> controller.sessionState.counter.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent connected = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("pc.intent.action.pc.PC_SPECIAL_AUDIO_CONNECTED")) {
                connected = sent;
            }
        }
        assertEquals(7L, connected.getLongExtra("sessionId", 0));
        LocalSocket client = new LocalSocket();
        client.setSoTimeout(5000);
        client.connect(new LocalSocketAddress(connected.getStringExtra("socketName")));
        try {
            // 20 ms of the car's 16 kHz microphone, as the car sent it to the port the SETUP named
            byte[] voice = new byte[640];
            new DataInputStream(client.getInputStream()).readFully(voice);
            assertTrue(car.microphone.packets > 0);
            assertTrue(voice[2] != 0 || voice[3] != 0);
        } finally {
            client.close();
        }
    }

    @Test
    public void carGpsReachesTheLocationDevice() throws Exception {
        Config config = MainApplication.getConfig(RuntimeEnvironment.getApplication());
        config.setUseCarGps(true);
        config.setAmapForward(true);
        MainApplication.lineageBuildVersion = 1.0f;
        controller.sessionState.connected = true;
        File device = new File(deviceRoot.getRoot(), "dev/ttyGPS");
        device.getParentFile().mkdirs();
        try (CarGps gps = new CarGps(InetAddress.getLoopbackAddress(), 100)) {
            MainApplication.eventBus.post(new EventGpsStart());
            MainApplication.eventBus.post(new EventTouchToggle());
            waitFor(() -> device.length() > 200);
            String written = new String(Files.readAllBytes(device.toPath()), StandardCharsets.US_ASCII);
            assertTrue(written, written.startsWith("$GP"));
            assertTrue(written, written.contains("$GPGGA,") && written.contains("\r\n"));
            assertTrue(gps.received.get(0).startsWith("AMAP_"));
        }
    }
}
