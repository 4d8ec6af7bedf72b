package app.model;

/** Bus event: a ROM update was announced. */
public final class RomUpdateEvent {}
