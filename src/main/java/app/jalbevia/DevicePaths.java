/*
 * Only path() holds logic. It reads the property on every call, so setting the property later
 * moves every later lookup; when the property is unset, the device path comes back unchanged.
 */
package app.jalbevia;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the box's device files live (`/dev/alvanor`, `/dev/hidg0`, `/sys/class/leds/...`): the real
 * paths, or the same paths under the folder that the system property {@code lanberex.device.root}
 * names (the start and the tests point it at a temporary folder).
 */
public final class DevicePaths {
    private DevicePaths() {
    }

    /** A device file whose writes are commands to its driver rather than the file's contents. */
    public interface Driver {
        void write(String path, String text) throws IOException;
    }

    /**
     * The drivers behind device files, by device path: empty on the box, where the kernel's
     * driver answers; a run without the device registers a stand-in.
     */
    public static final Map<String, Driver> drivers = new ConcurrentHashMap<>();

    /**
     * With the property set to /tmp/root, "/dev/hidg0" becomes "/tmp/root/dev/hidg0"; the root
     * must not end in a slash.
     */
    public static String path(String devicePath) {
        return System.getProperty("lanberex.device.root", "") + devicePath;
    }
}
