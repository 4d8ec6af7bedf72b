package app.model;

/** Tiny mutable int carrier. */
public final class VoiceActionEvent {
    /**
     * Defaults to 0; writes carry no synchronization or visibility guarantee.
     */
    public int value;
}
