/*
 * Runs a command line through a replaceable runner and returns its exit code: run and execute both
 * go to runner, which by default is sh, a blocking sh -c call.
 */
package shell;

import app.util.AppUtils;
import java.io.IOException;

/**
 * Runs shell command lines on the box (the app runs with system rights): "wm size"/"wm density"
 * and the like. The call waits for the shell to finish.
 */
public final class ShellExecutor {
    private ShellExecutor() {
    }

    /** Runs command lines and returns the exit code. */
    public interface Runner {
        int run(String command);
    }

    /** The box's shell; a host without one (Robolectric) puts its own runner here. */
    public static volatile Runner runner = ShellExecutor::sh;

    /** Runs the lines with the runner; returns the exit code, -1 when the shell could not run. */
    public static int run(String command) {
        return runner.run(command);
    }

    /** Runs the lines with sh. */
    public static int sh(String command) {
        try {
            // stderr is merged into stdout so that one stream carries all of the output.
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            // The output is drained before waitFor so that a command writing a lot cannot block on
            // a full pipe and hang the wait.
            process.getInputStream().readAllBytes();
            return process.waitFor();
        } catch (IOException e) {
            AppUtils.logThrowableWithTag(e, "ShellExecutor");
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** The name DialogClickHandler calls: the same as run. */
    public static int execute(String command) {
        return run(command);
    }
}
