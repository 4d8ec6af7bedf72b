package app.model;

/** Bus event: the video stream should stop. */
public final class EventVideoStop {}
