package crypto;

public abstract class AesGcmKeyRegistry {
   public static final o0.m_2 keyClass;
   public static final o0.l_2 keySerializer;
   public static final o0.c_2 keyParser;
   public static final o0.a_2 keyTemplate;

   static {
      // All four registry objects share this type URL, so the serializer and template must agree
      // with it.
      w0.a_2 typeUrl = o0.z_2.b("type.googleapis.com/google.crypto.tink.AesGcmKey");
      keyClass = new o0.m_2(AesGcmParameters.class);
      keySerializer = new o0.l_2(typeUrl);
      keyParser = new o0.c_2(AesGcmKey.class);
      androidx.constraintlayout.core.state.b_2 parseFunction = new androidx.constraintlayout.core.state.b_2(15);
      keyTemplate = new o0.a_2(parseFunction, typeUrl);
   }
}
