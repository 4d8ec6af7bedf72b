package app.model;

/** Bus event: a stream was torn down. */
public final class EventStreamState {
    /** The stream type: 100 audio, 110 video. */
    public int code;
}
