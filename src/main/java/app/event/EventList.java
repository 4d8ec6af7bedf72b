/*
 * Wraps one raw ArrayList, created empty and never replaced because the field is final.
 */
package app.event;

import java.util.ArrayList;

public final class EventList {
    public final ArrayList items;

    public EventList() {
        items = new ArrayList();
    }
}
