/*
 * Runs callbacks on the Android main thread, wrapping each one so that any throwable is reported
 * as an "adapter-callback-failed" event instead of propagating. runOnUiThread runs inline when
 * already on the main thread and posts otherwise. runOnUiThreadAsync always posts, so it runs
 * after the current main-thread work even when called from that thread. One main-looper Handler is
 * created lazily and shared.
 */
package com.solrivia.ads.adapter.applovin;

import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to help run code on the main/UI thread.
 */
public class UIThread {
    private static Handler handler;

    /**
     * Synchronized so that concurrent first calls create only one Handler.
     */
    private static synchronized Handler mainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    public static void runOnUiThread(Runnable action) {
        Runnable safe = guard(action);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            safe.run();
        } else {
            mainHandler().post(safe);
        }
    }

    public static void runOnUiThreadAsync(Runnable action) {
        mainHandler().post(guard(action));
    }

    // Never let an adapter callback crash the host app -- swallow the throwable and report it via SolriviaMobile.
    static Runnable guard(Runnable action) {
        return () -> {
            try {
                action.run();
            } catch (Throwable t) {
                // Reporting is wrapped as well, so a failure while building or sending the event
                // is also discarded.
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("adapter", "applovin");
                    params.put("error", t.toString());
                    StackTraceElement[] stack = t.getStackTrace();
                    if (stack.length > 0) {
                        params.put("at", stack[0].toString());
                    }
                    SolriviaMobile.sendEvent("adapter-callback-failed", params, LogSource.APPLOVIN_ADAPTER);
                } catch (Throwable ignored) {
                }
            }
        };
    }
}
