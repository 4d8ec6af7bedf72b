/*
 * Drives the HID-gadget iAP2 link end to end: the service reads and writes report files under a
 * temporary device root, while Iap2Peer plays the car on the same gadget path. Each test starts
 * the peer, then sends the start broadcast so the service's HidgReader begins talking. Assertions
 * wait on packets the peer records in received. setUp must set the root property before the
 * service and the peer are built; tearDown stops the peer before destroying the service and clears
 * the property.
 */
package com.alvanor.lanberex.conn.system;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alvanor.lanberex.conn.LorlaNorService;

import headunit.Iap2Peer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.jalbevia.DevicePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** iAP2 over the USB HID gadget: the car (Iap2Peer) on the gadget's report files. */
@RunWith(RobolectricTestRunner.class)
public class HidgReaderTest {
    private ServiceController<LorlaNorService> service;
    private Iap2Peer peer;

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("hidg").toFile();
        new File(root, "dev").mkdirs();
        // Set before the service is built and the gadget path is resolved, so both see the
        // temporary root.
        System.setProperty("lanberex.device.root", root.getPath());
        service = Robolectric.buildService(LorlaNorService.class).create();
        peer = Iap2Peer.onHidGadget(DevicePaths.path("/dev/hidg0"), ShadowHidgReader.hostReports());
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
        service.destroy();
        System.clearProperty("lanberex.device.root");
    }

    private void broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hidIapStartRunsTheLinkUpToAnAcknowledgedMessage() throws Exception {
        peer.start();
        broadcast("android.intent.action.pc.PC_HID_IAP_START");

        // identified and authenticated: the car's X.509 (ECDSA) certificate gives a 32-byte challenge
        assertNotNull(peer.await(0x1D02, 5000));
        Iap2Peer.Packet challenge = peer.await(0xAA02, 5000);
        assertNotNull(challenge);
        assertEquals(32, challenge.params().get(0).length);
        assertNotNull(peer.await(0xAA05, 5000));

        // a message the box only acknowledges: its link ACK names the message's sequence number
        int before = peer.received.size();
        peer.sendMessage(0xAE02, new byte[0]);
        int seq = peer.lastSentSeq();
        // The index check skips any matching ACK received before this message was sent, so only an
        // acknowledgement that arrived after it counts.
        assertNotNull(peer.await(p -> p.data.length == 9 && p.ack() == seq && peer.received.indexOf(p) >= before, 5000));
        peer.sendMessage(0xAE03, new byte[0]);
        int seq2 = peer.lastSentSeq();
        assertNotNull(peer.await(p -> p.data.length == 9 && p.ack() == seq2, 5000));

        broadcast("android.intent.action.pc.PC_USB_STATE_DISCONNECTED");
        HidgReader reader = service.get().hidgReader;
        // Polls up to 500 times at 10 ms, about 5 seconds, for the reader's running flag to drop
        // after the disconnect broadcast.
        for (int i = 0; i < 500 && reader.running.get(); i++) {
            Thread.sleep(10);
        }
        assertFalse(reader.running.get());
    }

    @Test
    public void aPacketWithABadHeaderChecksumIsDropped() throws Exception {
        peer.corruptNext = true; // the link sync after the detect
        peer.start();
        broadcast("android.intent.action.pc.PC_HID_IAP_START");

        assertNotNull(peer.await(Iap2Peer.Packet::isDetect, 5000));
        // With the corrupted packet dropped, no packet with control bit 0x80 arrives within 500
        // ms; sending the sync again then gets one through.
        assertNull(peer.await(p -> (p.control() & 0x80) != 0, 500));
        peer.sendSyn();
        assertNotNull(peer.await(p -> (p.control() & 0x80) != 0, 5000));
    }
}
