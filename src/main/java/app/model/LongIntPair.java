/*
 * Immutable count and time pair; the constructor takes count first, then time.
 */
package app.model;

/**
 * Immutable (count, time) pair.
 */
public final class LongIntPair {
    public final long time;
    public final int count;

    public LongIntPair(int count, long time) {
        this.time = time;
        this.count = count;
    }
}
