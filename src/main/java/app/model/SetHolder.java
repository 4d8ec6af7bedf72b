package app.model;

import com.dd.plist.NSDictionary;

/**
 * Immutable carrier for a single node.
 */
public final class SetHolder {
    /**
     * Final and set once by the constructor; null is not rejected.
     */
    public final NSDictionary set;

    public SetHolder(NSDictionary set) {
        this.set = set;
    }
}
