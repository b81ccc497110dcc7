/*
 * Turns a Google mediation interstitial request into a Solrivia InterstitialAd and reports the
 * outcome through the Google load callback. load() resolves the placement ID, creates the ad on
 * the UI thread and wires the failure and loaded listeners. It then starts the bid. The loaded
 * event and the bid result each hand a success report to OptimisticMediationLoad, and the callback
 * Google returns becomes interstitialAdCallback. showAd() later posts showOnMain(), which attaches
 * the show-time listeners and calls show(). Close and every failure path end in destroy(), which
 * releases the SDK ad but keeps interstitialAdCallback.
 */
package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadResult;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import kotlin.Unit;

/**
 * Bridges one Solrivia interstitial into a Google mediation interstitial request; volatile fields
 * are shared between load, show, SDK callbacks and destroy.
 */
class SolriviaGoogleAdsAdapterInterstitial implements MediationInterstitialAd {

    private static final String TAG = SolriviaGoogleAdsAdapterInterstitial.class.getSimpleName();
    /**
     * Message used when a show is attempted with no SDK ad held, either before load() created it
     * or after destroy().
     */
    private static final String ERROR_AD_NOT_LOADED = "Interstitial ad not loaded";

    /**
     * Created on the UI thread in load() and nulled by destroy(); showOnMain reads it once into a
     * local.
     */
    private volatile InterstitialAd interstitialAd;
    /**
     * Set from callback.onSuccess on the UI thread. It is the only route for show-time events back
     * to Google, and destroy() leaves it in place.
     */
    private volatile MediationInterstitialAdCallback interstitialAdCallback;

    private final MediationInterstitialAdConfiguration configuration;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback;
    private final SdkPlugin mediation;
    /**
     * Computed once, so load and show errors share one domain.
     */
    private final String errorDomain;

    SolriviaGoogleAdsAdapterInterstitial(
            @NonNull MediationInterstitialAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }

    /**
     * The ad is built from the application context, so, unlike the banner, this path needs no
     * Activity check.
     */
    void load() {
        Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial bid start");
        GoogleAdsAdapterConstants.logAdapterCall("adapter-load", mediation, GoogleAdsAdapterConstants.FORMAT_INTERSTITIAL);
        // PLACEMENT_ID_KEY wins, and PARAMETER_KEY is read only when it is absent. If both are
        // missing, null goes on to LoadParamsBuilder.build.
        String placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        if (placementId == null) {
            placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);
        }
        String finalPlacementId = placementId;

        UIThread.runOnUiThread(() -> {
            interstitialAd = new InterstitialAd(configuration.getContext().getApplicationContext());
            LoadParams loadParams = LoadParamsBuilder.build(finalPlacementId);
            // During loading, failures go to onLoadFailed and the load callback. showOnMain later
            // replaces this listener with onShowFailed, so show errors reach the show callback
            // instead.
            interstitialAd.setOnFailed(this::onLoadFailed);

            // Read once and captured by both the loaded listener and the bid handler, so both use
            // the same value.
            boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);
            interstitialAd.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () -> {
                    Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial loaded");
                    UIThread.runOnUiThread(() -> interstitialAdCallback = callback.onSuccess(this));
                });
                return Unit.INSTANCE;
            });
            // The load starts last, so both listeners are in place before any result can arrive.
            interstitialAd.load(loadParams, it -> onBidResult(optimisticLoad, it));
        });
    }

    @Override
    public void showAd(@NonNull Context context) {
        GoogleAdsAdapterConstants.logAdapterCall("adapter-show", mediation, GoogleAdsAdapterConstants.FORMAT_INTERSTITIAL);
        UIThread.runOnUiThread(this::showOnMain);
    }

    void showOnMain() {
        // Read once into a local, so a destroy() after the null check cannot turn the reference
        // null before show().
        InterstitialAd ad = interstitialAd;
        // With no ad held, the failure goes to the Google show callback if one exists; otherwise
        // only the log records it.
        if (ad == null) {
            Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial failed to show " + ERROR_AD_NOT_LOADED);
            MediationInterstitialAdCallback cb = interstitialAdCallback;
            if (cb != null) {
                cb.onAdFailedToShow(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_NOT_LOADED, ERROR_AD_NOT_LOADED, errorDomain));
            }
            return;
        }

        // Listeners are set at show time, just before show(). Impression is reported before
        // opened, within one UI task.
        ad.setOnDisplayed(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial displayed");
            if (interstitialAdCallback != null) {
                UIThread.runOnUiThread(() -> {
                    interstitialAdCallback.reportAdImpression();
                    interstitialAdCallback.onAdOpened();
                });
            }
            return Unit.INSTANCE;
        });
        ad.setOnClicked(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial clicked");
            if (interstitialAdCallback != null) {
                UIThread.runOnUiThread(() -> interstitialAdCallback.reportAdClicked());
            }
            return Unit.INSTANCE;
        });
        ad.setOnClosed(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial closed");
            // The close report is posted before destroy() runs. destroy() does not touch
            // interstitialAdCallback, so the posted task still finds the callback.
            if (interstitialAdCallback != null) {
                UIThread.runOnUiThread(() -> interstitialAdCallback.onAdClosed());
            }
            destroy();
            return Unit.INSTANCE;
        });
        ad.setOnFailed(this::onShowFailed);
        ad.show();
    }

    /**
     * Releases the SDK ad, which drops its events; the Google callback stays, so a later show
     * reports code 2.
     */
    void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /**
     * Reports ERROR_CODE_SHOW_FAILED through the show callback, not the load callback, then
     * releases the ad. With no callback, only the log records the failure.
     */
    private Unit onShowFailed(String error) {
        Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial failed to show " + error);
        if (interstitialAdCallback != null) {
            UIThread.runOnUiThread(() ->
                    interstitialAdCallback.onAdFailedToShow(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_SHOW_FAILED, error, errorDomain))
            );
        }
        destroy();
        return Unit.INSTANCE;
    }

    private Unit onBidResult(boolean optimisticLoad, @NonNull InterstitialLoadResult interstitialResult) {
        // All handling runs in one UI-thread task, including the success report given to
        // OptimisticMediationLoad, so the callback is assigned directly with no second post. A
        // result that is neither success nor failure is reported as ERROR_UNKNOWN.
        UIThread.runOnUiThread(() -> {
            if (interstitialResult instanceof InterstitialLoadSuccess) {
                Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial bid success optimistic_load=" + optimisticLoad);
                OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                        interstitialAdCallback = callback.onSuccess(this)
                );
            } else {
                String error = interstitialResult instanceof InterstitialLoadFailure
                        ? ((InterstitialLoadFailure) interstitialResult).getError()
                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;
                Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial bid failure " + error);
                callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain));
                destroy();
            }
        });
        return Unit.INSTANCE;
    }

    private Unit onLoadFailed(@NonNull String error) {
        Log.i(TAG, "SolriviaAdapterGoogleAds Interstitial failure " + error);
        // The failure report is posted to the UI thread, while destroy() runs on the calling
        // thread without waiting for that report.
        UIThread.runOnUiThread(() ->
                callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain))
        );
        destroy();
        return Unit.INSTANCE;
    }

}
