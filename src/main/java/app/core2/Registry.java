package app.core2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static holders shared process-wide (EventBus SubscriberMethodFinder's method cache and its pool of
 * four find states); the slots array always has four entries.
 */
public final class Registry {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    // EventBus keeps the type of these slots (SubscriberMethodFinder.FindState) package-private.
    public static final Object[] slots = new Object[4];
}
