package app.events;

/**
 * Bus event without data: the connection's sessions have all stopped.
 */
public final class EventSessionStopped {
}
