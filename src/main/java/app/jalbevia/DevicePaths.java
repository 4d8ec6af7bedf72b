package app.jalbevia;

/**
 * Where the box's device files live (`/dev/alvanor`, `/dev/hidg0`, `/sys/class/leds/...`): the real
 * paths, or the same paths under the folder that the system property {@code lanberex.device.root}
 * names (the start and the tests point it at a temporary folder).
 */
public final class DevicePaths {
    private DevicePaths() {
    }

    public static String path(String devicePath) {
        return System.getProperty("lanberex.device.root", "") + devicePath;
    }
}
