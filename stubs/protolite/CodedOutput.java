package protolite;

import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the protobuf-lite CodedOutputStream as Tink's shaded CodedOutputStreamWriter uses it
 * (its writer back-reference is package-private), for the dead writer role of
 * app.handlers.GenericTask: wire-format writes into a byte buffer. b is the writer.
 */
public final class CodedOutput {
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public Object b;

    // Tag: field number and wire type.
    public void K(int fieldNumber, int wireType) {
        L(fieldNumber << 3 | wireType);
    }

    // Unsigned 32-bit varint.
    public void L(int value) {
        M(value & 0xFFFFFFFFL);
    }

    // Signed 32-bit varint: negative values take ten bytes.
    public void I(int value) {
        M((long) value);
    }

    // Field with a 64-bit varint.
    public void M(int fieldNumber, long value) {
        K(fieldNumber, 0);
        M(value);
    }

    private void M(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    // Field with four little-endian bytes.
    public void E(int fieldNumber, int value) {
        K(fieldNumber, 5);
        for (int i = 0; i < 4; i++)
            out.write(value >>> (8 * i));
    }

    // Field with eight little-endian bytes.
    public void G(int fieldNumber, long value) {
        K(fieldNumber, 1);
        for (int i = 0; i < 8; i++)
            out.write((int) (value >>> (8 * i)));
    }

    public void B(byte value) {
        out.write(value);
    }

    // Length-prefixed bytes.
    public void D(ByteString value) {
        L(value.size());
        out.write(value.toByteArray(), 0, value.size());
    }
}
