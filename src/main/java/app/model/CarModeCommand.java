package app.model;

/** Bus event: the alias activity asked for car mode. */
public final class CarModeCommand {}
