/*
 * Both constructors keep the value as a short, and toBytes writes only its low byte: 300 becomes
 * 2C and -1 becomes FF.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A one-byte parameter value (iAP2 uint8 and enums: playback status, power mode, charging state).
 */
public class Iap2ShortParam implements TlvValue {
    public final short value;

    public Iap2ShortParam(short value) {
        this.value = value;
    }

    public Iap2ShortParam(int value) {
        this((short) value);
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) value};
    }
}
