/*
 * Tears down the command server: stop shuts down the Netty event loop group and waits for it, then
 * withdraws the network service registration if one is recorded.
 */
package app.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;

import app.util.AppUtils;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.MultithreadEventExecutorGroup;

public final class CommandServer {
    public NioEventLoopGroup eventLoopGroup;
    public NsdManager.RegistrationListener registrationListener;
    public volatile boolean registered;

    public final void stop(Context context) {
        MultithreadEventExecutorGroup group = this.eventLoopGroup;
        if (group != null && !group.isShutdown()) {
            try {
                // sync blocks until shutdown completes, and the field is cleared only after that,
                // so an interrupted wait leaves the group in place for a later call.
                this.eventLoopGroup.shutdownGracefully().sync();
                this.eventLoopGroup = null;
            } catch (InterruptedException e) {
                AppUtils.logThrowableWithTag(e, "InitCommandServer");
            }
        }
        if (this.registered) {
            NsdManager nsdManager = (NsdManager) context.getSystemService("servicediscovery");
            try {
                nsdManager.unregisterService(this.registrationListener);
            } catch (Throwable error) {
                AppUtils.logThrowable("InitCommandServer", error);
            }
            // Cleared even when unregisterService throws, so a failed unregistration is not
            // retried by a later stop.
            this.registered = false;
        }
    }
}
