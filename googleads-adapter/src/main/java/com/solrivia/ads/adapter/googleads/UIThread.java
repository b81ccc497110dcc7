package com.solrivia.ads.adapter.googleads;

import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches code to the Android main (UI) thread.
 */
public class UIThread {

    private static Handler handler;

    /** Lazily creates the shared main-looper handler once, under a lock, and reuses it. */
    private static synchronized Handler mainHandler() {
        // Created lazily under the class lock so one handler is shared and never built twice.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Runs the given action on the Android main thread. If the current thread is already the
     * main thread the action is executed synchronously; otherwise the action is posted to the
     * main looper.
     *
     * @param action the action to execute; must be non-null.
     */
    public static void runOnUiThread(Runnable action) {
        Runnable safe = guard(action);
        // Running inline on the main thread keeps the call order for callers already on it; from
        // other threads the action is queued.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            safe.run();
        } else {
            mainHandler().post(safe);
        }
    }

    /**
     * Always posts the given action to the Android main thread, never running it synchronously.
     *
     * @param action the action to post; must be non-null.
     */
    public static void runOnUiThreadAsync(Runnable action) {
        mainHandler().post(guard(action));
    }

    /**
     * Wraps an action so that a thrown exception is contained instead of propagating.
     *
     * On failure it reports an "adapter-callback-failed" event with the error and its top frame.
     */
    static Runnable guard(Runnable action) {
        return () -> {
            try {
                action.run();
            } catch (Throwable t) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("adapter", "googleads");
                    params.put("error", t.toString());
                    StackTraceElement[] st = t.getStackTrace();
                    // A throwable can have an empty stack trace, so the top frame is added only
                    // when one exists.
                    if (st.length > 0) {
                        params.put("at", st[0].toString());
                    }
                    // Sending the event can itself throw; that failure is swallowed so the guard
                    // never throws.
                    SolriviaMobile.sendEvent("adapter-callback-failed", params, LogSource.KOTLIN);
                } catch (Throwable ignored) {
                    // Reporting failures are ignored.
                }
            }
        };
    }
}
