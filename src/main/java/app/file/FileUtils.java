package app.file;

import java.io.File;

/** File helpers of the ad cache: removing a file by path. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Removes the file at path when one is there. */
    public static boolean deleteIfExists(String path) {
        File file = new File(path);
        // Gives false both when no file is there and when delete fails; a directory is removed
        // only when it is empty.
        return file.exists() && file.delete();
    }

    /** Removes the file at path. */
    public static boolean deleteFile(String path) {
        // Also returns false when nothing is at path.
        return new File(path).delete();
    }
}
