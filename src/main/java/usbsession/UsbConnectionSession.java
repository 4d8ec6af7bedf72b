package usbsession;

import app.di.ComponentGraph;
import app.zenmeren.BaseSession;
import java.util.concurrent.atomic.AtomicBoolean;
import quarenia.AudioSender;

/**
 * The USB link to the car (the controller's pcRouter): whether the USB accessory was found and
 * whether it is attached. The video retry waits on these while the accessory is missing.
 */
public final class UsbConnectionSession extends BaseSession {
    public final AtomicBoolean accessoryFound = new AtomicBoolean(false);
    public boolean accessoryAttached;

    public UsbConnectionSession(ComponentGraph graph) {
        super(graph);
    }

    /** Whether the USB accessory was found. */
    public boolean isConnected() {
        return accessoryFound.get();
    }

    @Override
    public String getTag() {
        return "UsbConnectionSession";
    }

    @Override
    public void doStart(AudioSender param) {
        accessoryAttached = true;
    }

    @Override
    public void doStop(int code) {
        accessoryAttached = false;
        accessoryFound.set(false);
    }
}
