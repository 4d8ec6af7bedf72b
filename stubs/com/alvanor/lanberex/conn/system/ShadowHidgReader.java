package com.alvanor.lanberex.conn.system;

// Stand-in for HidgReader's native part (the select loop on the USB HID gadget), used when the app
// runs under Robolectric (registered in src/test/resources/robolectric.properties). The gadget is
// a pair of files under the device root (app.jalbevia.DevicePaths): the app writes its input
// reports to /dev/hidg0 (HidgLoopTask), and the read loop takes the car's output reports from
// /dev/hidg0.out as they are appended, one report per read, as a read on the gadget gives them.
// The pipe that stops the loop is a flag shared by the pipe's two ends.

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.jalbevia.DevicePaths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.alvanor.lanberex.conn.system.HidgReader")
public class ShadowHidgReader {
    /** Where the car's output reports come in: the gadget path with ".out". */
    public static String hostReports() {
        return DevicePaths.path("/dev/hidg0") + ".out";
    }

    private static final AtomicInteger nextFd = new AtomicInteger(100);
    private static final Map<Integer, AtomicBoolean> pipes = new ConcurrentHashMap<>();
    /** How far the car's reports were read, so that a restarted loop takes only new ones. */
    private static final Map<String, Long> readUpTo = new ConcurrentHashMap<>();

    @RealObject
    private HidgReader reader;

    @Implementation
    protected int[] openNativePipe() {
        int fd = nextFd.getAndAdd(2);
        AtomicBoolean stop = new AtomicBoolean(false);
        pipes.put(fd, stop);
        pipes.put(fd + 1, stop);
        return new int[] {fd, fd + 1};
    }

    @Implementation
    protected void stopHidgSelectLoop(int pipe) {
        AtomicBoolean stop = pipes.get(pipe);
        if (stop != null) {
            stop.set(true);
        }
    }

    @Implementation
    protected void closeNativePipe(int[] fds) {
        for (int fd : fds) {
            pipes.remove(fd);
        }
    }

    /** Reads one report at a time into buffer from offset 1 and hands its length to onNativeDataIn. */
    @Implementation
    protected void nativeReadLoop(ByteBuffer buffer, int size, int[] fds) {
        AtomicBoolean stop = pipes.get(fds[0]);
        String path = hostReports();
        try {
            while (stop != null && !stop.get()) {
                File file = new File(path);
                long pos = readUpTo.getOrDefault(path, 0L);
                if (file.length() < pos) {
                    pos = 0; // the car made the file anew
                }
                int length = 0;
                if (file.length() > pos) {
                    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                        in.seek(pos);
                        int id = in.read();
                        length = 1 + HidgReader.payloadLength((byte) id);
                        if (length > size - 1 || pos + length > file.length()) {
                            length = (int) Math.min(size - 1, file.length() - pos);
                        }
                        byte[] report = new byte[length];
                        report[0] = (byte) id;
                        in.readFully(report, 1, length - 1);
                        for (int i = 0; i < length; i++) {
                            buffer.put(1 + i, report[i]);
                        }
                    }
                    readUpTo.put(path, pos + length);
                    reader.onNativeDataIn(length);
                } else {
                    Thread.sleep(2);
                }
            }
        } catch (Exception e) {
            // the loop ends as the native's does when the gadget goes away
        }
    }
}
