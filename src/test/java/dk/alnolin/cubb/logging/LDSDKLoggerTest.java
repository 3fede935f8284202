/*
 * Checks that LDSDKLogger's level decides which messages reach each added CustomLogger and
 * Android's log under the LWSDK tag, and how integers map to LoggerLevel.
 */
package dk.alnolin.cubb.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LDSDKLoggerTest {

    @Test
    public void theLevelFiltersWhatEachLoggerGets() {
        List<String> calls = new ArrayList<>();
        LDSDKLogger.getInstance().addCustomLogger(UnityHost.recorder(CustomLogger.class, calls));
        LDSDKLogger.getInstance().addCustomLogger(DefaultSilentCustomLogger.getInstance());
        // At WARN, debug and info are dropped. warn, error and fatal reach the recorder, and an
        // error's Throwable arrives as a second argument.
        LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.WARN);

        LDSDKLogger.d("debug");
        LDSDKLogger.i("info");
        LDSDKLogger.w("warn");
        LDSDKLogger.e("error", new Exception("cause"));
        LDSDKLogger.f("fatal");
        LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.OFF);
        LDSDKLogger.f("off");

        assertEquals(Arrays.asList("warn [warn]", "error [error, java.lang.Exception: cause]", "fatal [fatal]"), calls);
        // The same three messages also reach Android's log, the first at Log.WARN; the fatal
        // message logged under OFF is absent.
        List<ShadowLog.LogItem> android = ShadowLog.getLogsForTag("LWSDK");
        assertEquals(3, android.size());
        assertEquals(Log.WARN, android.get(0).type);
        assertEquals("warn", android.get(0).msg);
    }

    @Test
    public void levelsComeFromIntegers() {
        // 3 maps to WARN, a value above the range gives OFF and one below it gives VERBOSE.
        assertEquals(LDSDKLogger.LoggerLevel.WARN, LDSDKLogger.LoggerLevel.fromInteger(3));
        assertEquals(LDSDKLogger.LoggerLevel.OFF, LDSDKLogger.LoggerLevel.fromInteger(9));
        assertEquals(LDSDKLogger.LoggerLevel.VERBOSE, LDSDKLogger.LoggerLevel.fromInteger(-1));
    }
}
