/*
 * Wraps a reactive-streams Subscription so it can be passed along as a plain value.
 */
package app.reactive;

import java.io.Serializable;

import org.reactivestreams.Subscription;

/**
 * Wraps a subscription as a value.
 */
public final class SubscriptionNotification implements Serializable {

    public final Subscription upstream;

    public SubscriptionNotification(Subscription subscription) {
        upstream = subscription;
    }

    /**
     * Prints the wrapped subscription. There is no equals override, so two wrappers are equal only
     * when they are the same object.
     */
    @Override
    public final String toString() {
        return "NotificationLite.Subscription[" + upstream + ']';
    }
}
