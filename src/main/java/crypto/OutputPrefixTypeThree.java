package crypto;

/**
 * AesGcmSivParameters compares variants by identity, so a separately built instance with the same
 * name never equals a constant.
 */
public final class OutputPrefixTypeThree {
   public static final OutputPrefixTypeThree TINK = new OutputPrefixTypeThree("TINK");
   public static final OutputPrefixTypeThree CRUNCHY = new OutputPrefixTypeThree("CRUNCHY");
   public static final OutputPrefixTypeThree NO_PREFIX = new OutputPrefixTypeThree("NO_PREFIX");
   public final String value;

   public OutputPrefixTypeThree(String value) {
      this.value = value;
   }

   @Override
   public final String toString() {
      return this.value;
   }
}
