// Stand-in for the host program that loads this module: the host's exception logging helpers.
package org.jalrenor.common;

import org.slf4j.Logger;

/**
 * Logs the stack trace at debug level when debug is on; otherwise only the message, at error or
 * warn level.
 */
public abstract class ExceptionLogUtils {

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }
}
