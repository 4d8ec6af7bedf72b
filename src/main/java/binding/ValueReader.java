package binding;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import java.lang.reflect.Type;

/**
 * Reads one value of the given type from the parser.
 */
public interface ValueReader {
    Object read(DefaultJSONParser parser, Type type, Object object);
}
