package app.model;

/** Bus event: the video encoder was asked for a sync frame. */
public final class EventEncoderSync {}
