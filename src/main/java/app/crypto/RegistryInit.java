/*
 * Once, when the class is initialized, registers the deterministic AEAD wrapper with the Tink
 * registry and, outside FIPS-only mode, the AES-SIV key manager with new-key creation allowed.
 */
package app.crypto;

import com.google.crypto.tink.Registry;
import com.google.crypto.tink.config.TinkFips;
import com.google.crypto.tink.daead.AesSivKeyManager;
import java.security.GeneralSecurityException;

public abstract class RegistryInit {
    public static final int version = 0;

    static {
        AesSivKeyManager.aes256SivTemplate().getTypeUrl();
        try {
            Registry.registerPrimitiveWrapper(DeterministicAeadWrapper.INSTANCE);
            // The key manager is registered only while TinkFips.useOnlyFips returns false.
            if (!TinkFips.useOnlyFips()) {
                AesSivKeyManager.register(true);
            }
        } catch (GeneralSecurityException e) {
            // A registration failure stops the class from loading, instead of leaving the registry
            // partly set up.
            throw new ExceptionInInitializerError(e);
        }
    }
}
