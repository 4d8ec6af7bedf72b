/*
 * A null string is stored as empty, so length() and toBytes() always work, and an empty value
 * encodes as the single zero byte.
 */
package app.iap.params;

import app.tlv.TlvValue;

import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 text value, written with its terminating zero byte. Made from received bytes it
 * decodes them (up to the first zero byte).
 */
public class Iap2StringParam implements TlvValue {
    public final String value;

    public Iap2StringParam(String value) {
        this.value = value == null ? "" : value;
    }

    public Iap2StringParam(byte[] data) {
        this(decode(data));
    }

    public String getValue() {
        return value;
    }

    public static String decode(byte[] data) {
        if (data == null) {
            return "";
        }
        int end = 0;
        // Stops at the first zero byte; a received value without a terminator is decoded whole.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    @Override
    public int length() {
        // Counts UTF-8 bytes, not chars: "é" is 2 bytes plus the terminator, 3 in all.
        return value.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    @Override
    public byte[] toBytes() {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[text.length + 1];
        System.arraycopy(text, 0, out, 0, text.length);
        return out;
    }
}
