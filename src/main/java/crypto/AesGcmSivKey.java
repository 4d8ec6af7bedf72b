package crypto;

/**
 * Adds nothing to AeadKey. The registry passes this class to its key parser as a type token.
 */
public final class AesGcmSivKey extends AeadKey {
}
