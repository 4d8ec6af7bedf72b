package app.model;

/** Bus event: media audio should stop. */
public final class EventMediaStop {}
