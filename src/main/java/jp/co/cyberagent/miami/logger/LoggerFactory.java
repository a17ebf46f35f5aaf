/*
 * Static factory with no instances: the Class overload delegates to MiamiLogger.getLogger, while
 * the String overload builds a new MiamiLogger on every call.
 */
package jp.co.cyberagent.miami.logger;

/**
 * Hands out the "General" loggers that the app's classes log through, one tag each.
 */
public class LoggerFactory {
    private LoggerFactory() {}

    public static MiamiLogger getGeneral(Class<?> c) {
        return MiamiLogger.getLogger(c);
    }

    public static MiamiLogger getGeneral(String tag) {
        return new MiamiLogger(tag);
    }
}
