package app.model;

/** Bus event: the session ended. */
public final class EventSessionEnd {}
