/*
 * Value object for AES-GCM-SIV parameters, holding a key size in bytes and a variant. equals and
 * hashCode both use exactly these two fields, so instances with the same size and variant are
 * equal and hash alike.
 */
package crypto;

import com.google.crypto.tink.aead.AeadParameters;

import java.util.Objects;

public final class AesGcmSivParameters extends AeadParameters {
   public final int keySizeBytes;
   public final AesGcmSivVariant variant;

   /**
    * Both values are stored as given, and the constructor checks neither the size nor the variant.
    */
   public AesGcmSivParameters(int keySizeBytes, AesGcmSivVariant variant) {
      this.keySizeBytes = keySizeBytes;
      this.variant = variant;
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof AesGcmSivParameters)) {
         return false;
      } else {
         AesGcmSivParameters that = (AesGcmSivParameters)other;
         boolean same;
         if (that.keySizeBytes == this.keySizeBytes && that.variant == this.variant) {
            same = true;
         } else {
            same = false;
         }

         return same;
      }
   }

   @Override
   public final boolean hasIdRequirement() {
      // Only the NO_PREFIX variant makes keys without an ID requirement.
      return this.variant != AesGcmSivVariant.NO_PREFIX;
   }

   @Override
   public final int hashCode() {
      return Objects.hash(this.keySizeBytes, this.variant);
   }

   @Override
   public final String toString() {
      return androidx.activity.result.Strings.appendToString(new StringBuilder("AesGcmSiv Parameters (variant: ").append(this.variant)
            .append(", "), this.keySizeBytes, "-byte key)");
   }
}
