package app.reactive;

import java.io.Serializable;

import signals.SubscriptionHandle;

/**
 * Wraps a subscription as a value.
 */
public final class SubscriptionNotification implements Serializable {

    public final SubscriptionHandle s;

    public SubscriptionNotification(SubscriptionHandle subscription) {
        s = subscription;
    }

    /**
     * equals is not overridden, so two wrappers compare by identity.
     */
    @Override
    public final String toString() {
        return "NotificationLite.Subscription[" + s + ']';
    }
}
