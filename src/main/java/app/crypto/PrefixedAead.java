/*
 * Wraps a set of deterministic AEAD keys as one DeterministicAead, in the Tink keyset style where
 * each ciphertext carries the identifier of the key that made it. Encryption always uses the
 * primary entry and puts its identifier in front of the ciphertext. Decryption first tries the
 * entries whose 5-byte identifier matches the start of the input, then the entries filed under the
 * raw prefix against the whole input. Both logger fields always end up as
 * MonitoringUtil.DO_NOTHING_LOGGER.
 */
package app.crypto;

import com.google.crypto.tink.CryptoFormat;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.internal.MonitoringUtil;
import com.google.crypto.tink.internal.MutableMonitoringRegistry;
import com.google.crypto.tink.monitoring.MonitoringClient;
import com.google.crypto.tink.subtle.Bytes;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class PrefixedAead implements DeterministicAead {
    public final PrimitiveSet primitives;
    public final MonitoringClient.Logger encLogger;
    public final MonitoringClient.Logger decLogger;

    /**
     * The keyset is stored by reference, so every later call reads the same PrimitiveSet.
     */
    public PrefixedAead(PrimitiveSet keyset) {
        this.primitives = keyset;
        MonitoringClient.Logger fallback = MonitoringUtil.DO_NOTHING_LOGGER;
        if (keyset.hasAnnotations()) {
            MonitoringClient active = MutableMonitoringRegistry.globalInstance().getMonitoringClient();
            if (active == null) {
                active = MutableMonitoringRegistry.globalInstance().getMonitoringClient();
            }
            MonitoringUtil.getMonitoringKeysetInfo(keyset);
            active.getClass();
        }
        encLogger = fallback;
        decLogger = fallback;
    }

    @Override
    public final byte[] encryptDeterministically(byte[] plaintext, byte[] additionalData) throws GeneralSecurityException {
        MonitoringClient.Logger logger = encLogger;
        PrimitiveSet payload = primitives;
        try {
            byte[] identifier = payload.getPrimary().getIdentifier();
            // The identifier is copied, so the output never shares the primary entry's array. A
            // 5-byte identifier and a 16-byte ciphertext give a 21-byte result with the identifier
            // first.
            byte[] prefix = identifier == null ? null : Arrays.copyOf(identifier, identifier.length);
            byte[] encrypt = ((DeterministicAead) payload.getPrimary().getPrimitive()).encryptDeterministically(plaintext, additionalData);
            byte[] result = Bytes.concat(prefix, encrypt);
            logger.getClass();
            return result;
        } catch (GeneralSecurityException ex) {
            logger.getClass();
            throw ex;
        }
    }

    @Override
    public final byte[] decryptDeterministically(byte[] data, byte[] associatedData) throws GeneralSecurityException {
        // Keys whose 5-byte prefix matches are tried first, then keys without a prefix.
        if (data.length > 5) {
            // Inputs of 5 bytes or fewer skip this branch, because a prefix needs at least one
            // ciphertext byte after it. For a 30-byte input, bytes 0 to 4 select the keys and
            // bytes 5 to 29 are decrypted.
            byte[] prefix = Arrays.copyOf(data, 5);
            byte[] ciphertextNoPrefix = Arrays.copyOfRange(data, 5, data.length);
            // Entries are tried in the order the set returns them, and the first successful
            // decryption wins.
            Iterator<PrimitiveSet.Entry> iterator = ((List<PrimitiveSet.Entry>) primitives.getPrimitive(prefix)).iterator();
            while (iterator.hasNext()) {
                PrimitiveSet.Entry keyEntry = iterator.next();
                try {
                    byte[] decrypt = ((DeterministicAead) keyEntry.getPrimitive()).decryptDeterministically(ciphertextNoPrefix, associatedData);
                    decLogger.getClass();
                    return decrypt;
                } catch (GeneralSecurityException e) {
                    // A failure is logged and the next matching entry is tried. After the last
                    // one, control falls through to the raw keys.
                    DeterministicAeadWrapper.logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e);
                }
            }
        }
        // Raw entries get the full input, first 5 bytes included, because their ciphertexts carry
        // no identifier. Their failures are dropped silently.
        for (PrimitiveSet.Entry key : (List<PrimitiveSet.Entry>) primitives.getPrimitive(CryptoFormat.RAW_PREFIX)) {
            try {
                byte[] decrypt = ((DeterministicAead) key.getPrimitive()).decryptDeterministically(data, associatedData);
                decLogger.getClass();
                return decrypt;
            } catch (GeneralSecurityException e) {
            }
        }
        decLogger.getClass();
        // Reached only when no prefixed or raw entry could decrypt the input.
        throw new GeneralSecurityException("decryption failed");
    }
}
