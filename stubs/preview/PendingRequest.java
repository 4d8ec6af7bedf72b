package preview;

/** Stand-in for the barcode scanner's pending preview request (journeyapps internals). */
public final class PendingRequest {
    public boolean active;

    public synchronized void cancel() {
        active = false;
    }
}
