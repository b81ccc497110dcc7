package com.solrivia.ads.adapter.applovin;

import androidx.annotation.Nullable;

/**
 * Picks the one load path that reports an ad as loaded: with optimistic load on, the bid success;
 * otherwise the creative load.
 */
class OptimisticMediationLoad {

    private OptimisticMediationLoad() {}

    /** A remote flag is on only for "true", in any case; null and any other value are off. */
    static boolean isFlagEnabled(@Nullable String flagValue) {
        return "true".equalsIgnoreCase(flagValue);
    }

    /**
     * Each load calls both this and onCreativeLoaded with the same flag value, so reportLoaded
     * runs from exactly one of them for that load.
     */
    static void onBidSuccess(boolean optimisticLoad, Runnable reportLoaded) {
        if (optimisticLoad) {
            reportLoaded.run();
        }
    }

    static void onCreativeLoaded(boolean optimisticLoad, Runnable reportLoaded) {
        if (!optimisticLoad) {
            reportLoaded.run();
        }
    }
}
