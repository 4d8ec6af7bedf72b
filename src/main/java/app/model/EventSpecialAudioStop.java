package app.model;

/** Bus event: the special audio stream should stop. */
public final class EventSpecialAudioStop {}
