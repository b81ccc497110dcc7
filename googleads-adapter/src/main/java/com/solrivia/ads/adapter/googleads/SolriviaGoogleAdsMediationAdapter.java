package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitResult;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.SdkPlugin;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * AdMob/GAM mediation adapter powered by Solrivia.
 *
 * <p>The {@link SdkPlugin} passed at construction selects AdMob (default) or Google Ad Manager (GAM).
 */
public class SolriviaGoogleAdsMediationAdapter extends Adapter {

    /**
     * The same SDK version string is reported both as the adapter version and as the SDK version.
     */
    public static final String ADAPTER_VERSION = SolriviaMobile.getVERSION();

    private static final String TAG = SolriviaGoogleAdsMediationAdapter.class.getSimpleName();

    /**
     * Description for onInitializationFailed when Solrivia SDK init failed without a concrete
     * error from {@link InitFailure#getError()}.
     */
    private static final String ERROR_SDK_INIT_FAILED = "Solrivia SDK initialization failed";

    /**
     * Fallback key used by {@link #getPlacementKey} when no placement ID is found in the request.
     */
    private static final String DEFAULT_KEY = "<default>";

    /**
     * Names of the SDK flags that enable AdMob/GAM optimistic loading, fetched after SDK init.
     */
    static final String FLAG_ADMOB_OPTIMISTIC_LOAD = "admob_optimistic_load";
    static final String FLAG_GAM_OPTIMISTIC_LOAD = "gam_optimistic_load";

    /**
     * Written from the SDK flag callback thread and read on load paths, so volatile for
     * visibility; stays false until the flag fetch completes.
     */
    private static volatile boolean admobOptimisticLoad = false;
    private static volatile boolean gamOptimisticLoad = false;

    /**
     * Configuration for Solrivia app, set by publisher using {@link #setInitParams(InitParams)}
     * before adapter {@link #initialize}.
     */
    @Nullable
    private static volatile InitParams initParams = null;

    /**
     * Maps a placement key with a cached banner ad.
     */
    @NonNull
    private final Map<String, SolriviaGoogleAdsAdapterBanner> bannerAdMap = new HashMap<>();

    /**
     * Maps a placement key with a cached interstitial ad.
     */
    @NonNull
    private final Map<String, SolriviaGoogleAdsAdapterInterstitial> interstitialAdMap = new HashMap<>();

    /**
     * Maps a placement key with a cached rewarded ad.
     */
    @NonNull
    private final Map<String, SolriviaGoogleAdsAdapterRewarded> rewardedAdMap = new HashMap<>();

    /**
     * Which mediation platform this adapter instance is bound to; AdMob is the default.
     * Passed to every loaded ad and selects which optimistic-load flag is read after SDK init.
     */
    @NonNull
    protected final SdkPlugin mediation;

    /**
     * Default constructor used by the Google Mobile Ads SDK. Binds the adapter to AdMob.
     */
    public SolriviaGoogleAdsMediationAdapter() {
        this(SdkPlugin.ADMOB);
    }

    /**
     * @param mediation the mediation platform this adapter is bound to.
     */
    protected SolriviaGoogleAdsMediationAdapter(@NonNull SdkPlugin mediation) {
        this.mediation = mediation;
    }

