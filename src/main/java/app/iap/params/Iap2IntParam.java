/*
 * Only the low 16 bits of value are kept, high byte first: 300 gives 01 2C and -1 gives FF FF.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A two-byte big-endian parameter value (iAP2 uint16/int16: current in mA, battery level,
 * playback speed).
 */
public class Iap2IntParam implements TlvValue {
    public final int value;

    public Iap2IntParam(int value) {
        this.value = value;
    }

    @Override
    public int length() {
        return 2;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
