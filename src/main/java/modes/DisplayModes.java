/*
 * Static factory for the initial plist dictionary. Each call builds a new tree, so a caller can
 * change the result without affecting later calls.
 */
package modes;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/**
 * The box's starting modes for the "modesChanged" request, in the shape StateSnapshot.toInfoData
 * reports later: three app states (1 with a speech mode) and the two resources (1 screen,
 * 2 main audio), none of them held yet (entity 0).
 */
public final class DisplayModes {
    private DisplayModes() {
    }

    public static NSDictionary params() {
        NSDictionary params = new NSDictionary();
        // NSArray has a fixed length, so the sizes 3 and 2 must match their loop bounds; setValue
        // fills each slot by index, and IDs count from 1.
        NSArray appStates = new NSArray(3);
        for (int i = 0; i < 3; i++) {
            NSDictionary appState = new NSDictionary();
            appState.put("appStateID", i + 1);
            appState.put("entity", 0);
            if (i == 0) {
                appState.put("speechMode", 0);
            }
            appStates.setValue(i, appState);
        }
        params.put("appStates", appStates);
        NSArray resources = new NSArray(2);
        for (int i = 0; i < 2; i++) {
            NSDictionary resource = new NSDictionary();
            resource.put("resourceID", i + 1);
            resource.put("entity", 0);
            resource.put("permanentEntity", 0);
            resources.setValue(i, resource);
        }
        params.put("resources", resources);
        return params;
    }
}
