package protolite;

/** Stand-in for protobuf-lite's package-private Schema: d writes the message through the writer. */
public interface Schema {
    void d(Object message, Object writer);
}
