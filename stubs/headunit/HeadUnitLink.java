package headunit;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

/**
 * Stand-in for the cable between the box and the car's head unit: a veth pair on this machine,
 * {@link #BOX} on the box's side and {@link #CAR} on the head unit's, each with its IPv6 link-local
 * address (the car link is IPv6 link-local, with mDNS multicast on it). Made with {@code ip} (root)
 * by {@link #up}, removed by {@link #down}; named after this process, so runs side by side each
 * have their own link. All traffic stays on the pair.
 */
public final class HeadUnitLink {
    /** The box's end: the interface the app's "usb0" setting (lanberex.link.usb0) names. */
    public static final String BOX = "hu" + ProcessHandle.current().pid();
    /** The head unit's end. */
    public static final String CAR = BOX + "c";

    private HeadUnitLink() {
    }

    /** Makes the pair if needed and returns the head unit's link-local address (scoped to CAR). */
    public static synchronized Inet6Address up() throws IOException, InterruptedException {
        // If only one of the two names is left over, ip link add still runs and fails on the
        // existing one, throwing IOException with ip's output.
        if (NetworkInterface.getByName(BOX) == null || NetworkInterface.getByName(CAR) == null) {
            run("ip", "link", "add", BOX, "type", "veth", "peer", "name", CAR);
            for (String name : new String[] {BOX, CAR}) {
                // no duplicate-address wait: the addresses are usable at once
                Files.write(Paths.get("/proc/sys/net/ipv6/conf/" + name + "/accept_dad"), "0".getBytes());
                run("ip", "link", "set", name, "multicast", "on", "up");
            }
        }
        // Each end gets its link-local address only after it is set up, so this polls every 50 ms
        // and gives up after 10 s.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            Inet6Address box = linkLocal(BOX);
            Inet6Address car = linkLocal(CAR);
            if (box != null && car != null) {
                return car;
            }
            if (System.currentTimeMillis() > end) {
                throw new IOException("no link-local address on " + BOX + "/" + CAR);
            }
            Thread.sleep(50L);
        }
    }

    /** The interface's IPv6 link-local address, or null. */
    public static Inet6Address linkLocal(String name) throws IOException {
        NetworkInterface ni = NetworkInterface.getByName(name);
        if (ni == null || !ni.isUp()) {
            return null;
        }
        Enumeration<InetAddress> addresses = ni.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
                return (Inet6Address) address;
            }
        }
        return null;
    }

    /** Removes the pair (both ends go with one). */
    public static synchronized void down() throws IOException, InterruptedException {
        if (NetworkInterface.getByName(BOX) != null) {
            run("ip", "link", "del", BOX);
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
    }
}
