package app.model;

/** Second mutable int carrier. */
public final class AudioFocusEvent {
    /**
     * Defaults to 0; a separate type from VoiceActionEvent despite the identical shape.
     */
    public int value;
}
