/*
 * Carries one long fixed at construction; code that matches on this type never matches the
 * disconnected carrier, although both have the same shape.
 */
package app.model;

/** Second immutable wrapper around a long. */
public final class SpecialAudioStartFailedEvent {
    /**
     * Same shape as SpecialAudioDisconnectedEvent, but the two types are not interchangeable.
     */
    public final long value;

    public SpecialAudioStartFailedEvent(long value) {
        this.value = value;
    }
}
