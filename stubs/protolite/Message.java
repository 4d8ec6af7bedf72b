package protolite;

/** Stand-in for protobuf-lite's message base as the writer role sees it: b gives the serialized size. */
public interface Message {
    int b(Schema schema);
}
