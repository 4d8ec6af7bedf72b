package app.model;

/** Bus event: the display should be refreshed. */
public final class EventDisplayRefresh {}
