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
   public static final ParametersSerializer keyClass;
   public static final ParametersParser keySerializer;
   public static final KeySerializer keyParser;
   public static final KeyParser keyTemplate;

   static {
      // All four registry objects share this type URL, so the serializer and template must agree
      // with it.
      Bytes typeUrl = Util.toBytesFromPrintableAscii("type.googleapis.com/google.crypto.tink.AesGcmKey");
      keyClass = ParametersSerializer.create(parameters -> MutableSerializationRegistry.globalInstance().serializeParameters(parameters, ProtoParametersSerialization.class), com.google.crypto.tink.aead.AesGcmParameters.class, ProtoParametersSerialization.class);
      keySerializer = ParametersParser.create(serialization -> MutableSerializationRegistry.globalInstance().parseParameters(serialization), typeUrl, ProtoParametersSerialization.class);
      keyParser = KeySerializer.create((key, access) -> MutableSerializationRegistry.globalInstance().serializeKey(key, ProtoKeySerialization.class, access), com.google.crypto.tink.aead.AesGcmKey.class, ProtoKeySerialization.class);
      KeyParser.KeyParsingFunction<ProtoKeySerialization> parseFunction = (serialization, access) -> MutableSerializationRegistry.globalInstance().parseKey(serialization, access);
      keyTemplate = KeyParser.create(parseFunction, typeUrl, ProtoKeySerialization.class);
   }
}
