package app.registry;

import provider.OrderProvider;

public abstract class OrderProviderHolder {
    /**
     * One shared instance, built on first use of this holder class.
     */
    public static final OrderProvider orderProvider = new OrderProvider();
}
