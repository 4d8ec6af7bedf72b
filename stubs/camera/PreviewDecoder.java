package camera;

import android.os.Handler;

/**
 * Stand-in for the private state of the barcode scanner's decoder thread (journeyapps
 * DecoderThread), for the dead preview-failure role of app.handlers.GenericTask.
 */
public final class PreviewDecoder {
    public final Object lock = new Object();
    public boolean running;
    public Handler resultHandler;
}
