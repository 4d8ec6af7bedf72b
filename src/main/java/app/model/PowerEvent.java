package app.model;

/** Bus event: the auto power-off alarm should start. */
public final class PowerEvent {}
