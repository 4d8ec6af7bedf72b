package app.model;

/** Bus event: the screen turned on; the LEDs are refreshed. */
public final class LedRefreshEvent {}
