package app.model;

/** Bus event: the screen turned off; the LEDs are shown. */
public final class LedShowEvent {}
