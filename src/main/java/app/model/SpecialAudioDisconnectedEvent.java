/*
 * Carries one long fixed at construction; only its type separates it from the start-failed carrier
 * of the same shape.
 */
package app.model;

/**
 * Immutable wrapper around a long.
 */
public final class SpecialAudioDisconnectedEvent {
    /**
     * Final, so the value is fixed once the constructor returns.
     */
    public final long value;

    public SpecialAudioDisconnectedEvent(long value) {
        this.value = value;
    }
}
