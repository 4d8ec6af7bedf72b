/*
 * Holds that fixed byte sequence as one shared static array; the private constructor blocks
 * instances.
 */
package app.iap;

/**
 * Bytes sent to open an iAP2 link: the iAP2 detect sequence (FF 55 02 00 EE 10), which the
 * accessory link's first write carries.
 */
public final class InitPackets {
    public static final byte[] initPacket = {(byte) 0xFF, 0x55, 0x02, 0x00, (byte) 0xEE, 0x10};

    private InitPackets() {
    }
}
