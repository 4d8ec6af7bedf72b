package camera;

import android.hardware.Camera;
import android.os.Handler;

import preview.PendingRequest;

/**
 * Stand-in for the barcode scanner's camera-session internals (journeyapps camera manager, whose
 * members are private), for the dead preview-stop role of app.handlers.GenericTask: the camera,
 * the pending preview request and the camera thread's handler.
 */
public final class CameraSession {
    public static final class Worker {
        public Camera camera;
    }

    public final Worker worker = new Worker();
    public final PendingRequest pendingRequest = new PendingRequest();
    public Handler handler;
}
