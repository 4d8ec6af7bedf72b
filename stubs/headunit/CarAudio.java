package headunit;

// Stand-in for the head unit's microphone stream (telephony / speechRecognition): once the box's
// SETUP of an input audio stream names its dataPort, the car sends 16-bit mono PCM there over UDP,
// one 20 ms packet at a time, until stopped.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class CarAudio implements AutoCloseable {
    private final DatagramSocket socket = new DatagramSocket();
    private final Thread sender;
    private volatile boolean running = true;
    /** Packets sent so far. */
    public volatile int packets;

    /** Starts sending to the box's host:dataPort at sampleRate. */
    public CarAudio(InetAddress box, int dataPort, int sampleRate) throws IOException {
        byte[] pcm = new byte[sampleRate / 50 * 2];
        sender = new Thread(() -> {
            for (int n = 0; running; n++) {
                for (int i = 0; i < pcm.length; i += 2) {
                    // a 500 Hz tone
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 500 * (n * pcm.length / 2 + i / 2) / sampleRate));
                    pcm[i] = (byte) sample;
                    pcm[i + 1] = (byte) (sample >> 8);
                }
                try {
                    socket.send(new DatagramPacket(pcm, pcm.length, box, dataPort));
                    packets++;
                    // Sleeping 20 ms after each send makes the period a little over 20 ms, so
                    // fewer than sampleRate samples a second go out, unlike a microphone's clock.
                    Thread.sleep(20);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "headunit-mic");
        sender.setDaemon(true);
        sender.start();
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        sender.interrupt();
        sender.join();
        socket.close();
    }
}
