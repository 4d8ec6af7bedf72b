package app.registry;

import provider.UserProvider;

public abstract class UserProviderHolder {
    /**
     * One shared instance, built on first use of this holder class.
     */
    public static final UserProvider userProvider = new UserProvider();
}
