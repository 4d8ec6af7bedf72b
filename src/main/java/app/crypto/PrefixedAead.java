package app.crypto;

import app.transform.CacheConfig;
import common.ByteUtils;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import state.LocalState;
import state.ShellExecutor;
import state.StateRegistry;
import tink.Aead;
import tink.KeyEntry;
import tink.OutputPrefix;
import tink.PrimitiveSet;

/**
 * Encrypts with the primary key and prefixes its identifier. Decrypts by trying keys whose prefix
 * matches, then raw keys.
 */
public final class PrefixedAead implements Aead {
    public final PrimitiveSet primitives;
    public final CacheConfig cipherLock;
    public final CacheConfig decryptLock;

    public PrefixedAead(PrimitiveSet keyset) {
        this.primitives = keyset;
        CacheConfig fallback = ShellExecutor.defaultConfig;
        // Only a keyset with annotations looks up the active state. Both locks end up as the
        // shared default config either way.
        if (!keyset.annotations.entries.isEmpty()) {
            LocalState active = (LocalState) StateRegistry.instance.current.get();
            if (active == null) {
                active = StateRegistry.fallback;
            }
            ShellExecutor.inspect(keyset);
            active.getClass();
        }
        cipherLock = fallback;
        decryptLock = fallback;
    }

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] additionalData) throws GeneralSecurityException {
        CacheConfig version = cipherLock;
        PrimitiveSet payload = primitives;
        try {
            byte[] byteKey = payload.primary.identifier;
            // The identifier is copied so the returned ciphertext does not share the key entry's
            // array.
            byte[] prefix = byteKey == null ? null : Arrays.copyOf(byteKey, byteKey.length);
            // The output is the identifier followed by the primary key's ciphertext.
            byte[] encrypt = ((Aead) payload.primary.primitive).encrypt(plaintext, additionalData);
            byte[] result = ByteUtils.concat(prefix, encrypt);
            int size = payload.primary.keyId;
            int output = plaintext.length;
            version.getClass();
            return result;
        } catch (GeneralSecurityException ex) {
            version.getClass();
            throw ex;
        }
    }

    @Override
    public final byte[] decrypt(byte[] data, byte[] binding) throws GeneralSecurityException {
        // Keys whose 5-byte prefix matches are tried first, then keys without a prefix.
        if (data.length > 5) {
            // The first 5 bytes are the candidate prefix, and only the rest goes to the matching
            // keys. Input of 5 bytes or fewer skips straight to the raw keys.
            byte[] bytesA = Arrays.copyOf(data, 5);
            byte[] bytesB = Arrays.copyOfRange(data, 5, data.length);
            Iterator<KeyEntry> iterator = ((List<KeyEntry>) primitives.getPrimitive(bytesA)).iterator();
            while (iterator.hasNext()) {
                KeyEntry keyEntry = iterator.next();
                try {
                    byte[] decrypt = ((Aead) keyEntry.primitive).decrypt(bytesB, binding);
                    int size = bytesB.length;
                    decryptLock.getClass();
                    return decrypt;
                } catch (GeneralSecurityException e) {
                    // A failure under one matching key is only logged, and the loop moves on to
                    // the next key with the same prefix.
                    AeadKeyManager.logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e);
                }
            }
        }
        // Raw keys get the whole input, including the first 5 bytes, because their ciphertexts
        // carry no prefix. They are also tried after every prefix-matched key has failed.
        for (KeyEntry key : (List<KeyEntry>) primitives.getPrimitive(OutputPrefix.RAW)) {
            try {
                byte[] decrypt = ((Aead) key.primitive).decrypt(data, binding);
                decryptLock.getClass();
                return decrypt;
            } catch (GeneralSecurityException e) {
            }
        }
        decryptLock.getClass();
        // Reached only when every candidate key fails. No individual cause is attached.
        throw new GeneralSecurityException("decryption failed");
    }
}
