/*
 * Pairs an int index with a plist dictionary in an immutable object; both fields are fixed at
 * construction.
 */
package app.model;

import com.dd.plist.NSDictionary;

/**
 * Immutable (index, node) pair.
 */
public final class IndexedSetNode {
    public final int index;
    public final NSDictionary set;

    public IndexedSetNode(int index, NSDictionary set) {
        this.index = index;
        this.set = set;
    }
}
