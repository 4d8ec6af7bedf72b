/*
 * Carries one plist dictionary node as a bus payload; receivers read modes straight from the
 * public field.
 */
package app.model;

import com.dd.plist.NSDictionary;

/**
 * Immutable carrier for a single node.
 */
public final class ModesChangedEvent {
    /**
     * Final and set once by the constructor; null is not rejected.
     */
    public final NSDictionary modes;

    public ModesChangedEvent(NSDictionary modes) {
        this.modes = modes;
    }
}
