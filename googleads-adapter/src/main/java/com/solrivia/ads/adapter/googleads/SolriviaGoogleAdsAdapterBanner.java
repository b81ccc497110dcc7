/*
 * Turns a Google mediation banner request into a Solrivia BannerView load and reports the outcome
 * through the Google load callback. load() checks for an Activity context and picks the placement
 * ID. It then builds the view on the UI thread, wires the display, click, close, failure and
 * loaded listeners, and starts the bid. Both the loaded event and a successful bid hand a success
 * report, with the optimistic-load flag, to OptimisticMediationLoad. The callback Google returns
 * is kept in bannerAdCallback for impression, click and close reports. Failures and close end in
 * destroy().
 */
package com.solrivia.ads.adapter.googleads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadResult;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import kotlin.Unit;

/**
 * Bridges one Solrivia banner into a Google mediation banner request. Fields the SDK callbacks
 * touch are volatile because load, callbacks and destroy may run on different threads.
 */
class SolriviaGoogleAdsAdapterBanner implements MediationBannerAd {

    private static final String TAG = SolriviaGoogleAdsAdapterBanner.class.getSimpleName();

    /**
     * Assigned on the UI thread inside load(). It is null before that task runs and after
     * destroy(); getView() covers both cases.
     */
    private volatile BannerView bannerView;
    /**
     * Holds what callback.onSuccess returned. It stays null until success is reported, so earlier
     * display or click events are only logged.
     */
    private volatile MediationBannerAdCallback bannerAdCallback;

    private final MediationBannerAdConfiguration configuration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback;
    private final SdkPlugin mediation;
    /**
     * Computed once from the plugin, so every AdError this banner reports carries the same domain.
     */
    private final String errorDomain;

    SolriviaGoogleAdsAdapterBanner(
            @NonNull MediationBannerAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }

    /**
     * Returns at once. Only the context check and placement lookup run on the calling thread; the
     * rest is posted to the UI thread, and results arrive later through callback.
     */
    void load() {
        Log.i(TAG, "SolriviaAdapterGoogleAds Banner bid start");
        GoogleAdsAdapterConstants.logAdapterCall("adapter-load", mediation, GoogleAdsAdapterConstants.FORMAT_BANNER);
        Context context = configuration.getContext();
        // A non-Activity context fails right away, on the calling thread, before any view exists,
        // because BannerView is built from the Activity.
        if (!(context instanceof Activity)) {
            callback.onFailure(new AdError(
                    GoogleAdsAdapterConstants.ERROR_CODE_CONTEXT,
                    GoogleAdsAdapterConstants.ERROR_REQUIRES_ACTIVITY_CONTEXT,
                    errorDomain
            ));
            return;
        }

        Activity activity = (Activity) context;
        AdSize adSize = configuration.getAdSize();
        // Only width and height are copied from Google's size, so a 320x50 request becomes a
        // Solrivia AdSize(320, 50).
        com.solrivia.mobile.ads.AdSize bannerSize = new com.solrivia.mobile.ads.AdSize(
                adSize.getWidth(),
                adSize.getHeight()
        );

        // PLACEMENT_ID_KEY wins, and PARAMETER_KEY is read only when it is absent. If both are
        // missing, null goes on to LoadParamsBuilder.build.
        String placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        if (placementId == null) {
            placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);
        }
        String finalPlacementId = placementId;

        // All listeners are attached before bannerView.load runs, so each event from this load
        // finds its handler in place.
        UIThread.runOnUiThread(() -> {
            bannerView = new BannerView(activity);
            LoadParams loadParams = LoadParamsBuilder.build(finalPlacementId);

            bannerView.setOnDisplayed(() -> {
                Log.i(TAG, "SolriviaAdapterGoogleAds Banner displayed");
                GoogleAdsAdapterConstants.logAdapterCall("adapter-show", mediation, GoogleAdsAdapterConstants.FORMAT_BANNER);
                // Events are forwarded only after success has set bannerAdCallback; the report
                // itself is posted to the UI thread.
                if (bannerAdCallback != null) {
                    UIThread.runOnUiThread(() -> bannerAdCallback.reportAdImpression());
                }
                return Unit.INSTANCE;
            });

            bannerView.setOnClicked(() -> {
                Log.i(TAG, "SolriviaAdapterGoogleAds Banner clicked");
                if (bannerAdCallback != null) {
                    UIThread.runOnUiThread(() -> bannerAdCallback.reportAdClicked());
                }
                return Unit.INSTANCE;
            });

            bannerView.setOnClosed(() -> {
                Log.i(TAG, "SolriviaAdapterGoogleAds Banner closed");
                // Read before destroy() clears it, in case the report is queued for the UI thread.
                MediationBannerAdCallback cb = bannerAdCallback;
                if (cb != null) {
                    UIThread.runOnUiThread(cb::onAdClosed);
                }
                // Closing ends this banner: the view is destroyed and the Google callback dropped,
                // so later events are not forwarded.
                destroy();
                return Unit.INSTANCE;
            });

            bannerView.setOnFailed(this::onLoadFailed);
            // Read once per load and captured by both the loaded listener and the bid handler, so
            // both pass OptimisticMediationLoad the same value.
            boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);
            bannerView.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () -> {
                    Log.i(TAG, "SolriviaAdapterGoogleAds Banner loaded");
                    UIThread.runOnUiThread(() -> bannerAdCallback = callback.onSuccess(this));
                });
                return Unit.INSTANCE;
            });
            bannerView.load(bannerSize, loadParams, it -> onBidResult(optimisticLoad, it));
        });
    }

    @NonNull
    @Override
    public View getView() {
        // Read once into a local, so a concurrent destroy() cannot null the reference between the
        // check and the return. The fresh empty View keeps the non-null contract before load
        // finishes and after destroy().
        View view = bannerView;
        return view != null ? view : new View(configuration.getContext());
    }

    /**
     * A second call finds bannerView null and only clears the callback again.
     */
    void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        bannerAdCallback = null;
    }

    /**
     * On success the report is left to OptimisticMediationLoad and, when it runs, is posted to the
     * UI thread. On failure the error text, the report and the teardown run together in one UI
     * task. A result that is neither success nor failure is reported as ERROR_UNKNOWN.
     */
    private Unit onBidResult(boolean optimisticLoad, @NonNull BannerLoadResult bannerResult) {
        if (bannerResult instanceof BannerLoadSuccess) {
            Log.i(TAG, "SolriviaAdapterGoogleAds Banner bid success optimistic_load=" + optimisticLoad);
            OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                    UIThread.runOnUiThread(() -> bannerAdCallback = callback.onSuccess(this))
            );
        } else {
            UIThread.runOnUiThread(() -> {
                String error = bannerResult instanceof BannerLoadFailure
                        ? ((BannerLoadFailure) bannerResult).getError()
                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;
                Log.i(TAG, "SolriviaAdapterGoogleAds Banner bid failure " + error);
                callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain));
                destroy();
            });
        }
        return Unit.INSTANCE;
    }

    /**
     * This path reports and destroys on whatever thread the SDK invokes onFailed, without posting
     * to the UI thread.
     */
    private Unit onLoadFailed(@NonNull String error) {
        Log.i(TAG, "SolriviaAdapterGoogleAds Banner failure " + error);
        callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain));
        destroy();
        return Unit.INSTANCE;
    }

}
