/*
 * Maps binding ids to property names in one static SparseArray that is filled once at class load;
 * an id with no entry, such as 2 or 9, gives null from get.
 */
package shared;

import android.util.SparseArray;

/**
 * Names of the binding ids (BR) of the app's data-bound layout, by id. 0 stands for all properties
 * and 11 is the view-model variable of activity_user_config.
 */
public final class BrIdLookup {
    public static final SparseArray<String> keys = new SparseArray<>(7);

    static {
        keys.put(0, "_all");
        keys.put(1, "account");
        keys.put(4, "bindCode");
        keys.put(5, "hint");
        keys.put(7, "verified");
        keys.put(8, "busy");
        keys.put(11, "viewModel");
    }
}
