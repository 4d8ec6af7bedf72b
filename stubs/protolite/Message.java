package protolite;

/** Stand-in for protobuf-lite's message base as the writer role sees it: getSerializedSize gives the serialized size. */
public interface Message {
    int getSerializedSize(Schema schema);
}
