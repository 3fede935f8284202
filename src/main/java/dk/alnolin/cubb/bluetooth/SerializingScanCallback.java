/*
 * Wraps a ScanCallback so that scan results, batches and failures reach it on the handler's
 * thread, not on the thread the system reports them on. Each of the three overrides posts a
 * Runnable that repeats the call with the same arguments, and the handler's queue keeps their
 * order.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.List;

/**
 * Hands each scan callback on to the wrapped callback on the handler's thread.
 */
public class SerializingScanCallback extends ScanCallback {
    private final Handler handler;
    private final ScanCallback callback;

    public SerializingScanCallback(Handler handler, ScanCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanResult(callbackType, result);
            }
        });
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        // The list itself is handed over uncopied, and the wrapped callback reads it only when the
        // Runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBatchScanResults(results);
            }
        });
    }

    @Override
    public void onScanFailed(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFailed(errorCode);
            }
        });
    }
}
