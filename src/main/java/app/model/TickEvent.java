package app.model;

/** Bus event: a tick of the auto power-off alarm. */
public final class TickEvent {}
