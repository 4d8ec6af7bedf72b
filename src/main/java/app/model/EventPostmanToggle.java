package app.model;

/** Bus event: the Postman session should be toggled. */
public final class EventPostmanToggle {}
