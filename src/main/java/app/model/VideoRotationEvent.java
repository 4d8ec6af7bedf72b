/*
 * Carries one int fixed by the constructor, which stores it without any range check.
 */
package app.model;

/** Immutable wrapper around an int. */
public final class VideoRotationEvent {
    /**
     * Fixed at construction; no setter exists.
     */
    public final int value;

    public VideoRotationEvent(int value) {
        this.value = value;
    }
}
