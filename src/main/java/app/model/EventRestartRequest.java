package app.model;

/** Bus event: audio should be restarted. */
public final class EventRestartRequest {}
