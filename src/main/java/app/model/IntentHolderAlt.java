package app.model;

import android.content.Intent;

/** Second mutable Intent carrier. */
public final class IntentHolderAlt {
    /**
     * Same shape as IntentHolder but a distinct type; null until assigned.
     */
    public Intent intent;
}
