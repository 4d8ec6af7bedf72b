package app.crypto;

import java.util.logging.Logger;
import tink.Aead;
import tink.PrimitiveFactory;
import tink.PrimitiveSet;

/**
 * Factory that wraps a keyset in PrefixedAead. Both key class and primitive class are Aead.
 */
public final class AeadKeyManager implements PrimitiveFactory {
    public static final Logger logger;
    public static final AeadKeyManager INSTANCE;

    @Override
    public final Class getKeyClass() {
        return Aead.class;
    }

    @Override
    public final Class getPrimitiveClass() {
        return Aead.class;
    }

    @Override
    public final Object create(PrimitiveSet keyset) {
        return new PrefixedAead(keyset);
    }

    static {
        // Shared with PrefixedAead, which logs per-key decryption failures here.
        logger = Logger.getLogger(AeadKeyManager.class.getName());
        INSTANCE = new AeadKeyManager();
    }
}
