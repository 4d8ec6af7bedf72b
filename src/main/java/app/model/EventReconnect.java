package app.model;

/** Bus event: the connection should be made again. */
public final class EventReconnect {}
