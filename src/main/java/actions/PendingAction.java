/*
 * The object lock guards done, so exactly one run() call reaches work even when threads race, and
 * isDone() waits while work runs.
 */
package actions;

/**
 * An action a dialog button runs at most once: run() does the work the first time and nothing
 * after that.
 */
public final class PendingAction implements Runnable {
    private final Runnable work;
    private boolean done;

    public PendingAction(Runnable work) {
        this.work = work;
    }

    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized void run() {
        if (done) {
            return;
        }
        // done is set before work runs, so a work that throws still counts as done, and a nested
        // run() from inside work returns at once.
        done = true;
        work.run();
    }
}
