package protolite;

import com.google.crypto.tink.shaded.protobuf.ByteString;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the protobuf-lite CodedOutputStream as Tink's shaded CodedOutputStreamWriter uses it
 * (its writer back-reference is package-private), for the dead writer role of
 * app.handlers.GenericTask: wire-format writes into a byte buffer. wrapper is the writer.
 */
public final class CodedOutput {
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public Object wrapper;

    // Tag: field number and wire type.
    public void writeTag(int fieldNumber, int wireType) {
        writeUInt32NoTag(fieldNumber << 3 | wireType);
    }

    // Unsigned 32-bit varint.
    public void writeUInt32NoTag(int value) {
        writeUInt64NoTag(value & 0xFFFFFFFFL);
    }

    // Signed 32-bit varint: negative values take ten bytes.
    public void writeInt32NoTag(int value) {
        writeUInt64NoTag((long) value);
    }

    // Field with a 64-bit varint.
    public void writeUInt64(int fieldNumber, long value) {
        writeTag(fieldNumber, 0);
        writeUInt64NoTag(value);
    }

    private void writeUInt64NoTag(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    // Field with four little-endian bytes.
    public void writeFixed32(int fieldNumber, int value) {
        writeTag(fieldNumber, 5);
        for (int i = 0; i < 4; i++)
            out.write(value >>> (8 * i));
    }

    // Field with eight little-endian bytes.
    public void writeFixed64(int fieldNumber, long value) {
        writeTag(fieldNumber, 1);
        for (int i = 0; i < 8; i++)
            out.write((int) (value >>> (8 * i)));
    }

    public void write(byte value) {
        out.write(value);
    }

    // Length-prefixed bytes.
    public void writeBytesNoTag(ByteString value) {
        writeUInt32NoTag(value.size());
        out.write(value.toByteArray(), 0, value.size());
    }
}
