package app.model;

/** Bus event: the connection timed out. */
public final class EventConnectionTimeout {}
