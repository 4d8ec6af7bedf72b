/*
 * Maps a root view's tag string to a layout resource id in a static map that is filled at class
 * load; an unknown tag gives null.
 */
package shared;

import com.alvanor.lanberex.R;

import java.util.HashMap;

/**
 * Layout ids of the data-bound layouts, by the tag their root view carries.
 */
public final class LayoutIdLookup {
    public static final HashMap<String, Integer> keys = new HashMap<>(1);

    static {
        keys.put("layout/activity_user_config_0", R.layout.activity_user_config);
    }
}
