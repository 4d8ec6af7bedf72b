package app.registry;

import provider.ExternalProvider;

public abstract class ExternalProviderHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final ExternalProvider externalProvider = new ExternalProvider();
}
