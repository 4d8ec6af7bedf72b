/*
 * Three fixed constants; toString returns the constant's name, so printing one gives TINK, CRUNCHY
 * or NO_PREFIX. The class defines no equals or hashCode.
 */
package crypto;

/**
 * AesGcmSivParameters compares variants by identity, so a separately built instance with the same
 * name never equals a constant.
 */
public final class AesGcmSivVariant {
   public static final AesGcmSivVariant TINK = new AesGcmSivVariant("TINK");
   public static final AesGcmSivVariant CRUNCHY = new AesGcmSivVariant("CRUNCHY");
   public static final AesGcmSivVariant NO_PREFIX = new AesGcmSivVariant("NO_PREFIX");
   public final String value;

   public AesGcmSivVariant(String value) {
      this.value = value;
   }

   @Override
   public final String toString() {
      return this.value;
   }
}
