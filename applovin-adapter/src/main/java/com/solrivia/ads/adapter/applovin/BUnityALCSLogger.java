package com.solrivia.ads.adapter.applovin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;

/**
 * The ALCS logger, turned on by the "alcs_log_enabled" flag. It is activated once per process:
 * the first call keeps the application context and reports the activation; later calls do nothing.
 */
final class BUnityALCSLogger {

    static final BUnityALCSLogger INSTANCE = new BUnityALCSLogger();

    @Nullable
    private Context context;

    private BUnityALCSLogger() {}

    synchronized void activate(@NonNull Context context) {
        if (this.context != null) {
            return;
        }
        // Only the application context is kept, so this process-wide singleton never holds an
        // activity. A non-null context marks that activation has already run, which makes later
        // calls return early.
        this.context = context.getApplicationContext();
        SolriviaMobile.sendEvent("alcs-logger-activated", new HashMap<>(), LogSource.APPLOVIN_ADAPTER);
    }
}
