/*
 * Three fixed prefix-type constants, each wrapping its name, which toString returns. equals is not
 * overridden, so instances compare by identity.
 */
package crypto;

public final class OutputPrefixType {
   public static final OutputPrefixType TINK = new OutputPrefixType("TINK");
   public static final OutputPrefixType CRUNCHY = new OutputPrefixType("CRUNCHY");
   public static final OutputPrefixType NO_PREFIX = new OutputPrefixType("NO_PREFIX");
   public final String value;

   public OutputPrefixType(String value) {
      this.value = value;
   }

   @Override
   public final String toString() {
      return this.value;
   }
}
