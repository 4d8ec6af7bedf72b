package app.model;

/** Bus event: the connection should be reset. */
public final class EventReset {}
