package app.model;

/** Bus event: the head unit reported its display size. */
public final class EventDisplaySize {}
