package app.model;

/** Bus event: the PC side was attached. */
public final class PcAttachedEvent {}
