/*
 * An immutable value for one progress update: progress counts bytes so far against total, and path
 * names the file being written.
 */
package download;

/** One step of a file download: bytes so far of the total, and where the file is written. */
public final class DownloadProgress {
    public final long total;
    public final long progress;
    /** Set on the last event, once the whole body is written. */
    public final boolean success;
    public final String path;

    public DownloadProgress(long total, long progress, boolean success, String path) {
        this.total = total;
        this.progress = progress;
        this.success = success;
        this.path = path;
    }
}
