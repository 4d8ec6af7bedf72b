package crypto;

import com.google.crypto.tink.aead.AeadKey;

/**
 * Adds nothing to AeadKey. The registry passes this class to its key parser as a type token.
 * It stays abstract: AeadKey's members are left to the library's own AesGcmSivKey.
 */
public abstract class AesGcmSivKey extends AeadKey {
}
