/*
 * Registers an instance on the app's event bus; building the instance installs MediaHost with a
 * supplier that returns the current controller's video encoder codec, or null while there is none.
 * When a stop event for the current connection arrives, the instance unregisters and prints the
 * video and audio counters ShadowSR recorded for the connection's handles. It then starts a thread
 * that closes the host once the connection is dropped.
 */
package start;

import android.app.Application;

import app.model.LongIntPair;
import app.zenmeren.CarConnectionController;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.ShadowSR;

import org.greenrobot.eventbus.Subscribe;

/**
 * The start's media part. Before the car is plugged in (StartConnection), it gives the host's media
 * parts that Robolectric lacks (MediaHost: the encoder, the display, the audio source, a moving
 * clock); while the connection is up the app streams to the head-unit stand-in, and when the
 * unplug's stop request comes it prints the screen-video frames and main-audio bytes that reached
 * the stand-in's handles and the frame rate used. Once the connection is dropped it removes them.
 */
public final class StartMedia {
    private final MediaHost host;

    private StartMedia() {
        host = MediaHost.install(() -> {
            CarConnectionController c = connection();
            // The supplier is evaluated on every display frame, so the host follows a connection
            // or encoder that comes and goes.
            return c == null || c.videoEncoder == null ? null : c.videoEncoder.codec;
        });
    }

    public static void run(Application app) {
        MainApplication.eventBus.register(new StartMedia());
    }

    private static CarConnectionController connection() {
        LorlaNorService service = LorlaNorService.instance;
        return service == null ? null : service.controller;
    }

    @Subscribe
    public void onStop(LongIntPair stop) {
        CarConnectionController connection = connection();
        // The stop event's time must equal the connection id. Any other id, or no connection, is
        // ignored and the listener stays registered.
        if (connection == null || stop.time != connection.connectionId) {
            return;
        }
        // Unregistering first means only one stop is reported.
        MainApplication.eventBus.unregister(this);
        if (connection.videoSender != null) {
            ShadowSR.Sender video = ShadowSR.senders.get(connection.videoSender.nativeHandle);
            System.out.printf("media: screen video to the head unit's port %d: %d frames, %d bytes, %.1f fps;"
                    + " encoder at %d fps (config %d, unpaid cap 30, head unit %d)%n", video.port, video.frames,
                    video.bytes, video.frameRate(), connection.videoEncoder.fps,
                    MainApplication.getConfig(connection.service).getFps(), connection.sessionState.maxFps);
        } else {
            System.out.println("media: no screen video");
        }
        // A zero handle is treated like a missing audio session.
        if (connection.audioSendSession != null && connection.audioSendSession.handle != 0) {
            ShadowSR.Sender audio = ShadowSR.senders.get(connection.audioSendSession.handle);
            System.out.println("media: main audio to the head unit's port " + audio.port + ": " + audio.bytes
                    + " bytes at " + connection.sessionState.audioRate + " Hz");
        } else {
            System.out.println("media: no main audio");
        }
        Thread closer = new Thread(() -> {
            try {
                // Waits up to 300 × 50 ms = 15 s for the service to drop or replace this
                // controller, then closes the host either way.
                for (int i = 0; i < 300 && connection() == connection; i++) {
                    Thread.sleep(50L);
                }
                host.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "start-media-close");
        closer.start();
    }
}
