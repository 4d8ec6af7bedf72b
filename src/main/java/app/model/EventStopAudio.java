package app.model;

/** Bus event: audio should stop. */
public final class EventStopAudio {}
