package device;

// Stand-in for the box's /dev/alvanor driver, for runs without the device (the start and the
// tests register it in DevicePaths.drivers). The driver takes "usbmode,1,N" commands and a read
// gives back the current USB mode as a little-endian int; here the mode is kept in the file under
// the device root, one byte, so SystemUtils.readDeviceValue reads N back.

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.jalbevia.DevicePaths;

public final class AlvanorDevice implements DevicePaths.Driver {
    public static final String PATH = "/dev/alvanor";

    /** Registers the stand-in for /dev/alvanor. */
    public static void install() {
        DevicePaths.drivers.put(PATH, new AlvanorDevice());
    }

    @Override
    public void write(String path, String text) throws IOException {
        String[] parts = text.trim().split(",");
        if (parts.length != 3 || !parts[0].equals("usbmode")) {
            throw new IOException("alvanor: unknown command " + text.trim());
        }
        int mode = Integer.parseInt(parts[2]);
        File file = new File(path);
        file.getParentFile().mkdirs();
        // One byte only, so an N outside 0..255 wraps (300 is stored as 44), unlike the driver's
        // int.
        Files.write(file.toPath(), new byte[]{(byte) mode});
    }
}
