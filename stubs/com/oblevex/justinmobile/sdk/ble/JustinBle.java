// Stand-in for the Salto JustinBle SDK's entry point (com.oblevex.justinmobile.sdk.ble.JustinBle).
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Opens the Salto locks in range (SaltoLock). An opening scans for a lock, connects to one that
 * accepts the key (or else to the first one found, which rejects it) and presents the key. It runs
 * on its own thread; the callbacks are called there.
 */
public class JustinBle {
    static final long SCAN_TIMEOUT_MS = 5000;
    static final long SCAN_INTERVAL_MS = 100;

    private static JustinBle instance;

    private boolean opening;

    private JustinBle() {
    }

    public static synchronized JustinBle getInstance(Context context) {
        if (instance == null) {
            instance = new JustinBle();
        }
        return instance;
    }

    public void startOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks callbacks, LockOpeningParams params) throws JustinException {
        synchronized (this) {
            if (opening) {
                throw new JustinException(JustinException.ERROR_BUSY, "An opening is already running");
            }
            opening = true;
        }
        Thread thread = new Thread(() -> open(mobileKey, callbacks, params), "JustinBleOpening");
        thread.setDaemon(true);
        thread.start();
    }

    private void open(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks callbacks, LockOpeningParams params) {
        SaltoLock lock = null;
        Result result = null;
        long deadline = System.currentTimeMillis() + SCAN_TIMEOUT_MS;
        try {
            while (lock == null && System.currentTimeMillis() < deadline) {
                for (SaltoLock candidate : SaltoLock.locksInRange()) {
                    if (candidate.accepts(mobileKey.getKey())) {
                        lock = candidate;
                        break;
                    }
                    if (lock == null) {
                        lock = candidate;
                    }
                }
                if (lock == null) {
                    Thread.sleep(SCAN_INTERVAL_MS);
                }
            }
            if (lock != null) {
                result = lock.present(mobileKey.getKey(), params.getOpeningMode());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                opening = false;
            }
        }
        if (result == null) {
            callbacks.onFailure(new JustinException(JustinException.ERROR_NO_LOCK_FOUND, "No lock found in range"));
            return;
        }
        callbacks.onPeripheralFound();
        callbacks.onSuccess(result);
    }
}
