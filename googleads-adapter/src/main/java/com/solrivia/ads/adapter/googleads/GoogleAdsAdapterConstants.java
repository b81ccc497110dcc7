package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared constants and small cross-cutting helpers used by the Solrivia Google Mobile Ads adapter
 * classes.
 */
public class GoogleAdsAdapterConstants {

    private GoogleAdsAdapterConstants() {}

    // ---------------------------------------------------------------------
    // Server parameter keys
    // ---------------------------------------------------------------------

    public static final String PLACEMENT_ID_KEY = "placement_id";
    /**
     * Both keys are looked up in the server parameters when deriving the placement key.
     */
    public static final String PARAMETER_KEY = "parameter";

    // ---------------------------------------------------------------------
    // Ad formats and error domains
    // ---------------------------------------------------------------------

    static final String FORMAT_BANNER = "banner";
    static final String FORMAT_INTERSTITIAL = "interstitial";
    static final String FORMAT_REWARDED = "rewarded";

    /**
     * Errors reported for GAM ads and for AdMob ads are told apart by these domains; see
     * errorDomainFor.
     */
    static final String ERROR_DOMAIN_ADMOB = "Solrivia-AdMob";
    static final String ERROR_DOMAIN_GAM = "Solrivia-GAM";

    /**
     * Error message used when an Activity context is required but not available.
     */
    static final String ERROR_REQUIRES_ACTIVITY_CONTEXT = "Solrivia requires Activity context";

    static final String ERROR_UNKNOWN = "Unknown error";

    // ---------------------------------------------------------------------
    // Error codes
    // ---------------------------------------------------------------------

    static final int ERROR_CODE_CONTEXT = 0;

    /**
     * Codes 0 to 3 are reported under the domain from errorDomainFor, so the same code has
     * separate meanings for AdMob and GAM only through the domain.
     */
    static final int ERROR_CODE_LOAD_FAILED = 1;

    static final int ERROR_CODE_NOT_LOADED = 2;

    static final int ERROR_CODE_SHOW_FAILED = 3;

    // ---------------------------------------------------------------------
    // Unsupported ad format
    // ---------------------------------------------------------------------

    /**
     * Error code for an unsupported ad format.
     */
    static final int ERROR_CODE_AD_TYPE_NOT_SUPPORTED = 103;

    /**
     * Reason string paired with {@link #ERROR_CODE_AD_TYPE_NOT_SUPPORTED}.
     */
    static final String ERROR_AD_TYPE_NOT_SUPPORTED = "Not supported";

    // ---------------------------------------------------------------------
    // Reward defaults
    // ---------------------------------------------------------------------

    /**
     * Default reward type.
     */
    static final String REWARD_TYPE_DEFAULT = "";

    /**
     * Default reward amount.
     */
    static final int REWARD_AMOUNT_DEFAULT = 1;

    // ---------------------------------------------------------------------
    // Logging / source attribution
    // ---------------------------------------------------------------------

    /**
     * Sends an event with the mediation name and {@code format} (one of the {@code FORMAT_*} constants)
     * under the {@link LogSource} matching the adapter's {@link SdkPlugin}.
     */
    static void logAdapterCall(String message, SdkPlugin sdkPlugin, String format) {
        Map<String, Object> params = new HashMap<>();
        // The mediation and format travel as event params; the log source separately marks GAM
        // versus AdMob.
        params.put("mediation", sdkPlugin.getPluginName());
        params.put("format", format);
        SolriviaMobile.sendEvent(
                message,
                params,
                sdkPlugin == SdkPlugin.GAM ? LogSource.GAM_ADAPTER : LogSource.ADMOB_ADAPTER
        );
    }

    /**
     * Returns the error domain matching the plugin the ad was loaded for.
     */
    static String errorDomainFor(SdkPlugin sdkPlugin) {
        // Any plugin other than GAM maps to the AdMob domain.
        return sdkPlugin == SdkPlugin.GAM ? ERROR_DOMAIN_GAM : ERROR_DOMAIN_ADMOB;
    }
}
