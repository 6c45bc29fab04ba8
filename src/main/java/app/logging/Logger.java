/*
 * Every method forwards at once to the static org.tinylog.Logger method of a fixed level and adds
 * nothing of its own. The many names are aliases of four levels: debug, info, warn and error. They
 * differ only in the order of their parameters. Each wrapper reorders its arguments into tinylog's
 * (message, arguments) or (throwable, message, arguments) form. The class keeps no state.
 */
package app.logging;

/**
 * The app's one logging facade over tinylog 2. Messages use tinylog's {} placeholders. Where a
 * method takes an Object[] first, those are the arguments of the message that follows.
 */
public final class Logger {

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private Logger() {
    }

    public static void debug(String message) {
        org.tinylog.Logger.debug(message);
    }

    public static void debug(Object[] arguments, String message) {
        org.tinylog.Logger.debug(message, arguments);
    }

    public static void info(String message) {
        org.tinylog.Logger.info(message);
    }

    public static void info(Object[] arguments, String message) {
        org.tinylog.Logger.info(message, arguments);
    }

    /**
     * infoFormat, logFormat, logFormatted, log(Object[], String) and info(Object[], String) all
     * make the same info call.
     */
    public static void infoFormat(Object[] arguments, String message) {
        org.tinylog.Logger.info(message, arguments);
    }

    /**
     * Despite the generic name, log with a plain message logs at info level.
     */
    public static void log(String message) {
        org.tinylog.Logger.info(message);
    }

    public static void log(Object[] arguments, String message) {
        org.tinylog.Logger.info(message, arguments);
    }

    /**
     * This log overload takes a Throwable first and logs at error level, unlike the other two log
     * overloads.
     */
    public static void log(Throwable exception, String message, Object... arguments) {
        org.tinylog.Logger.error(exception, message, arguments);
    }

    public static void logInfo(String message) {
        org.tinylog.Logger.info(message);
    }

    public static void logFormat(Object[] arguments, String message) {
        org.tinylog.Logger.info(message, arguments);
    }

    public static void logFormatted(Object[] arguments, String message) {
        org.tinylog.Logger.info(message, arguments);
    }

    public static void warn(String message) {
        org.tinylog.Logger.warn(message);
    }

    public static void warn(Object[] arguments, String message) {
        org.tinylog.Logger.warn(message, arguments);
    }

    public static void warnFormatted(Object[] arguments, String message) {
        org.tinylog.Logger.warn(message, arguments);
    }

    public static void warnWithArgs(Object[] arguments, String message) {
        org.tinylog.Logger.warn(message, arguments);
    }

    public static void logWarning(String message) {
        org.tinylog.Logger.warn(message);
    }

    public static void error(String message) {
        org.tinylog.Logger.error(message);
    }

    /**
     * The message comes first in this signature but is passed after the exception, as tinylog
     * expects.
     */
    public static void error(String message, Throwable exception) {
        org.tinylog.Logger.error(exception, message);
    }

    /**
     * The varargs fill the {} placeholders in order. errorFormatted, exceptionFormat and
     * logExceptionFormat with a Throwable first make this same call.
     */
    public static void error(Throwable exception, String message, Object... arguments) {
        org.tinylog.Logger.error(exception, message, arguments);
    }

    public static void errorFormat(Object[] arguments, String message) {
        org.tinylog.Logger.error(message, arguments);
    }

    public static void errorFormatted(Object[] arguments, String message) {
        org.tinylog.Logger.error(message, arguments);
    }

    public static void errorFormatted(Throwable exception, String message, Object... arguments) {
        org.tinylog.Logger.error(exception, message, arguments);
    }

    public static void errorWithArgs(Object[] arguments, String message) {
        org.tinylog.Logger.error(message, arguments);
    }

    public static void logError(String message) {
        org.tinylog.Logger.error(message);
    }

    public static void logError(String message, Throwable exception) {
        org.tinylog.Logger.error(exception, message);
    }

    /**
     * exception, logException, logError(String, Throwable) and error(String, Throwable) all
     * produce the same error call.
     */
    public static void exception(String message, Throwable exception) {
        org.tinylog.Logger.error(exception, message);
    }

    public static void exceptionFormat(Throwable exception, String message, Object... arguments) {
        org.tinylog.Logger.error(exception, message, arguments);
    }

    public static void logException(String message, Throwable exception) {
        org.tinylog.Logger.error(exception, message);
    }

    public static void logExceptionFormat(Throwable exception, String message, Object... arguments) {
        org.tinylog.Logger.error(exception, message, arguments);
    }
}
