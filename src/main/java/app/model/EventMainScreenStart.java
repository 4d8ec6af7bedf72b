package app.model;

/** Bus event: the main screen (video stream) should start. */
public final class EventMainScreenStart {}
