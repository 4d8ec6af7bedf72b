/*
 * Returns the system property's value when it is set, and otherwise the given name: name("usb0")
 * gives "usb0" unless lanberex.link.usb0 is set.
 */
package app.bonjour;

/**
 * The network interface the car link runs on, by the name the code gives it ("usb0" for the USB
 * link, "wlan0" for Wi-Fi): that name, or the one the system property {@code lanberex.link.<name>}
 * gives (the start and the tests point it at the interface of the head-unit stand-in's link).
 */
public final class LinkInterface {
    private LinkInterface() {
    }

    public static String name(String written) {
        return System.getProperty("lanberex.link." + written, written);
    }
}
