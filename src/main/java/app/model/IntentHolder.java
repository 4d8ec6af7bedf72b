package app.model;

import android.content.Intent;

/** Mutable Intent carrier. */
public final class IntentHolder {
    /**
     * Null until a caller assigns it; there is no constructor argument.
     */
    public Intent intent;
}
