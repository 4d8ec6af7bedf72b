package app.model;

/** Bus event: the alias activity asked for phone mode. */
public final class PhoneModeCommand {}
