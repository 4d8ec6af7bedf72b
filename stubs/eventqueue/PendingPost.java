package eventqueue;

/**
 * Stand-in for EventBus's package-private PendingPost, for the dead PendingPostQueue role of
 * app.core2.DispatchHolder: one queued event and the next node.
 */
public final class PendingPost {
    /**
     * Only event and next; EventBus's own PendingPost also holds the subscription and keeps a pool
     * of instances.
     */
    public Object event;
    public PendingPost next;
}
