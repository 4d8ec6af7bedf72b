package app.event;

public final class CounterState {
    public final int usage;
    public int bitOffset;
    public int bitSize;
    public int logicalMin;
    public int logicalMax;

    /**
     * bitSize starts at -1, below any valid index. usage is fixed at construction.
     */
    public CounterState(int usageId) {
        bitOffset = 0;
        bitSize = -1;
        logicalMin = 0;
        logicalMax = 0;
        usage = usageId;
    }
}
