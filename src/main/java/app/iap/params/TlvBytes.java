/*
 * A null array becomes empty. Any other array is kept and returned as it is, so later changes to
 * it change the encoding.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A parameter value written as the given bytes.
 */
public class TlvBytes implements TlvValue {
    public final byte[] data;

    public TlvBytes(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    public int length() {
        return data.length;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }
}
