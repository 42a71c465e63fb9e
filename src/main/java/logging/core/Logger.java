/*
 * Static wrappers that forward each message to Timber: debug and log both write at debug level,
 * and warn and warning both write at warn level.
 */
package logging.core;

import timber.log.Timber;

/**
 * Static logging calls passed on to Timber. A tag argument is set as Timber's tag for that one
 * message.
 */
public class Logger {

    /**
     * Private, so the class only offers static calls.
     */
    private Logger() {
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void debug(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public static void log(String message) {
        Timber.d(message);
    }

    public static void log(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    /**
     * Behaves the same as the two-argument log.
     */
    public static void logWithTag(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void warning(String message) {
        Timber.w(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void error(String tag, String message) {
        Timber.tag(tag).e(message);
    }

    public static void exception(Throwable throwable) {
        // Passes the throwable itself, so Timber logs it with its stack trace at error level.
        Timber.e(throwable);
    }
}
