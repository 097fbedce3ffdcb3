/*
 * Sends debug text to the shared nl.quarara logger at FINE level.
 */
package nl.quarara.jeelog;

import java.util.logging.Logger;

/**
 * The suite's log.
 */
public class Log {

    private static final Logger LOGGER = Logger.getLogger("nl.quarara");

    public static void debug(String message) {
        LOGGER.fine(message);
    }
}
