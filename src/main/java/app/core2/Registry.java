package app.core2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static holders shared process-wide; the slots array always has four entries.
 */
public final class Registry {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static final n0.a_2[] slots = new n0.a_2[4];
}
