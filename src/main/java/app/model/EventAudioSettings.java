package app.model;

/** Bus event: the audio settings of the session were asked for. */
public final class EventAudioSettings {}
