/*
 * Pairs a raw map and list that stay null until a caller assigns them.
 */
package app.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class IndexedStore {
    public LinkedHashMap entries;
    public ArrayList order;
}
