package app.model;

/** Bus event: the connect chain loaded the local config; the event session starts. */
public final class EventLocalConfigLoaded {}
