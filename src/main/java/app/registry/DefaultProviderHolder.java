package app.registry;

import provider.DefaultProvider;

public abstract class DefaultProviderHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final DefaultProvider defaultProvider = new DefaultProvider();
}
