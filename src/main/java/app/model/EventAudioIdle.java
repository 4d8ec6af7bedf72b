package app.model;

/** Bus event: no audio entity is active; media audio may start. */
public final class EventAudioIdle {}
