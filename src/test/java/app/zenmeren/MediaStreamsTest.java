package app.zenmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import app.model.EventAudioIdle;
import app.model.EventMainScreenStart;
import app.model.EventRestartRequest;
import app.model.IndexedNode;
import app.model.IntPairWithName;
import app.model.LongIntPair;
import app.pc.FlagHolder;
import app.pc.StateEntry;
import app.pc.StateSnapshot;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.MediaHost;

/** The media streams of a connection, from the controller's own events. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamsTest {
    private CarConnectionController controller;
    private MediaHost host;
    private final Car car = new Car();

    public static class Car {
        @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.ASYNC)
        public void onSetup(IndexedNode setup) {
            IntPairWithName started = new IntPairWithName();
            started.first = 40000 + setup.index;
            started.second = setup.index;
            started.name = setup.label;
            MainApplication.eventBus.post(started);
        }
    }

    @Before
    public void connect() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LorlaNorService service = Robolectric.buildService(LorlaNorService.class).create().get();
        controller = new CarConnectionController(1, service);
        var state = controller.sessionState;
        state.transport = new FlagHolder();
        state.transport.audioFocus = new AtomicBoolean();
        StateSnapshot link = new StateSnapshot();
        link.mainAudioRequested = new StateEntry(0, 0);
        link.mainAudioReleased = new StateEntry(1, 0);
        link.auxAudioRequested = new StateEntry(2, 0);
        link.sessionHolder = new StateEntry(1, 1);
        link.auxAudioActive = new StateEntry(2, 1);
        state.link = link;
        state.ipAddress = "127.0.0.1";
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
        host.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void screenVideoReachesTheCarAtTheUnpaidCap() throws Exception {
        MainApplication.eventBus.post(new EventRestartRequest());
        MainApplication.eventBus.post(new EventMainScreenStart());
        waitFor(() -> controller.audioSender != null && controller.audioSender.sentCount > 20);
        long handle = controller.audioSender.nativeHandle;
        ShadowSR.Sender sent = ShadowSR.senders.get(handle);
        assertEquals(40110, sent.port);
        assertTrue(sent.frames > 20);
        assertEquals(30, controller.videoEncoder.fps);
        assertEquals(30f, host.configuredFps, 0f);
        // the config asks for 60; an unpaid box sends at most 30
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
}
