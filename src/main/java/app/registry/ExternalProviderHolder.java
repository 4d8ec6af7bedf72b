package app.registry;

import io.reactivex.rxjava3.internal.schedulers.IoScheduler;

public abstract class ExternalProviderHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final IoScheduler externalProvider = new IoScheduler();
}
