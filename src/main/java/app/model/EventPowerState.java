package app.model;

/** Bus event: the connect chain finished; the power state is handled. */
public final class EventPowerState {}
