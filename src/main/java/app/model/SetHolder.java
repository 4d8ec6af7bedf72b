package app.model;

import json.JsonMap;

/**
 * Immutable carrier for a single node.
 */
public final class SetHolder {
    /**
     * Final and set once by the constructor; null is not rejected.
     */
    public final JsonMap set;

    public SetHolder(JsonMap set) {
        this.set = set;
    }
}
