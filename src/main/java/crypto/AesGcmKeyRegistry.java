/*
 * Builds four serialization adapters for AES-GCM when the class is initialized: a parameters
 * serializer and parser, and a key serializer and parser. Every adapter forwards to the global
 * MutableSerializationRegistry, so the proto conversion itself lives in whatever is registered
 * there.
 */
package crypto;

import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.util.Bytes;

public abstract class AesGcmKeyRegistry {
   public static final ParametersSerializer parametersSerializer;
   public static final ParametersParser parametersParser;
   public static final KeySerializer keySerializer;
   public static final KeyParser keyParser;

   static {
      // Shared by the two parsers, which match incoming proto serializations by this URL.
      Bytes typeUrl = Util.toBytesFromPrintableAscii("type.googleapis.com/google.crypto.tink.AesGcmKey");
      parametersSerializer = ParametersSerializer.create(parameters -> MutableSerializationRegistry.globalInstance().serializeParameters(parameters, ProtoParametersSerialization.class), com.google.crypto.tink.aead.AesGcmParameters.class, ProtoParametersSerialization.class);
      parametersParser = ParametersParser.create(serialization -> MutableSerializationRegistry.globalInstance().parseParameters(serialization), typeUrl, ProtoParametersSerialization.class);
      // Serializers are chosen by the Java class, AesGcmParameters or AesGcmKey, while parsers are
      // chosen by the type URL. Key calls pass the access token on to the global registry.
      keySerializer = KeySerializer.create((key, access) -> MutableSerializationRegistry.globalInstance().serializeKey(key, ProtoKeySerialization.class, access), com.google.crypto.tink.aead.AesGcmKey.class, ProtoKeySerialization.class);
      KeyParser.KeyParsingFunction<ProtoKeySerialization> parseFunction = (serialization, access) -> MutableSerializationRegistry.globalInstance().parseKey(serialization, access);
      keyParser = KeyParser.create(parseFunction, typeUrl, ProtoKeySerialization.class);
   }
}
