/*
 * Stores distinct non-null objects in one power-of-two array, where keys is the table, mask is its
 * length minus one, size counts stored keys and maxSize is the grow threshold. add finds a slot by
 * hashing and linear probing, and doubles and rehashes the table when size reaches maxSize.
 * backshiftDelete removes the key at a slot the caller has already located and closes the gap, so
 * later probes still find every key.
 */
package app.reactive;

/**
 * Open-addressing set of non-null objects (equals/hashCode) with linear probing and Fibonacci
 * hashing. The table doubles once it is three quarters full.
 */
public final class ObjectHashSet {
    public int size;
    public int mask;
    public int maxSize;
    public Object[] keys;

    public ObjectHashSet() {
        // Smallest power of two above 15, i.e. 16 slots.
        int capacity = 15;
        // For capacity 15, numberOfLeadingZeros is 28, giving n1 = 4, a 16-slot table, mask 15 and
        // maxSize (int) (16 * 0.75) = 12.
        int n1 = 32 - Integer.numberOfLeadingZeros(capacity);
        int n2 = 1 << n1;
        mask = n2 - 1;
        maxSize = (int) (n2 * 0.75f);
        keys = new Object[n2];
    }

    public final void add(Object key) {
        int mask = this.mask;
        // Multiplying by this odd constant scatters the bits of the hash. A null key throws here
        // because hashCode is called on it.
        int hashValue = key.hashCode() * (-1640531527);
        // The mask keeps only the low bits, so the high 16 bits are folded in first to let them
        // affect the slot choice.
        int slot = (hashValue ^ (hashValue >>> 16)) & mask;
        if (keys[slot] == null) {
            keys[slot] = key;
            size++;
            // Growth happens on the insert that reaches the threshold. The 12th key in 16 slots
            // gives 32 slots and maxSize 24, so the table always keeps empty slots and probe loops
            // end.
            if (size >= maxSize) {
                Object[] oldTable = this.keys;
                int oldIndex = oldTable.length;
                int newCapacity = oldTable.length << 1;
                int newMask = newCapacity - 1;
                Object[] newKeys = new Object[newCapacity];
                int remaining = size;
                // Scans the old table downward from its last slot, skipping nulls, and moves
                // exactly size keys, including the one just stored. No equals check is needed
                // because the keys are already distinct.
                while (remaining != 0) {
                    int oldSlot;
                    do {
                        oldSlot = oldIndex - 1;
                        oldIndex--;
                    } while (oldTable[oldSlot] == null);
                    Object movedKey = oldTable[oldSlot];
                    int hash2Value = movedKey.hashCode() * (-1640531527);
                    int index = (hash2Value ^ (hash2Value >>> 16)) & newMask;
                    if (newKeys[index] != null) {
                        while (true) {
                            index = (index + 1) & newMask;
                            if (newKeys[index] == null) break;
                        }
                    }
                    newKeys[index] = oldTable[oldSlot];
                    remaining--;
                }
                this.mask = newMask;
                this.maxSize = (int) (newCapacity * 0.75f);
                this.keys = newKeys;
            }
            return;
        }
        // An equal key at the home slot means the set already holds it, so nothing changes.
        // Otherwise probing goes on until an empty slot or an equal key is found.
        if (keys[slot].equals(key)) return;
        do {
            slot = (slot + 1) & mask;
            if (keys[slot] == null) {
                keys[slot] = key;
                size++;
                if (size >= maxSize) {
                    Object[] oldTable = this.keys;
                    int oldIndex = oldTable.length;
                    int newCapacity = oldTable.length << 1;
                    int newMask = newCapacity - 1;
                    Object[] newKeys = new Object[newCapacity];
                    int remaining = size;
                    while (remaining != 0) {
                        int oldSlot;
                        do {
                            oldSlot = oldIndex - 1;
                            oldIndex--;
                        } while (oldTable[oldSlot] == null);
                        Object movedKey = oldTable[oldSlot];
                        int hash2Value = movedKey.hashCode() * (-1640531527);
                        int index = (hash2Value ^ (hash2Value >>> 16)) & newMask;
                        if (newKeys[index] != null) {
                            while (true) {
                                index = (index + 1) & newMask;
                                if (newKeys[index] == null) break;
                            }
                        }
                        newKeys[index] = oldTable[oldSlot];
                        remaining--;
                    }
                    this.mask = newMask;
                    this.maxSize = (int) (newCapacity * 0.75f);
                    this.keys = newKeys;
                }
                return;
            }
        } while (!keys[slot].equals(key));
    }

    /**
     * Precondition: table[pos] holds a stored key, and mask equals table.length - 1. The loop
     * walks forward from the hole until it reaches an empty slot. Each key whose home slot is not
     * cyclically inside (pos, current] is moved back into the hole, and its old slot becomes the
     * new hole. For example, with 16 slots, deleting at 5 with slot 6 homed at 5 moves that key to
     * 5; if slot 7 is empty, slot 6 is then cleared.
     */
    public final void backshiftDelete(int pos, int mask, Object[] table) {
        size--;
        int lastKeyIndex;
        int slotOfElementToRelocate;
        while (true) {
            int j = pos + 1;
            while (true) {
                lastKeyIndex = j & mask;
                Object hashedKey = table[lastKeyIndex];
                if (hashedKey == null) {
                    table[pos] = null;
                    return;
                }
                int hash2Value = hashedKey.hashCode() * (-1640531527);
                slotOfElementToRelocate = (hash2Value ^ (hash2Value >>> 16)) & mask;
                // This branch covers the case where the scan has not wrapped past the table end;
                // the else branch handles the wrapped range with the same cyclic test.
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