    /**
     * Stores {@link InitParams} used to initialize the Solrivia SDK. Must be called before adapter's
     * {@link #initialize}.
     *
     * @param initParams InitParams with the application key and default privacy/customProps values
     */
    public static void setInitParams(@NonNull InitParams initParams) {
        // The key is trimmed before the emptiness check, so a key of only whitespace is rejected
        // too.
        String normalized = initParams.getKey().trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "App key is missing or empty. Provide it via InitParams(key, ...). "
                            + "You can find your app_key in your seller account at dashboard.example.");
        }

        // A new InitParams holds the trimmed key; privacy params and custom props are carried over
        // as given.
        SolriviaGoogleAdsMediationAdapter.initParams = new InitParams(
                normalized,
                initParams.getPrivacyParams(),
                initParams.getCustomProps());
    }

    @Override
    public void initialize(
            @NonNull Context context,
            @NonNull InitializationCompleteCallback initializationCompleteCallback,
            @NonNull List<MediationConfiguration> list)
    {
        // Read the volatile field once into a local so a concurrent setInitParams cannot change it
        // between the null check and the SDK call.
        InitParams initParams = SolriviaGoogleAdsMediationAdapter.initParams;
        if (initParams == null) {
            // Initialization fails without throwing, so mediation setup goes on and the adapter
            // only reports the failure.
            String error = "InitParams are missing. Set them via SolriviaMediationAdapter.setInitParams(InitParams(...)) before mediation setup.";
            Log.w(TAG, error);
            initializationCompleteCallback.onInitializationFailed(error);
            return;
        }

        // The plugin is set before initialize so the SDK knows which mediation platform is calling
        // it.
        SolriviaMobile.setSdkPlugin(mediation);
        // Kotlin callbacks expect a Unit result, so Java lambdas return Unit.INSTANCE explicitly.
        SolriviaMobile.initialize(context, initParams, result -> {
            if (result instanceof InitSuccess) {
                // Fetch the optimistic-load flag for this mediation before reporting success.
                final String flagName = mediation == SdkPlugin.GAM
                        ? FLAG_GAM_OPTIMISTIC_LOAD
                        : FLAG_ADMOB_OPTIMISTIC_LOAD;
                // Success is reported only after the flag fetch returns, so
                // isOptimisticLoadEnabled already holds the flag value once the Google SDK sees
                // the adapter as ready.
                SolriviaMobile.getFlag(flagName, flagResult -> {
                    boolean enabled = OptimisticMediationLoad.isFlagEnabled(flagResult);
                    // Each mediation keeps its own flag, so an AdMob instance and a GAM instance
                    // in one process do not overwrite each other.
                    if (mediation == SdkPlugin.GAM) {
                        gamOptimisticLoad = enabled;
                    } else {
                        admobOptimisticLoad = enabled;
                    }
                    Log.i(TAG, flagName + "=" + enabled);
                    // Google mediation callbacks are delivered on the main thread whatever thread
                    // the SDK callback runs on.
                    UIThread.runOnUiThread(initializationCompleteCallback::onInitializationSucceeded);
                    return Unit.INSTANCE;
                });
            } else {
                // A result that is neither success nor a failure with an error message falls back
                // to the generic message.
                UIThread.runOnUiThread(() -> {
                    String error = ERROR_SDK_INIT_FAILED;
                    if (result instanceof InitFailure) {
                        InitFailure initFailure = (InitFailure) result;
                        if (initFailure.getError() != null) {
                            error = initFailure.getError();
                        }
                    }
                    initializationCompleteCallback.onInitializationFailed(error);
                });
            }
            // Returned at once; the Google callback fires later, from the flag callback or the
            // posted failure.
            return Unit.INSTANCE;
        });
    }

    /**
     * Returns whether AdMob/GAM optimistic loading is enabled for the given mediation, as read
     * from the SDK flag after initialization.
     */
    static boolean isOptimisticLoadEnabled(@NonNull SdkPlugin mediation) {
        // Returns false until the flag for that mediation has been fetched after a successful
        // init.
        return mediation == SdkPlugin.GAM ? gamOptimisticLoad : admobOptimisticLoad;
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        String versionString = ADAPTER_VERSION;
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }

        return new VersionInfo(0, 0, 0);
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = SolriviaMobile.getVERSION();
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }

        return new VersionInfo(0, 0, 0);
    }

    @Override
    public void loadBannerAd(
            @NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback)
    {
        // Privacy is refreshed on every load so changes made to the Google request configuration
        // after init reach the Solrivia core.
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationBannerAdConfiguration);

        // If there's an existing ad for this key, destroy it.
        SolriviaGoogleAdsAdapterBanner currentBannerAd = bannerAdMap.get(key);
        // Only one ad per placement key is kept; a new load for the same key destroys the previous
        // ad, and loads with no placement id all share the default key.
        if (currentBannerAd != null) {
            currentBannerAd.destroy();
            bannerAdMap.remove(key);
        }

        SolriviaGoogleAdsAdapterBanner bannerAd = new SolriviaGoogleAdsAdapterBanner(
                mediationBannerAdConfiguration,
                mediationAdLoadCallback,
                mediation
        );

        // Cache the new banner ad.
        bannerAdMap.put(key, bannerAd);

        // The ad is cached before load so a second request for the same key finds it and destroys
        // it, even if this load has not finished.
        bannerAd.load();
    }

    @Override
    public void loadInterstitialAd(
            @NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback)
    {
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationInterstitialAdConfiguration);

        // If there's an existing ad for this key, destroy it.
        SolriviaGoogleAdsAdapterInterstitial currentInterstitialAd = interstitialAdMap.get(key);
        // Same one-ad-per-key rule as for banners.
        if (currentInterstitialAd != null) {
            currentInterstitialAd.destroy();
            interstitialAdMap.remove(key);
        }

        SolriviaGoogleAdsAdapterInterstitial interstitialAd = new SolriviaGoogleAdsAdapterInterstitial(
                mediationInterstitialAdConfiguration,
                mediationAdLoadCallback,
                mediation
        );

        // Cache the new interstitial.
        interstitialAdMap.put(key, interstitialAd);

        interstitialAd.load();
    }

    public void loadRewardedAd(
            @NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback)
    {
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationRewardedAdConfiguration);

        // If there's an existing ad for this key, destroy it.
        SolriviaGoogleAdsAdapterRewarded currentRewardedAd = rewardedAdMap.get(key);
        // Same one-ad-per-key rule as for banners.
        if (currentRewardedAd != null) {
            currentRewardedAd.destroy();
            rewardedAdMap.remove(key);
        }

        SolriviaGoogleAdsAdapterRewarded rewardedAd = new SolriviaGoogleAdsAdapterRewarded(
                mediationRewardedAdConfiguration,
                mediationAdLoadCallback,
                mediation
        );
        // Cache the new rewarded ad.
        rewardedAdMap.put(key, rewardedAd);

        rewardedAd.load();
    }

    /**
     * Returns the placement key for the ad configuration. If the server parameters
     * contain 'placement_id', that value is used as the key, otherwise 'parameter'.
     * If neither is present, "&lt;default&gt;" is used as the placement key.
     */
    @NonNull
    private static String getPlacementKey(@NonNull MediationAdConfiguration mediationAdConfiguration) {
        // placement_id takes precedence; "parameter" is used only when placement_id is absent, and
        // an empty string counts as present.
        String placementId = mediationAdConfiguration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        if (placementId == null) {
            placementId = mediationAdConfiguration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);
        }

        return placementId != null ? placementId : DEFAULT_KEY;
    }

    /**
     * Propagates the Google SDK privacy request configuration, overlaid with the publisher's
     * privacy params from {@link InitParams}, to the Solrivia core. Called before each load.
     *
     * <p>If {@link SolriviaMobile} is not initialized yet, logs a warning and skips the update.
     */
    private static void applyGoogleAdsPrivacy() {
        // Loads that arrive before the SDK is ready keep whatever privacy state the core already
        // holds.
        if (!SolriviaMobile.isInitialized()) {
            Log.w(TAG, "Privacy update skipped: SolriviaMobile is not initialized.");
            return;
        }
        // The publisher's InitParams privacy values overlay those derived from the Google
        // configuration; a null overlay leaves the Google values as they are.
        InitParams current = initParams;
        SolriviaMobile.setPrivacyParams(
                GoogleAdsPrivacyHelper.buildPrivacyParamsFromGoogleAds()
                        .withOverlay(current != null ? current.getPrivacyParams() : null)
        );
    }
}
