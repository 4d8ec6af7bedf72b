package app.registry;

import io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler;

public abstract class UserProviderHolder {
    /**
     * One shared instance, built on first use of this holder class.
     */
    public static final NewThreadScheduler userProvider = new NewThreadScheduler();
}
