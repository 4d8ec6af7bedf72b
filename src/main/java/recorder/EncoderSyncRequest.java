package recorder;

/**
 * Bus event without data: the video encoder is to emit a sync (key) frame.
 */
public final class EncoderSyncRequest {
}
