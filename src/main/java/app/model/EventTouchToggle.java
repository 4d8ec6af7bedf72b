package app.model;

/** Bus event: the touch session should be toggled. */
public final class EventTouchToggle {}
