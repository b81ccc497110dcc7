/*
 * Turns a Google mediation rewarded request into a Solrivia RewardedAd and reports the outcome
 * through the Google load callback. load() resolves the placement ID, builds the ad on the UI
 * thread, wires the failure and loaded listeners and starts the bid, whose result arrives as an
 * InterstitialLoadResult. Success goes with the optimistic-load flag to OptimisticMediationLoad,
 * and the callback Google returns becomes rewardedAdCallback. showAd() posts showOnMain(), which
 * attaches the display, click, close, reward and failure listeners before show(). Close and
 * failures end in destroy(), which releases the ad and keeps the callback.
 */
package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadResult;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.rewardedads.RewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import kotlin.Unit;

/**
 * One instance serves one request. Its volatile fields are shared by load, show, the SDK event
 * handlers and destroy().
 */
class SolriviaGoogleAdsAdapterRewarded implements MediationRewardedAd {

    private static final String TAG = SolriviaGoogleAdsAdapterRewarded.class.getSimpleName();
    /**
     * Message used when a show finds no SDK ad, either before load() created it or after
     * destroy().
     */
    private static final String ERROR_AD_NOT_LOADED = "Rewarded ad not loaded";

    /**
     * Created on the UI thread in load() and nulled by destroy(); showOnMain reads it once into a
     * local.
     */
    private volatile RewardedAd rewardedAd;
    /**
     * Set from callback.onSuccess on the UI thread. destroy() leaves it in place, so later show
     * attempts can still report failures to Google.
     */
    private volatile MediationRewardedAdCallback rewardedAdCallback;

    private final MediationRewardedAdConfiguration configuration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback;
    private final SdkPlugin mediation;
    private final String errorDomain;

    SolriviaGoogleAdsAdapterRewarded(
            @NonNull MediationRewardedAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }

    /**
     * The ad is built from the application context, so no Activity is required and there is no
     * context check.
     */
    void load() {
        Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded bid start");
        GoogleAdsAdapterConstants.logAdapterCall("adapter-load", mediation, GoogleAdsAdapterConstants.FORMAT_REWARDED);
        // PLACEMENT_ID_KEY wins, and PARAMETER_KEY is read only when it is absent. If both are
        // missing, null goes on to LoadParamsBuilder.build.
        String placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        if (placementId == null) {
            placementId = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);
        }
        String finalPlacementId = placementId;

