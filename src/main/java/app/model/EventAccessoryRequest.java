package app.model;

/** Bus event: the head unit asked for a UI (requestUI). */
public final class EventAccessoryRequest {
    /** The requested url, e.g. one naming "nowplaying" or "music"; null when none was sent. */
    public String action;
}
