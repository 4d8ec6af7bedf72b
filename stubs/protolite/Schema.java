package protolite;

/** Stand-in for protobuf-lite's package-private Schema: writeTo writes the message through the writer. */
public interface Schema {
    void writeTo(Object message, Object writer);
}
