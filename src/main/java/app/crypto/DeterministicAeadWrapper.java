/*
 * Tink calls wrap with a keyset of DeterministicAead primitives and gets back one PrefixedAead
 * over all of them. The wrapper holds no state of its own, so the single INSTANCE serves every
 * caller.
 */
package app.crypto;

import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.PrimitiveSet;
import com.google.crypto.tink.PrimitiveWrapper;
import java.util.logging.Logger;

/**
 * Factory that wraps a keyset in PrefixedAead. Both input class and primitive class are DeterministicAead.
 */
public final class DeterministicAeadWrapper implements PrimitiveWrapper {
    public static final Logger logger;
    public static final DeterministicAeadWrapper INSTANCE;

    @Override
    public final Class getInputPrimitiveClass() {
        return DeterministicAead.class;
    }

    @Override
    public final Class getPrimitiveClass() {
        // The input and output classes are the same, so the wrapped set can be used anywhere a
        // single DeterministicAead is expected.
        return DeterministicAead.class;
    }

    @Override
    public final Object wrap(PrimitiveSet keyset) {
        return new PrefixedAead(keyset);
    }

    static {
        // Shared with PrefixedAead, which logs per-key decryption failures here.
        logger = Logger.getLogger(DeterministicAeadWrapper.class.getName());
        INSTANCE = new DeterministicAeadWrapper();
    }
}
