/*
 * Runs tasks on one background thread that is started when the class loads. All post, delay and
 * remove calls go through the single shared Handler bound to that thread's looper.
 */
package dk.alnolin.cubb.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerHelper {
    private static final Handler mainHandler;

    static {
        HandlerThread handlerThread = new HandlerThread("CUBBHandlerThread", -3);
        // The thread must be started before getLooper, which waits for the running thread's looper
        // and gives null if the thread is not alive.
        handlerThread.start();

        mainHandler = new Handler(handlerThread.getLooper());
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void post(final Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    public static void postDelayed(final Runnable runnable, final long delay) {
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, delay);
        }
    }

    public static void removeCallbacks(final Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }
}
