/*
 * Runs one of a HidgReader's two long-lived loops on the current thread, chosen by mode: 0 runs
 * the read loop and any other value runs the write loop. Each branch names its thread and raises
 * the reader's matching active flag while the loop runs. The write loop opens the hidg0 device as
 * the reader's output stream. It then drains the reader's input queue into parseIncoming until the
 * reader's running flag is cleared.
 */
package app.jalbevia;

import com.alvanor.lanberex.conn.system.HidgReader;

import app.util.AppUtils;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public final class HidgLoopTask implements Runnable {
    public final int mode;
    public final HidgReader reader;

    @Override
    public final void run() {
        int mode = this.mode;
        HidgReader hidgReader = this.reader;
        switch (mode) {
            case 0:
                AppUtils.logDebug("HidgReader", "Start ReadLoop");
                Thread.currentThread().setName("HidgReadLoopThread");
                hidgReader.readerActive.set(true);
                // The shared read buffer is rewound and given a leading byte 1, so runReadLoop
                // receives it at position 1 with that byte already in place.
                ByteBuffer byteBuffer = hidgReader.readBuffer;
                ((Buffer) byteBuffer).position(0);
                byteBuffer.put((byte) 1);
                HidgReader.runReadLoop(hidgReader, byteBuffer, hidgReader.pipeFds);
                hidgReader.readerActive.set(false);
                AppUtils.logDebug("HidgReader", "Stop ReadLoop");
                return;
            default:
                AppUtils.logDebug("HidgReader", "Start WriteLoop");
                Thread.currentThread().setName("HidgWriteLoopThread");
                hidgReader.writerActive.set(true);
                try {
                    hidgReader.outputStream = new FileOutputStream(DevicePaths.path("/dev/hidg0"));
                    while (hidgReader.running.get()) {
                        // The 5 ms poll timeout makes the loop recheck running, so it exits within
                        // about 5 ms of the flag clearing even when the queue stays empty.
                        byte[] data = (byte[]) hidgReader.inputQueue.poll(5L, TimeUnit.MILLISECONDS);
                        if (data != null) {
                            HidgReader.parseIncoming(hidgReader, data, data.length);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including failing to open the device, ends the loop but still
                    // reaches the close below and the writerActive reset after it.
                    AppUtils.logThrowable("HidgReader", e);
                } finally {
                    FileOutputStream fileOutputStream = hidgReader.outputStream;
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                AppUtils.logDebug("HidgReader", "Stop WriteLoop");
                hidgReader.writerActive.set(false);
                return;
        }
    }

    public HidgLoopTask(HidgReader hidgReader, int mode) {
        this.mode = mode;
        this.reader = hidgReader;
    }
}
