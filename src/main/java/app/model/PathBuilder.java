package app.model;

/** Bus event: the event-channel server was built; the control chain starts. */
public final class PathBuilder {}
