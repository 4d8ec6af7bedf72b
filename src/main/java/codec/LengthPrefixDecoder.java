/*
 * Netty's LengthFieldBasedFrameDecoder with the length field at offset 0 and the prefix stripped
 * from each frame.
 */
package codec;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/** Splits the event channel's byte stream into frames that start with an n-byte big-endian length. */
public final class LengthPrefixDecoder extends LengthFieldBasedFrameDecoder {
    public LengthPrefixDecoder(int lengthBytes) {
        // With 2-byte lengths the largest frame is (1 << 16) - 1 = 65535. A prefix 00 05 followed
        // by 5 bytes passes on those 5 bytes alone.
        super((1 << (8 * lengthBytes)) - 1, 0, lengthBytes, 0, lengthBytes);
    }
}
