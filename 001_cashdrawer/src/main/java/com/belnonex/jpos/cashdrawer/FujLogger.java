/*
 * Static helpers that send info, error and debug messages to one java.util.logging logger at
 * levels INFO, SEVERE and FINE.
 */
package com.belnonex.jpos.cashdrawer;

import java.util.logging.Logger;

/**
 * Log of the cash drawer service, through java.util.logging.
 */
public class FujLogger {
    private static final Logger logger = Logger.getLogger("com.belnonex.jpos.cashdrawer");

    public static void LogInfo(String message) {
        logger.info(message);
    }

    public static void LogError(String message) {
        logger.severe(message);
    }

    public static void LogDebug(String message) {
        // FINE is below the default INFO threshold, so debug messages are dropped unless the
        // logging configuration lowers it.
        logger.fine(message);
    }
}
