/*
 * The static shortcuts v, d, i, w, e and f route SDK log calls into one shared instance. That
 * instance drops messages below a threshold level and sends each remaining message to every
 * registered CustomLogger. It starts with the Android logger registered and DEBUG as the
 * threshold, and setLogLevel and addCustomLogger change that shared state. The path that carries a
 * throwable handles only ERROR and FATAL, and it adds the Android logger back when the set is
 * empty.
 */
package dk.alnolin.cubb.logging;

import java.util.HashSet;
import java.util.Set;

public final class LDSDKLogger {

    public static LDSDKLogger getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Filtering in log compares ordinal(), not value. The two agree because the constants are
     * declared in value order.
     */
    public enum LoggerLevel {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4),
        FATAL(5),
        OFF(6);

        private final int value;

        LoggerLevel(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps an int to a level. Any value of 6 or more gives OFF, and 0 to 5 map one-to-one. A
         * negative number such as -1 falls to the default branch, which logs a warning and returns
         * VERBOSE.
         */
        public static LoggerLevel fromInteger(int value) {
            // OFF is the highest level, so anything at or above it maps to OFF
            if (value >= OFF.getValue()) {
                return OFF;
            }
            switch(value) {
                case 0:
                    return VERBOSE;
                case 1:
                    return DEBUG;
                case 2:
                    return INFO;
                case 3:
                    return WARN;
                case 4:
                    return ERROR;
                case 5:
                    return FATAL;
                default:
                    w(String.format("Reached default case when trying to determine LoggerLevel for value: %s. Level set to %s", value, VERBOSE.name()));
                    return VERBOSE;
            }
        }
    }

    /**
     * This is a HashSet, so adding the same logger twice registers it only once. The order in
     * which loggers receive a message is not defined.
     */
    private Set<CustomLogger> customLoggers = new HashSet<>();
    /**
     * Minimum level a message needs to pass. The constructor sets it to DEBUG, so VERBOSE messages
     * are dropped until the level is lowered.
     */
    private LoggerLevel loggerLevel = null;

    private LDSDKLogger() {
        customLoggers.add(DefaultAndroidCustomLogger.getInstance());
        loggerLevel = LoggerLevel.DEBUG;
    }

    /**
     * The level must not be null, because both log paths call ordinal() on it every time. Passing
     * OFF silences every shortcut, since none of them logs at OFF.
     */
    public void setLogLevel(LoggerLevel level) {
        loggerLevel = level;
    }

    /**
     * This class only ever adds loggers and never removes them, and every message that passes the
     * filter reaches all of them.
     */
    public void addCustomLogger(CustomLogger customLogger) {
        customLoggers.add(customLogger);
    }


    public LoggerLevel getLoggerLevel() {
        return loggerLevel;
    }

    /**
     * Use this if you need logs at the lowest (verbose) level. It won't typically be needed.
     */
    public static void v(String message) {
        log(LoggerLevel.VERBOSE, message);
    }

    public static void d(String message) {
        log(LoggerLevel.DEBUG, message);
    }

    public static void i(String message) {
        log(LoggerLevel.INFO, message);
    }

    public static void w(String message) {
        log(LoggerLevel.WARN, message);
    }

    public static void e(String message) {
        log(LoggerLevel.ERROR, message);
    }

    public static void e(String exceptionDescription, Exception e) {
        log(LoggerLevel.ERROR, exceptionDescription, e);
    }
    public static void f(String message) {
        log(LoggerLevel.FATAL, message);
    }

    public static void f(String exceptionDescription, Exception e) {
        log(LoggerLevel.FATAL, exceptionDescription, e);
    }
    /**
     * Messages are filtered based on the logger's level
     */
    private static void log(LoggerLevel logLevel, String message) {
        LDSDKLogger logger = getInstance();
        if (logLevel.ordinal() < logger.loggerLevel.ordinal()) {
            return;
        }
        Set<CustomLogger> customLoggers = logger.customLoggers;
        switch (logLevel) {
            case VERBOSE:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.verbose(message);
                }
                break;
            case DEBUG:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.debug(message);
                }
                break;
            case INFO:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.info(message);
                }
                break;
            case WARN:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.warn(message);
                }
                break;
            case ERROR:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.error(message);
                }
                break;
            case FATAL:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.fatal(message);
                }
                break;
        }
    }

    /**
     * Logs the given message together with a throwable, filtered by the logger's level.
     * Falls back to the default Android logger if no custom loggers are registered.
     */
    private static void log(LoggerLevel logLevel, String message, Throwable throwable) {
        LDSDKLogger logger = getInstance();
        if (logLevel.ordinal() < logger.loggerLevel.ordinal()) {
            return;
        }

        // The fallback changes the shared set itself, so the Android logger stays registered for
        // later calls on both log paths.
        if (logger.customLoggers.size() == 0) {
            logger.customLoggers.add(DefaultAndroidCustomLogger.getInstance());
        }
        Set<CustomLogger> customLoggers = logger.customLoggers;
        // Only ERROR and FATAL have branches here, and those are the only levels the e and f
        // overloads pass in.
        switch (logLevel) {
            case ERROR:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.error(message, throwable);
                }
                break;
            case FATAL:
                for (CustomLogger customLogger : customLoggers ) {
                    customLogger.fatal(message, throwable);
                }
                break;
        }
    }

    /**
     * Same lazy holder pattern as the loggers: the instance, with its default threshold and
     * Android logger, is built on the first getInstance call.
     */
    private static class Holder {
        static final LDSDKLogger INSTANCE = new LDSDKLogger();
    }
}
