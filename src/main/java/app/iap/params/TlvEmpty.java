/*
 * Reports length 0 and an empty array, so encoding adds no value bytes after the header.
 */
package app.iap.params;

import app.tlv.TlvValue;

/**
 * A parameter that is present without a value: only its header is written.
 */
public class TlvEmpty implements TlvValue {
    @Override
    public int length() {
        return 0;
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }
}
