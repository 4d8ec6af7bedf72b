package app.event;

public final class CounterState {
    public final int limit;
    public int size;
    public int lastIndex;
    public int hits;
    public int misses;

    /**
     * lastIndex starts at -1, below any valid index. limit is fixed at construction.
     */
    public CounterState(int capacity) {
        size = 0;
        lastIndex = -1;
        hits = 0;
        misses = 0;
        limit = capacity;
    }
}
