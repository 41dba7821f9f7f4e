/*
 * Extends InetSocketAddress with an integer id that defaults to 0, and formats addresses for logs.
 * equals is inherited, so the id plays no part in equality: two addresses with the same host and
 * port but different ids compare equal.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class ExtendedSocketAddress extends InetSocketAddress {

    private int id = 0;

    public ExtendedSocketAddress(String host, int port) {
        super(host, port);
    }

    public ExtendedSocketAddress(String host, int port, int ext) {
        super(host, port);
        id = ext;
    }

    public int getId() {
        return id;
    }

    /**
     * Format socket address and get string for logging.
     */
    public static String formatAddress(SocketAddress address) {
        String info = null;
        // The subclass check must come first, because an ExtendedSocketAddress is also an
        // InetSocketAddress. Any other type, and null, yields null. getHostName may trigger a
        // reverse name lookup.
        if (address instanceof ExtendedSocketAddress) {
            ExtendedSocketAddress eAddress = (ExtendedSocketAddress) address;
            info = "[" + eAddress.getHostName() + ":" + eAddress.getPort() + ":" + eAddress.getId() + "]";
        } else if (address instanceof InetSocketAddress) {
            InetSocketAddress iAddress = (InetSocketAddress) address;
            info = "[" + iAddress.getHostName() + ":" + iAddress.getPort() + "]";
        }
        return info;
    }
}