        UIThread.runOnUiThread(() -> {
            rewardedAd = new RewardedAd(configuration.getContext().getApplicationContext());
            LoadParams loadParams = LoadParamsBuilder.build(finalPlacementId);
            // This load-time failure listener is replaced by onShowFailed in showOnMain, which
            // routes show errors to the show callback.
            rewardedAd.setOnFailed(this::onLoadFailed);

            // Read once and captured by both the loaded listener and the bid handler, so both use
            // the same value.
            boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);
            rewardedAd.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimisticLoad, () -> {
                    Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded loaded");
                    UIThread.runOnUiThread(() -> rewardedAdCallback = callback.onSuccess(this));
                });
                return Unit.INSTANCE;
            });
            // The load starts only after both listeners are set, so no early result is missed.
            rewardedAd.load(loadParams, it -> onBidResult(optimisticLoad, it));
        });
    }

    @Override
    public void showAd(@NonNull Context context) {
        GoogleAdsAdapterConstants.logAdapterCall("adapter-show", mediation, GoogleAdsAdapterConstants.FORMAT_REWARDED);
        UIThread.runOnUiThread(this::showOnMain);
    }

    void showOnMain() {
        // Read once into a local, so a concurrent destroy() cannot null the reference between the
        // check and show().
        RewardedAd ad = rewardedAd;
        // With no ad held, ERROR_CODE_NOT_LOADED goes to the show callback if one exists;
        // otherwise only the log records it.
        if (ad == null) {
            Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded failed to show " + ERROR_AD_NOT_LOADED);
            MediationRewardedAdCallback cb = rewardedAdCallback;
            if (cb != null) {
                cb.onAdFailedToShow(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_NOT_LOADED, ERROR_AD_NOT_LOADED, errorDomain));
            }
            return;
        }

        // Impression and opened are reported in that order, within one UI task.
        ad.setOnDisplayed(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded displayed");
            if (rewardedAdCallback != null) {
                UIThread.runOnUiThread(() -> {
                    rewardedAdCallback.reportAdImpression();
                    rewardedAdCallback.onAdOpened();
                });
            }
            return Unit.INSTANCE;
        });
        ad.setOnClicked(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded clicked");
            if (rewardedAdCallback != null) {
                UIThread.runOnUiThread(() -> rewardedAdCallback.reportAdClicked());
            }
            return Unit.INSTANCE;
        });
        // onAdClosed is posted before destroy(). destroy() keeps rewardedAdCallback, so the posted
        // task still reaches Google.
        ad.setOnClosed(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded closed");
            if (rewardedAdCallback != null) {
                UIThread.runOnUiThread(() -> rewardedAdCallback.onAdClosed());
            }
            destroy();
            return Unit.INSTANCE;
        });
        // The reward sent to Google is always REWARD_TYPE_DEFAULT with REWARD_AMOUNT_DEFAULT.
        // Nothing from the SDK event is passed on, and each event builds a new RewardItem.
        ad.setOnRewarded(() -> {
            Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded rewarded");
            if (rewardedAdCallback != null) {
                UIThread.runOnUiThread(() ->
                        rewardedAdCallback.onUserEarnedReward(new RewardItem() {
                            @NonNull
                            @Override
                            public String getType() {
                                return GoogleAdsAdapterConstants.REWARD_TYPE_DEFAULT;
                            }

                            @Override
                            public int getAmount() {
                                return GoogleAdsAdapterConstants.REWARD_AMOUNT_DEFAULT;
                            }
                        })
                );
            }
            return Unit.INSTANCE;
        });
        ad.setOnFailed(this::onShowFailed);
        ad.show();
    }

    /**
     * Releases only the SDK ad. A second call finds rewardedAd null and does nothing.
     */
    void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    /**
     * Reports ERROR_CODE_SHOW_FAILED through the show callback rather than the load callback, then
     * releases the ad.
     */
    private Unit onShowFailed(String error) {
        Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded failed to show " + error);
        if (rewardedAdCallback != null) {
            UIThread.runOnUiThread(() ->
                    rewardedAdCallback.onAdFailedToShow(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_SHOW_FAILED, error, errorDomain))
            );
        }
        destroy();
        return Unit.INSTANCE;
    }

    private Unit onBidResult(boolean optimisticLoad, @NonNull InterstitialLoadResult rewardedResult) {
        // The rewarded load result is classified with the interstitial success and failure types.
        // All handling runs in one UI task, so the success report assigns rewardedAdCallback
        // directly. A result that is neither type is reported as ERROR_UNKNOWN.
        UIThread.runOnUiThread(() -> {
            if (rewardedResult instanceof InterstitialLoadSuccess) {
                Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded bid success optimistic_load=" + optimisticLoad);
                OptimisticMediationLoad.onBidSuccess(optimisticLoad, () ->
                        rewardedAdCallback = callback.onSuccess(this)
                );
            } else {
                String error = rewardedResult instanceof InterstitialLoadFailure
                        ? ((InterstitialLoadFailure) rewardedResult).getError()
                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;
                Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded bid failure " + error);
                callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain));
                destroy();
            }
        });
        return Unit.INSTANCE;
    }

    private Unit onLoadFailed(@NonNull String error) {
        Log.i(TAG, "SolriviaAdapterGoogleAds Rewarded failure " + error);
        // The failure report is posted to the UI thread, while destroy() runs on the calling
        // thread without waiting for it.
        UIThread.runOnUiThread(() ->
                callback.onFailure(new AdError(GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED, error, errorDomain))
        );
        destroy();
        return Unit.INSTANCE;
    }

}
