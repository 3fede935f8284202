package dk.alnolin.cubb.logging;

/**
 * A destination for LDSDKLogger's messages, one method per level.
 */
public interface CustomLogger {
    void verbose(String message);
    void debug(String message);
    void info(String message);
    void warn(String message);
    void error(String message);
    void error(String message, Throwable e);
    void fatal(String message);
    void fatal(String message, Throwable e);
}
