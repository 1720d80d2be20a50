/*
 * Stand-in for Oracle SOA Suite's socket adapter: its debug log, here a java.util.logging logger.
 */
package oracle.tip.adapter.socket;

import java.util.logging.Logger;

public class SocketLogger {

    private static final Logger LOGGER = Logger.getLogger("oracle.tip.adapter.socket");

    public static void logDebug(String mensaje) {
        LOGGER.fine(mensaje);
    }
}
