package app.crypto;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.PrimitiveWrapper;
import java.util.logging.Logger;

/**
 * Factory that wraps a keyset in PrefixedAead. Both key class and primitive class are Aead.
 */
public final class AeadKeyManager implements PrimitiveWrapper {
    public static final Logger logger;
    public static final AeadKeyManager INSTANCE;

    @Override
    public final Class getInputPrimitiveClass() {
        return DeterministicAead.class;
    }

    @Override
    public final Class getPrimitiveClass() {
        return DeterministicAead.class;
    }

    @Override
    public final Object wrap(PrimitiveSet keyset) {
        return new PrefixedAead(keyset);
    }

    static {
        // Shared with PrefixedAead, which logs per-key decryption failures here.
        logger = Logger.getLogger(AeadKeyManager.class.getName());
        INSTANCE = new AeadKeyManager();
    }
}
