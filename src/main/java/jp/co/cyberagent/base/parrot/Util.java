/*
 * Static-only helper holding the device address lookup; the private constructor prevents
 * instances.
 */
package jp.co.cyberagent.base.parrot;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Helpers of the Parrot purchase client.
 */
class Util {

    private Util() {
    }

    /**
     * The first address of this device that is not a loopback one: IPv4 when useIPv4 is true,
     * else IPv6 (upper case, without its zone). An empty string when there is none.
     */
    static String getIpAddress(boolean useIPv4) {
        try {
            // Walks every interface and every address on it in system order and returns on the
            // first match, so with several addresses the result depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 == isIPv4) {
                        String host = address.getHostAddress();
                        if (!isIPv4) {
                            // IPv6 text can end in a %zone suffix, e.g. fe80::1%wlan0 becomes
                            // FE80::1 after the cut and upper-casing.
                            int zone = host.indexOf('%');
                            // Locale.ENGLISH keeps upper-casing independent of the device locale.
                            host = (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.ENGLISH);
                        }
                        return host;
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // no interface to read
        }
        return "";
    }
}
