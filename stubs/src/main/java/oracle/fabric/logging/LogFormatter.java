/*
 * Stand-in for Oracle SOA Suite's logging: gives a logger a plain one-line format.
 */
package oracle.fabric.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFormatter extends Formatter {

    public String format(LogRecord registro) {
        return registro.getLevel() + " " + registro.getLoggerName() + ": " + formatMessage(registro)
                + System.lineSeparator();
    }

    public static void configFormatter(Logger logger) {
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new ConsoleHandler());
            logger.setUseParentHandlers(false);
        }
        for (Handler handler : logger.getHandlers()) {
            handler.setFormatter(new LogFormatter());
        }
    }
}
