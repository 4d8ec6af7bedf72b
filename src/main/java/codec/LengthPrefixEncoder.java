/*
 * Netty's LengthFieldPrepender with the given width. The written length counts the payload only,
 * and widths other than 1, 2, 3, 4 or 8 are rejected.
 */
package codec;

import io.netty.handler.codec.LengthFieldPrepender;

/** Puts an n-byte big-endian length in front of each outgoing event-channel frame. */
public final class LengthPrefixEncoder extends LengthFieldPrepender {
    public LengthPrefixEncoder(int lengthBytes) {
        super(lengthBytes);
    }
}
