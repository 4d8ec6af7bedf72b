/*
 * Always one byte, so length() is fixed at 1 and matches toBytes() for either value.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A boolean parameter value: one byte, 1 or 0.
 */
public class Iap2BoolParam implements TlvValue {
    public final boolean value;

    public Iap2BoolParam(boolean value) {
        this.value = value;
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) (value ? 1 : 0)};
    }
}
