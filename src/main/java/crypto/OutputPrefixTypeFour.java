/*
 * Three fixed prefix-type constants wrapping their names, which toString returns. equals is not
 * overridden, so comparison is by identity.
 */
package crypto;

public final class OutputPrefixTypeFour {
   public static final OutputPrefixTypeFour TINK = new OutputPrefixTypeFour("TINK");
   public static final OutputPrefixTypeFour CRUNCHY = new OutputPrefixTypeFour("CRUNCHY");
   public static final OutputPrefixTypeFour NO_PREFIX = new OutputPrefixTypeFour("NO_PREFIX");
   public final String value;

   public OutputPrefixTypeFour(String value) {
      this.value = value;
   }

   @Override
   public final String toString() {
      return this.value;
   }
}
