package app.model;

/** Bus event: the Postman session should stop. */
public final class EventPostmanStop {}
