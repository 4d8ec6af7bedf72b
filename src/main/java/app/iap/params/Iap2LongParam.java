/*
 * Any kind other than 1 encodes in four bytes.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A big-endian number of kind 0 (four bytes, iAP2 uint32: times, queue positions) or kind 1
 * (eight bytes, uint64: persistent identifiers).
 */
public class Iap2LongParam implements TlvValue {
    public final int kind;
    public final long value;

    public Iap2LongParam(int kind, long value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public int length() {
        return kind == 1 ? 8 : 4;
    }

    @Override
    public byte[] toBytes() {
        int n = length();
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            // The most significant kept byte goes first, and in four-byte form only the low 32
            // bits survive: 0x100000005 becomes 00 00 00 05.
            out[i] = (byte) (value >> (8 * (n - 1 - i)));
        }
        return out;
    }
}
