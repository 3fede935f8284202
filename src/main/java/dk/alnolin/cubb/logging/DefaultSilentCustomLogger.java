/*
 * Implements CustomLogger with empty methods, so every message and throwable is thrown away.
 * Register it where no output is wanted. Like the Android logger, it has one shared instance,
 * created through a nested holder on the first getInstance call.
 */
package dk.alnolin.cubb.logging;

public class DefaultSilentCustomLogger implements CustomLogger {

    public static DefaultSilentCustomLogger getInstance() {
        return Holder.INSTANCE;
    }

    private DefaultSilentCustomLogger(){

    }

    @Override
    public void verbose(String message) {

    }

    @Override
    public void debug(String message) {

    }

    @Override
    public void info(String message) {

    }

    @Override
    public void warn(String message) {

    }

    @Override
    public void error(String message) {

    }

    @Override
    public void error(String message, Throwable e) {

    }

    @Override
    public void fatal(String message) {

    }

    @Override
    public void fatal(String message, Throwable e) {

    }

    private static class Holder {
        static final DefaultSilentCustomLogger INSTANCE = new DefaultSilentCustomLogger();
    }
}
