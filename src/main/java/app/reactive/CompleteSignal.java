package app.reactive;

/**
 * Singleton completion sentinel for the notifications.
 */
public enum CompleteSignal {
    /**
     * An enum constant, so exactly one completion marker exists and == identifies it.
     */
    COMPLETE;

    @Override
    public final String toString() {
        return "NotificationLite.Complete";
    }
}
