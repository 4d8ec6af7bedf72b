package app.crypto;

import config.ConfigFlags;
import java.security.GeneralSecurityException;
import keymanager.VariantKeyManager;
import proto.ProtoConstants;
import tink.Registry;

/**
 * Loading this class registers the Aead wrapper once per class loader; a registration failure
 * surfaces as ExceptionInInitializerError.
 */
public abstract class RegistryInit {
    public static final int version = 0;

    static {
        new VariantKeyManager(9);
        int configNameField = ProtoConstants.CONFIG_NAME_FIELD_NUMBER;
        try {
            Registry.registerPrimitiveWrapper(AeadKeyManager.INSTANCE);
            // The key manager is registered only while ConfigFlags.initialized reads false.
            if (!ConfigFlags.initialized.get()) {
                Registry.registerKeyManager(new VariantKeyManager(9), true);
            }
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
