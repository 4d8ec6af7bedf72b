package app.registry;

import io.reactivex.rxjava3.internal.schedulers.ComputationScheduler;

public abstract class DefaultProviderHolder {
    /**
     * Single process-wide instance, created when this holder class is first loaded.
     */
    public static final ComputationScheduler defaultProvider = new ComputationScheduler();
}
