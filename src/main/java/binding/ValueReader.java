package binding;

import parser.JsonParser;

import java.lang.reflect.Type;

/**
 * Reads one value of the given type from the parser.
 */
public interface ValueReader {
    Object read(JsonParser parser, Type type, Object object);
}
