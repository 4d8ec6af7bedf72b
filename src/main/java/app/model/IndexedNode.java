/*
 * Bundles an int index, a plist dictionary node and a label string into one immutable object, set
 * once in the constructor.
 */
package app.model;

import com.dd.plist.NSDictionary;

/**
 * (index, node, label) triple.
 */
public final class IndexedNode {
    public final int index;
    public final NSDictionary node;
    public final String label;

    public IndexedNode(int index, NSDictionary node, String label) {
        this.index = index;
        this.node = node;
        this.label = label;
    }
}
