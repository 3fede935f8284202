/*
 * Sends each CustomLogger call to the Android system log under one fixed tag. Each level maps to
 * the matching Log method, and fatal maps to Log.wtf. There is one shared instance, and the
 * private constructor makes callers use getInstance.
 */
package dk.alnolin.cubb.logging;

import android.util.Log;

public class DefaultAndroidCustomLogger implements CustomLogger {

    private final String tag = "LWSDK";

    private DefaultAndroidCustomLogger(){}

    public static DefaultAndroidCustomLogger getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void verbose(String message) {
        Log.v(tag, message);
    }

    @Override
    public void debug(String message) {
        Log.d(tag, message);

    }

    @Override
    public void info(String message) {
        Log.i(tag, message);

    }

    @Override
    public void warn(String message) {
        Log.w(tag, message);

    }

    @Override
    public void error(String message) {
        Log.e(tag, message);

    }

    @Override
    public void error(String message, Throwable e) {
        Log.e(tag, message, e);

    }

    @Override
    public void fatal(String message) {
        Log.wtf(tag, message);
    }

    @Override
    public void fatal(String message, Throwable e) {
        Log.wtf(tag, message, e);
    }

    /**
     * The JVM loads the holder only when getInstance is first called, so the instance is created
     * then. Class initialization also makes sure it is created once, even across threads.
     */
    private static class Holder {
        static final DefaultAndroidCustomLogger INSTANCE = new DefaultAndroidCustomLogger();
    }
}
