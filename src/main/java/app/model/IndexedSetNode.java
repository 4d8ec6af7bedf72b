package app.model;

import json.JsonMap;

/**
 * Immutable (index, node) pair.
 */
public final class IndexedSetNode {
    /**
     * Both fields are final; the node is stored as passed, null included.
     */
    public final int index;
    public final JsonMap set;

    public IndexedSetNode(int index, JsonMap set) {
        this.index = index;
        this.set = set;
    }
}
