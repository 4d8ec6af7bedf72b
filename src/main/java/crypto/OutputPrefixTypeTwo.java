/*
 * Three fixed prefix-type constants wrapping their names, which toString returns. equals is not
 * overridden here, so comparison is by identity.
 */
package crypto;

public final class OutputPrefixTypeTwo {
   public static final OutputPrefixTypeTwo TINK = new OutputPrefixTypeTwo("TINK");
   public static final OutputPrefixTypeTwo CRUNCHY = new OutputPrefixTypeTwo("CRUNCHY");
   public static final OutputPrefixTypeTwo NO_PREFIX = new OutputPrefixTypeTwo("NO_PREFIX");
   public final String value;

   public OutputPrefixTypeTwo(String value) {
      this.value = value;
   }

   @Override
   public final String toString() {
      return this.value;
   }
}
