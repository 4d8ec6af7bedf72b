package app.model;

/** Bus event: the session start-up has finished. */
public final class EventInitDone {}
