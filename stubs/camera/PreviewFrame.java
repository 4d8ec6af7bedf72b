package camera;

/**
 * Stand-in for the barcode scanner's preview-stopped callback (journeyapps internals), for the dead
 * preview-stop role of app.handlers.GenericTask: run on the camera thread once the preview stopped.
 */
public interface PreviewFrame extends Runnable {
}
