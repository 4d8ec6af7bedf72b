/*
 * Two calls expose one payload: its byte count for the header and the bytes themselves.
 */
package app.tlv;

/**
 * A value of an iAP2 parameter: its encoded bytes and their count (without the 4-byte
 * length/id header that AppUtils.encodeEntries writes in front of it).
 */
public interface TlvValue {
    int length();

    byte[] toBytes();
}
