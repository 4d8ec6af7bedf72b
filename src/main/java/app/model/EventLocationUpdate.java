package app.model;

/** Bus event: a location update is available. */
public final class EventLocationUpdate {}
