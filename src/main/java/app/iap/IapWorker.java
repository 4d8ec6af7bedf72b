/*
 * Runs until the session's running flag clears, and every wait is a 5 ms poll or a 10 ms sleep, so
 * the flag is noticed quickly. The reading and artwork loops hand their work to the session. The
 * writing loop's send numbers packets under the session's lock and records them under the
 * sentMessages lock.
 */
package app.iap;

import app.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * One of an IapSession's three loops, run while the session runs. Kind 0 reads: received packets
 * (byte arrays the transport puts on incomingQueue) go to handlePacket. Kind 1 writes: each packet
 * of outgoingQueue gets the next sequence number (urgent ones, acknowledgements, go out as they
 * are; a bare ACK carries the current number), the control session id when it has none, and its
 * header checksum; numbered packets are kept in sentMessages for a resend on EAK. Kind 2 feeds the
 * artwork transfers (consumePending).
 */
public final class IapWorker implements Runnable {
    public final IapSession session;
    public final int kind;

    public IapWorker(IapSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        IapSession s = session;
        try {
            while (s.running.get()) {
                if (kind == 0) {
                    // A null result only means 5 ms passed with nothing queued, and the loop goes
                    // round to check running again.
                    Object data = s.incomingQueue.poll(5L, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        PacketBuilder pb = new PacketBuilder();
                        pb.data = (byte[]) data;
                        s.handlePacket(pb);
                    }
                } else if (kind == 1) {
                    PacketBuilder pb = (PacketBuilder) s.outgoingQueue.poll(5L, TimeUnit.MILLISECONDS);
                    if (pb != null) {
                        send(s, pb);
                    }
                } else {
                    IapSession.consumePending(s);
                    Thread.sleep(10L);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's owner; the loop has already ended.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // Any other failure is logged and ends this loop for good.
            AppUtils.error(s.getTag(), e);
        }
    }

    static void send(IapSession s, PacketBuilder pb) {
        byte[] d = pb.data;
        if (pb.urgent) {
            if (d.length == 9) {
                d[5] = s.sendSeq;
                d[8] = PacketBuilder.checksum(d, 8, 0);
            }
            s.resendPacket(pb);
            return;
        }
        byte seq;
        synchronized (s) {
            // Taken under the session's lock so two senders never get the same number; the byte
            // wraps from 0xFF to 0x00.
            seq = (byte) (s.sendSeq + 1);
            s.sendSeq = seq;
        }
        d[5] = seq;
        // Messages built with session byte 0 get the control session id; datagrams already carry
        // their own session.
        if (d[7] == 0) {
            d[7] = s.controlSessionId;
        }
        // The header checksum covers the sequence and session bytes just changed, so it is redone;
        // the payload checksum stays valid.
        d[8] = PacketBuilder.checksum(d, 8, 0);
        // A later packet with the same wrapped number replaces the older entry.
        synchronized (s.sentMessages) {
            s.sentMessages.put(seq, pb);
        }
        s.resendPacket(pb);
    }
}
