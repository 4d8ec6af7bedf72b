package app.reactive;

/**
 * Open-addressing set of non-null objects (equals/hashCode) with linear probing and Fibonacci
 * hashing. The table doubles once it is three quarters full.
 */
public final class ObjectHashSet {
    public int added;
    public int mask;
    public int maxProbe;
    public Object[] keys;

    public ObjectHashSet() {
        // Smallest power of two above 15, i.e. 16 slots.
        int capacity = 15;
        // Example: 15 has 28 leading zeros, so n1 is 4, which gives 16 slots, mask 15 and a resize
        // limit of 12.
        int n1 = 32 - Integer.numberOfLeadingZeros(capacity);
        int n2 = 1 << n1;
        mask = n2 - 1;
        maxProbe = (int) (n2 * 0.75f);
        keys = new Object[n2];
    }

    public final void add(Object key) {
        int mask = this.mask;
        // Multiplying by the golden-ratio constant and folding the high half into the low half
        // spreads weak hashCodes; the mask needs a power-of-two table length.
        int rekeyValue = key.hashCode() * (-1640531527);
        int rekey = (rekeyValue ^ (rekeyValue >>> 16)) & mask;
        if (keys[rekey] == null) {
            keys[rekey] = key;
            added++;
            // The resize runs after the insert. With 16 slots, the 12th add doubles the table to
            // 32.
            if (added >= maxProbe) {
                Object[] oldTable = this.keys;
                int oldProbe = oldTable.length;
                int newProbe = oldTable.length << 1;
                int newMask = newProbe - 1;
                Object[] kvPairs = new Object[newProbe];
                int regeneratedArrayLen = added;
                // Walks the old table from the end, skipping empty slots, until all added keys are
                // moved; the count bounds the loop.
                while (regeneratedArrayLen != 0) {
                    int oldProbeDec;
                    do {
                        oldProbeDec = oldProbe - 1;
                        oldProbe--;
                    } while (oldTable[oldProbeDec] == null);
                    Object aKvPair = oldTable[oldProbeDec];
                    int hash2Value = aKvPair.hashCode() * (-1640531527);
                    int index = (hash2Value ^ (hash2Value >>> 16)) & newMask;
                    // Linear probing in the new table always finds a free slot, because it is at
                    // most three eighths full (12 of 32).
                    if (kvPairs[index] != null) {
                        while (true) {
                            index = (index + 1) & newMask;
                            if (kvPairs[index] == null) break;
                        }
                    }
                    kvPairs[index] = oldTable[oldProbeDec];
                    regeneratedArrayLen--;
                }
                this.mask = newMask;
                this.maxProbe = (int) (newProbe * 0.75f);
                this.keys = kvPairs;
            }
            return;
        }
        // An equal key is already present, so the set is left unchanged.
        if (keys[rekey].equals(key)) return;
        // Probe forward until an empty slot (insert) or an equal key (no-op); the load limit
        // ensures an empty slot exists.
        do {
            rekey = (rekey + 1) & mask;
            if (keys[rekey] == null) {
                keys[rekey] = key;
                added++;
                if (added >= maxProbe) {
                    Object[] oldTable = this.keys;
                    int oldProbe = oldTable.length;
                    int newProbe = oldTable.length << 1;
                    int newMask = newProbe - 1;
                    Object[] kvPairs = new Object[newProbe];
                    int regeneratedArrayLen = added;
                    while (regeneratedArrayLen != 0) {
                        int oldProbeDec;
                        do {
                            oldProbeDec = oldProbe - 1;
                            oldProbe--;
                        } while (oldTable[oldProbeDec] == null);
                        Object aKvPair = oldTable[oldProbeDec];
                        int hash2Value = aKvPair.hashCode() * (-1640531527);
                        int index = (hash2Value ^ (hash2Value >>> 16)) & newMask;
                        if (kvPairs[index] != null) {
                            while (true) {
                                index = (index + 1) & newMask;
                                if (kvPairs[index] == null) break;
                            }
                        }
                        kvPairs[index] = oldTable[oldProbeDec];
                        regeneratedArrayLen--;
                    }
                    this.mask = newMask;
                    this.maxProbe = (int) (newProbe * 0.75f);
                    this.keys = kvPairs;
                }
                return;
            }
        } while (!keys[rekey].equals(key));
    }

    /**
     * Removes the key at pos by shifting later keys of the same probe run back, so no tombstones
     * are needed and lookups still find every key.
     */
    public final void backshiftDelete(int pos, int mask, Object[] table) {
        // The count drops up front; the caller must pass the table together with its own mask.
        added--;
        int lastKeyIndex;
        int slotOfElementToRelocate;
        while (true) {
            int j = pos + 1;
            while (true) {
                lastKeyIndex = j & mask;
                Object hashedKey = table[lastKeyIndex];
                if (hashedKey == null) {
                    // An empty slot ends the run, and the last vacated slot is cleared.
                    table[pos] = null;
                    return;
                }
                int hash2Value = hashedKey.hashCode() * (-1640531527);
                slotOfElementToRelocate = (hash2Value ^ (hash2Value >>> 16)) & mask;
                // A key stays put if its home slot lies cyclically in (pos, its index]; otherwise
                // it moves into pos. The wrapped and unwrapped cases are checked separately.
                if (pos <= lastKeyIndex) {
                    if (pos < slotOfElementToRelocate && slotOfElementToRelocate <= lastKeyIndex) j++;
                    else break;
                } else if (pos >= slotOfElementToRelocate && slotOfElementToRelocate > lastKeyIndex) break;
                j = lastKeyIndex + 1;
            }
            table[pos] = table[lastKeyIndex];
            pos = lastKeyIndex;
        }
    }
}
