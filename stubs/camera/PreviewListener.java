package camera;

/** Stand-in for the barcode scanner's preview-stop listener (journeyapps internals). */
public interface PreviewListener {
    void shutdownPreview(PreviewFrame frame);
}
