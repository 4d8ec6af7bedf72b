/*
 * Launches the listed entries in list order on the calling thread, with the controller's service
 * as the context. It checks the controller's running flag before each launch.
 */
package app.autostart;

import app.zenmeren.CarConnectionController;
import java.util.ArrayList;

/**
 * Thread body that starts the configured apps once the connection's init is done, one after the
 * other, while the controller runs.
 */
public final class AutoStartTask implements Runnable {
    public final AutoStartManager manager;
    public final ArrayList<String[]> apps;
    public final int kind;
    public final CarConnectionController controller;

    public AutoStartTask(AutoStartManager manager, ArrayList<String[]> apps, int kind, CarConnectionController controller) {
        this.manager = manager;
        this.apps = apps;
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        for (String[] entry : apps) {
            // Once the controller stops, the remaining entries are skipped; an entry that is
            // already launching finishes first.
            if (!controller.running.get()) {
                return;
            }
            manager.launch(controller.service, entry);
        }
    }
}
