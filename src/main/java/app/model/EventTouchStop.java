package app.model;

/** Bus event: the touch session should stop. */
public final class EventTouchStop {}
