package app.model;

/**
 * Third mutable int carrier.
 */
public final class StreamStartFailedEvent {
    /**
     * Defaults to 0; a third int carrier with the same shape.
     */
    public int value;
}
