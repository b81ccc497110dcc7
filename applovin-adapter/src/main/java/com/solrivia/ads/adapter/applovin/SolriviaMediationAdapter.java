/*
 * Bridges AppLovin MAX mediation to the Solrivia SDK for banner, interstitial, rewarded and native
 * ads. Static InitParams must be stored with setInitParams before MAX calls initialize, which
 * starts the SDK, reads two remote flags and then reports the status to MAX. Each load call builds
 * LoadParams (updating the SDK's privacy settings first when it is initialized), creates a fresh
 * ad object keyed by placement id, and wires SDK callbacks to the MAX listener. Show calls look up
 * that object by the same key. The per-format maps are only touched inside UIThread.runOnUiThread
 * runnables, and onDestroy destroys and clears them.
 */
package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.ResponseData;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.ads.AdSize;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.logger.LogSource;
import com.solrivia.mobile.nativeads.BaseNativeAdItem;
import com.solrivia.mobile.nativeads.NativeAd;
import com.solrivia.mobile.nativeads.NativeAdSuccess;
import com.solrivia.mobile.rewardedads.RewardedAd;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * Each instance keeps its own ad maps, while initParams and the optimistic-load flag are static
 * and shared by every instance.
 */
public class SolriviaMediationAdapter extends MediationAdapterBase implements
        MaxAdViewAdapter,          // banner
        MaxInterstitialAdapter,    // interstitial
        MaxRewardedAdapter,  // rewarded
        MaxNativeAdAdapter
{
    private static final String TAG = SolriviaMediationAdapter.class.getSimpleName();
    /**
     * Returned to MAX by getAdapterVersion; it holds the same value as BuildConfig.ADAPTER_VERSION
     * but is a separate constant.
     */
    public static final String ADAPTER_VERSION = "2.2.4";

    /**
     * Map key used when MAX gives no third-party placement id, so every such load of one format
     * shares, and replaces, a single slot.
     */
    private static final String DEFAULT_KEY = "<default>";

    /**
     * Remote flag, read via SolriviaMobile.getFlag after init, that switches on optimistic load reporting.
     */
    static final String FLAG_APPLOVIN_OPTIMISTIC_LOAD = "applovin_optimistic_load";

    /**
     * Remote flag that, when enabled, activates the ALCS logger after a successful init.
     */
    static final String FLAG_ALCS_LOG_ENABLED = "alcs_log_enabled";

    /**
     * Set from the flag callback in initialize and read once at the start of each load; volatile
     * so a value written on one thread is seen by loads on another. Any load that starts before
     * the flag arrives sees false.
     */
    private static volatile boolean applovinOptimisticLoad = false;

    /**
     * Prefers the activity's application context and falls back to the context AppLovin supplies
     * when MAX passes no activity.
     */
    static Context contextFrom(@Nullable Activity activity,
                               @NonNull Context appLovinApplicationContext) {
        return activity != null ? activity.getApplicationContext() : appLovinApplicationContext;
    }

    /**
     * At most one banner per placement key: a new load for the same key destroys the old banner
     * before storing the new one.
     */
    @NonNull
    private final Map<String, BannerView> bannerViewMap = new HashMap<>();
    /**
     * An interstitial stays here after it is shown and is only removed when the next load for its
     * key replaces it or onDestroy clears the map.
     */
    @NonNull
    private final Map<String, InterstitialAd> interstitialAdMap = new HashMap<>();
    /**
     * Follows the same replace-on-load and clear-on-destroy rules as the interstitial map.
     */
    @NonNull
    private final Map<String, RewardedAd> rewardedAdMap = new HashMap<>();
    /**
     * Only the latest native ad is referenced; each loadNativeAd overwrites it, and onDestroy
     * drops the reference without destroying it.
     */
    @Nullable
    private NativeAd nativeAd = null;
    /**
     * Static so it can be set before AppLovin constructs the adapter; initialize treats null,
     * meaning setInitParams has not succeeded, as a failure.
     */
    @Nullable
    private static volatile InitParams initParams;

    /**
     * Validates the key and stores a copy with it trimmed. For example, a key of "  abc " is
     * stored as "abc". An empty or whitespace-only key throws IllegalArgumentException and leaves
     * any earlier params in place. Must run before MAX initializes this adapter.
     */
    public static void setInitParams(@NonNull InitParams initParams) {
        Log.i(TAG, "SolriviaMediationAdapter setInitParams");
        String normalized = initParams.getKey().trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "App key is missing or empty. " +
                    "Provide it via InitParams(key, ...). " +
                    "You can find your app_key in your seller account at seller.example."
            );
        }
        // A new InitParams is built so later reads see the trimmed key; privacy params and custom
        // props are passed to the constructor unchanged.
        SolriviaMediationAdapter.initParams = new InitParams(
                normalized,
                initParams.getPrivacyParams(),
                initParams.getCustomProps());
    }

    public SolriviaMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, OnCompletionListener onCompletionListener) {
        Log.i(TAG, "SolriviaMediationAdapter initialize");
        // Reads the static field once into a local so the null check and the SDK call use the same
        // value even if setInitParams runs concurrently.
        InitParams initParams = SolriviaMediationAdapter.initParams;
        // Initialization fails fast unless setInitParams was called before mediation setup. No
        // Solrivia SDK calls are made in that case.
        if (initParams == null) {
            String error = "InitParams are missing. Set them via SolriviaMediationAdapter.setInitParams(InitParams(...)) before AppLovin mediation setup.";
            Log.w(TAG, error);
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error);
            return;
        }

        // Marks the SDK as running under the AppLovin plugin before it is initialized.
        SolriviaMobile.setSdkPlugin(SdkPlugin.APPLOVIN);
        final Context appContext = contextFrom(activity, getApplicationContext());
        // On success, MAX is told only inside the optimistic-load flag callback. On InitFailure,
        // its error text is passed to MAX. Any other result type is reported as
        // INITIALIZED_UNKNOWN.
        SolriviaMobile.initialize(appContext, initParams, result -> {
            if (result instanceof InitSuccess) {
                // The ALCS flag request does not gate completion; its callback may run before or
                // after the optimistic-load flag's. Activation happens only when the flag is
                // enabled.
                SolriviaMobile.getFlag(FLAG_ALCS_LOG_ENABLED, alcsFlagValue -> {
                    if (OptimisticMediationLoad.isFlagEnabled(alcsFlagValue)) {
                        try {
                            BUnityALCSLogger.INSTANCE.activate(appContext);
                        } catch (Throwable ignored) {
                            // Activation failures are ignored and don't affect initialization.
                        }
                    }
                    return Unit.INSTANCE;
                });
                SolriviaMobile.getFlag(FLAG_APPLOVIN_OPTIMISTIC_LOAD, flagValue -> {
                    // Assigned before onCompletion so the value is already in place when MAX
                    // starts issuing loads after a successful init.
                    applovinOptimisticLoad = OptimisticMediationLoad.isFlagEnabled(flagValue);
                    Log.i(TAG, FLAG_APPLOVIN_OPTIMISTIC_LOAD + "=" + applovinOptimisticLoad);
                    onCompletionListener.onCompletion(
                            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                            "");
                    return Unit.INSTANCE;
                });
            } else if (result instanceof InitFailure) {
                InitFailure f = (InitFailure) result;
                onCompletionListener.onCompletion(
                        MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                        f.getError());
            } else {
                onCompletionListener.onCompletion(
                        MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN,
                        "unknown error");
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public String getSdkVersion() {
        return SolriviaMobile.getVERSION();
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "SolriviaMediationAdapter onDestroy");
        // Teardown goes through UIThread.runOnUiThread like every other access to the maps.
        UIThread.runOnUiThread(() -> {
            for (Map.Entry<String, BannerView> entry : bannerViewMap.entrySet()) {
                // Each destroy is caught on its own, so one failing ad neither stops the others
                // from being destroyed nor prevents the maps from being cleared.
                try {
                    entry.getValue().destroy();
                } catch (Throwable t) {
                    Log.e(TAG, "BannerView destroy failed for key=" + entry.getKey(), t);
                }
            }
            bannerViewMap.clear();
            for (Map.Entry<String, InterstitialAd> entry : interstitialAdMap.entrySet()) {
                try {
                    entry.getValue().destroy();
                } catch (Throwable t) {
                    Log.e(TAG, "InterstitialAd destroy failed for key=" + entry.getKey(), t);
                }
            }
            interstitialAdMap.clear();
            for (Map.Entry<String, RewardedAd> entry : rewardedAdMap.entrySet()) {
                try {
                    entry.getValue().destroy();
                } catch (Throwable t) {
                    Log.e(TAG, "RewardedAd destroy failed for key=" + entry.getKey(), t);
                }
            }
            rewardedAdMap.clear();
            // The native ad is only dereferenced here, not destroyed.
            nativeAd = null;
        });
    }

    /**
     * Besides building LoadParams, this changes global SDK state. When the SDK is initialized, it
     * sets privacy params built from the MAX response, combined via withOverlay with those from
     * setInitParams (or null if there are none). Before init, the privacy update is skipped, but
     * LoadParams are still built and returned.
     */
    private LoadParams getLoadParams(MaxAdapterResponseParameters maxAdapterResponseParameters) {
        if (SolriviaMobile.isInitialized()) {
            InitParams current = SolriviaMediationAdapter.initParams;
            SolriviaMobile.setPrivacyParams(
                    LoadParamsBuilder.buildPrivacyParams(maxAdapterResponseParameters)
                            .withOverlay(current != null ? current.getPrivacyParams() : null));
        } else {
            Log.w(TAG, "AppLovin privacy update skipped: SolriviaMobile is not initialized.");
        }

        return LoadParamsBuilder.build(maxAdapterResponseParameters);
    }

    /**
     * Builds the extra info that is passed with a loaded callback. With response data it adds
     * request_id, bid_id and creative_id, which is the two joined by a pipe; for example, request
     * "r1" and bid "b2" give "r1|b2". Without response data, only placement_id is set.
     */
    private Bundle createExtraInfo(@Nullable ResponseData responseData, String placementId) {
        Bundle extraInfo = new Bundle();
        if (responseData != null) {
            String requestId = responseData.getRequestId();
            String bidId = responseData.getBidId();
            extraInfo.putString("request_id", requestId);
            extraInfo.putString("bid_id", bidId);
            extraInfo.putString("creative_id", requestId+"|"+bidId);
        }
        extraInfo.putString("placement_id", placementId);
        return extraInfo;
    }

    /**
     * Sends an analytics event tagged with the AppLovin plugin name and the ad format, for example
     * adapter-load with banner; it runs on the caller's thread before any runnable is posted.
     */
    private static void logAdapterCall(String event, String format) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mediation", SdkPlugin.APPLOVIN.getPluginName());
        params.put("format", format);
        SolriviaMobile.sendEvent(event, params, LogSource.APPLOVIN_ADAPTER);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        Log.i(TAG, "SolriviaMediationAdapter loadAdViewAd");
        // Read outside the runnable here, unlike the other formats, which read the placement id
        // inside it.
        String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        logAdapterCall("adapter-load", "banner");

        UIThread.runOnUiThread(() -> {
            String key = placementId != null ? placementId : DEFAULT_KEY;
            BannerView currentBanner = bannerViewMap.get(key);
            // Destroying and removing the previous banner first keeps at most one live banner per
            // key.
            if (currentBanner != null) {
                currentBanner.destroy();
                bannerViewMap.remove(key);
            }

            // The banner is requested at the MAX format's own width and height.
            AppLovinSdkUtils.Size size = maxAdFormat.getSize();
            AdSize adSize = new AdSize(size.getWidth(), size.getHeight());

            BannerView bannerView = new BannerView(contextFrom(activity, getApplicationContext()));
            bannerView.setOnClicked(() -> {
                maxAdViewAdapterListener.onAdViewAdClicked();
                return Unit.INSTANCE;
            });

            bannerView.setOnClosed(() -> {
                maxAdViewAdapterListener.onAdViewAdHidden();
                return Unit.INSTANCE;
            });

            // Failures reported by the banner after creation go to MAX as display failures with
            // code 99002, separate from the NO_FILL with code 99001 that the load result reports.
            bannerView.setOnFailed(errorStr -> {
                maxAdViewAdapterListener.onAdViewAdDisplayFailed(
                        new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, errorStr)
                );
                return Unit.INSTANCE;
            });

            // The flag is captured per load, so a flag change while this load is in flight doesn't
            // alter how it reports.
            final boolean optimistic = applovinOptimisticLoad;
            // One-slot array shared by the lambdas: the bid callback fills it and the
            // creative-loaded callback reads it, getting null if the creative-loaded callback
            // fires first.
            final ResponseData[] responseDataRef = new ResponseData[1];
            bannerView.setOnLoaded(() -> {
                // OptimisticMediationLoad decides, using the captured flag, whether this
                // creative-loaded event or the bid success reports the load to MAX.
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                    maxAdViewAdapterListener.onAdViewAdLoaded(
                        bannerView, createExtraInfo(responseDataRef[0], placementId)
                    )
                );
                return Unit.INSTANCE;
            });

            // getLoadParams runs here, so the privacy update is applied before this request is
            // made. Any result other than BannerLoadSuccess is reported as NO_FILL, and a result
            // that is not a BannerLoadFailure gets the generic message.
            bannerView.load(adSize, getLoadParams(maxAdapterResponseParameters), result -> {
                if (result instanceof BannerLoadSuccess) {
                    responseDataRef[0] = ((BannerLoadSuccess) result).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Banner bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                        maxAdViewAdapterListener.onAdViewAdLoaded(
                            bannerView, createExtraInfo(responseDataRef[0], placementId)
                        )
                    );
                } else {
                    String error = (result instanceof BannerLoadFailure)
                            ? ((BannerLoadFailure) result).getError()
                            : "Error on load";

                    maxAdViewAdapterListener.onAdViewAdLoadFailed(
                            new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, error)
                    );
                }
                return Unit.INSTANCE;
            });

            // Stored right after load starts; banners are never looked up for showing, only for
            // replacement and onDestroy.
            bannerViewMap.put(key, bannerView);
        });
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.i(TAG, "SolriviaMediationAdapter loadInterstitialAd");
        logAdapterCall("adapter-load", "interstitial");
        UIThread.runOnUiThread(() -> {
            // The key rule here must match the one in showInterstitialAd, or show will not find
            // this ad.
            String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            String key = placementId != null ? placementId : DEFAULT_KEY;

            InterstitialAd currentInterstitialAd = interstitialAdMap.get(key);
            if (currentInterstitialAd != null) {
                currentInterstitialAd.destroy();
                interstitialAdMap.remove(key);
            }

            InterstitialAd interstitialAd = new InterstitialAd(contextFrom(activity, getApplicationContext()));
            // During load, an onFailed callback is reported as a load failure with
            // INVALID_LOAD_STATE and code 99000; showInterstitialAd later replaces this handler
            // with a display-failure one.
            interstitialAd.setOnFailed(strError -> {
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(
                        new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, strError)
                );
                return Unit.INSTANCE;
            });

            // Same per-load flag capture and shared response-data slot as the banner path.
            final boolean optimistic = applovinOptimisticLoad;
            final ResponseData[] responseDataRef = new ResponseData[1];
            interstitialAd.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                    maxInterstitialAdapterListener.onInterstitialAdLoaded(
                        createExtraInfo(responseDataRef[0], placementId)
                    )
                );
                return Unit.INSTANCE;
            });

            // Every non-success result is reported as NO_FILL with code 99001, using the failure's
            // error text when there is one.
            interstitialAd.load(getLoadParams(maxAdapterResponseParameters), result -> {
                if (result instanceof InterstitialLoadSuccess) {
                    responseDataRef[0] = ((InterstitialLoadSuccess) result).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Interstitial bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                        maxInterstitialAdapterListener.onInterstitialAdLoaded(
                            createExtraInfo(responseDataRef[0], placementId)
                        )
                    );
                } else {
                    String error = (result instanceof InterstitialLoadFailure)
                            ? ((InterstitialLoadFailure) result).getError()
                            : "Error on load";
                    maxInterstitialAdapterListener.onInterstitialAdLoadFailed(
                            new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, error)
                    );
                }
                return Unit.INSTANCE;
            });

            // Stored so showInterstitialAd can find the ad under the same key.
            interstitialAdMap.put(key, interstitialAd);
        });
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.i(TAG, "SolriviaMediationAdapter showInterstitialAd");
        logAdapterCall("adapter-show", "interstitial");
        UIThread.runOnUiThread(() -> {
            String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            String key = placementId != null ? placementId : DEFAULT_KEY;

            // An empty slot, such as a show before any load or after onDestroy, is reported as
            // AD_NOT_READY.
            InterstitialAd interstitialAd = interstitialAdMap.get(key);
            if (interstitialAd == null) {
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }

            // Display callbacks are attached at show time, not at load time, so they reach the
            // listener passed to this show call and replace the load-time onFailed handler.
            interstitialAd.setOnDisplayed(() -> {
                maxInterstitialAdapterListener.onInterstitialAdDisplayed();
                return Unit.INSTANCE;
            });

            interstitialAd.setOnFailed(strError -> {
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(
                        new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, strError)
                );
                return Unit.INSTANCE;
            });

            interstitialAd.setOnClicked(() -> {
                maxInterstitialAdapterListener.onInterstitialAdClicked();
                return Unit.INSTANCE;
            });

            interstitialAd.setOnClosed(() -> {
                maxInterstitialAdapterListener.onInterstitialAdHidden();
                return Unit.INSTANCE;
            });

            // Show is called on the stored ad without checking whether its load succeeded; any
            // failure arrives through the onFailed handler set just above.
            interstitialAd.show();

        });
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        Log.i(TAG, "SolriviaMediationAdapter loadRewardedAd");
        logAdapterCall("adapter-load", "rewarded");
        UIThread.runOnUiThread(() -> {
            String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            // The key rule must match showRewardedAd so the stored ad can be found.
            String key = placementId != null ? placementId : DEFAULT_KEY;

            RewardedAd oldRewardedAd = rewardedAdMap.get(key);
            if (oldRewardedAd != null) {
                oldRewardedAd.destroy();
                rewardedAdMap.remove(key);
            }

            RewardedAd rewardedAd = new RewardedAd(contextFrom(activity, getApplicationContext()));
            // During load, an onFailed callback becomes a load failure with INVALID_LOAD_STATE and
            // code 99000; showRewardedAd replaces it later.
            rewardedAd.setOnFailed(strError -> {
                maxRewardedAdapterListener.onRewardedAdLoadFailed(
                        new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, strError)
                );
                return Unit.INSTANCE;
            });

            // Same per-load flag capture and shared response-data slot as the banner path.
            final boolean optimistic = applovinOptimisticLoad;
            final ResponseData[] responseDataRef = new ResponseData[1];
            rewardedAd.setOnLoaded(() -> {
                OptimisticMediationLoad.onCreativeLoaded(optimistic, () ->
                    maxRewardedAdapterListener.onRewardedAdLoaded(
                        createExtraInfo(responseDataRef[0], placementId)
                    )
                );
                return Unit.INSTANCE;
            });

            // The result is checked against the interstitial result types; anything that doesn't
            // match InterstitialLoadSuccess is reported as NO_FILL with code 99001.
            rewardedAd.load(getLoadParams(maxAdapterResponseParameters), result -> {
                if (result instanceof InterstitialLoadSuccess) {
                    responseDataRef[0] = ((InterstitialLoadSuccess) result).getResponseData();
                    Log.i(TAG, "SolriviaMediationAdapter Rewarded bid success optimistic_load=" + optimistic);
                    OptimisticMediationLoad.onBidSuccess(optimistic, () ->
                        maxRewardedAdapterListener.onRewardedAdLoaded(
                            createExtraInfo(responseDataRef[0], placementId)
                        )
                    );
                } else {
                    String error = (result instanceof InterstitialLoadFailure)
                            ? ((InterstitialLoadFailure) result).getError()
                            : "Error on load";
                    maxRewardedAdapterListener.onRewardedAdLoadFailed(
                            new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, error)
                    );
                }
                return Unit.INSTANCE;
            });

            // Kept after showing; it is only removed when the next load for this key replaces it
            // or onDestroy runs.
            rewardedAdMap.put(key, rewardedAd);
        });
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        Log.i(TAG, "SolriviaMediationAdapter showRewardedAd");
        logAdapterCall("adapter-show", "rewarded");
        UIThread.runOnUiThread(() -> {
            String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            String key = placementId != null ? placementId : DEFAULT_KEY;

            // A missing entry, such as a show before any load or after onDestroy, is reported as
            // AD_NOT_READY.
            RewardedAd rewardedAd = rewardedAdMap.get(key);
            if (rewardedAd == null) {
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }

            // As with interstitials, display callbacks are bound to this show call's listener just
            // before show.
            rewardedAd.setOnDisplayed(() -> {
                maxRewardedAdapterListener.onRewardedAdDisplayed();
                return Unit.INSTANCE;
            });

            rewardedAd.setOnFailed(strError -> {
                maxRewardedAdapterListener.onRewardedAdDisplayFailed(
                        new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, strError)
                );
                return Unit.INSTANCE;
            });

            rewardedAd.setOnClicked(() -> {
                maxRewardedAdapterListener.onRewardedAdClicked();
                return Unit.INSTANCE;
            });

            rewardedAd.setOnClosed(() -> {
                maxRewardedAdapterListener.onRewardedAdHidden();
                return Unit.INSTANCE;
            });

            // Each reward event from the SDK is passed to MAX as a reward with an empty label and
            // an amount of 0.
            rewardedAd.setOnRewarded(() -> {
                MaxReward reward = new MaxReward() {
                    @Override
                    public String getLabel() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 0;
                    }
                };
                maxRewardedAdapterListener.onUserRewarded(reward);
                return Unit.INSTANCE;
            });

            rewardedAd.show();

        });
    }

    @Override
    public void loadNativeAd(@NonNull final MaxAdapterResponseParameters parameters, @NonNull final Activity activity, @NonNull final MaxNativeAdAdapterListener listener) {

        // Unlike the other formats, no adapter-load event is logged, nothing is keyed by
        // placement, and the given activity is used directly as the context.
        UIThread.runOnUiThread(() -> {

            // Overwrites any previous native ad reference without destroying it.
            nativeAd = new NativeAd(activity);

            nativeAd.load(getLoadParams(parameters), loadResult -> {
                if (loadResult instanceof NativeAdSuccess) {
                    final NativeAdSuccess nativeAdSuccess = (NativeAdSuccess) loadResult;

                    BaseNativeAdItem nativeAdItem = nativeAdSuccess.getNativeAdItem();

                    // Clicks and impressions are wired on the loaded item before it is wrapped for
                    // MAX.
                    nativeAdItem.setOnAdClicked(() -> {
                        listener.onNativeAdClicked();
                        return Unit.INSTANCE;
                    });

                    nativeAdItem.setOnAdImpression(() -> {
                        // Impressions are reported to MAX as displayed with no extra info.
                        listener.onNativeAdDisplayed(null);
                        return Unit.INSTANCE;
                    });

                    // The icon and main image are set only when the item has a URL for them, each
                    // parsed into a Uri.
                    MaxNativeAd maxNativeAd = new SolriviaNativeAd.Builder(nativeAdItem)
                            .setAdFormat(MaxAdFormat.NATIVE)
                            .setAdvertiser(nativeAdItem.getSponsoredBy())
                            .setBody(nativeAdItem.getDescription())
                            .setCallToAction(nativeAdItem.getCallToAction())
                            .setIcon(nativeAdItem.getIconUrl() != null ? new MaxNativeAd.MaxNativeAdImage(Uri.parse(nativeAdItem.getIconUrl())) : null)
                            .setMainImage(nativeAdItem.getImageUrl() != null ? new MaxNativeAd.MaxNativeAdImage(Uri.parse(nativeAdItem.getImageUrl())) : null)
                            .setTitle(nativeAdItem.getTitle())
                            .build();
                    listener.onNativeAdLoaded(maxNativeAd, null);
                } else {
                    // Every non-success result is reported as NO_FILL, and no error text is passed
                    // to MAX.
                    listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
                }
                return Unit.INSTANCE;
            });

        });

    }
}
