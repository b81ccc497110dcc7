package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.net.Uri;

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
import com.solrivia.credentials.SdkPlugin;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitResult;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.bannerads.BannerLoadResult;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerSize;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadResult;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.nativeads.BaseNativeAdItem;
import com.solrivia.mobile.nativeads.NativeAd;
import com.solrivia.mobile.nativeads.NativeAdResult;
import com.solrivia.mobile.nativeads.NativeAdSuccess;
import com.solrivia.mobile.rewardedads.RewardedAd;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bridges the AppLovin MAX mediation callbacks to the Solrivia SDK for banner, interstitial,
 * rewarded and native formats. It keeps one ad object per format, so a new load of a format
 * replaces the previous reference for that format.
 */
public class SolriviaMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

    public static final String ADAPTER_VERSION = com.solrivia.ads.adapter.applovin.BuildConfig.ADAPTER_VERSION;

    @Nullable
    private BannerView bannerView = null;

    @Nullable
    private InterstitialAd interstitialAd = null;

    @Nullable
    private RewardedAd rewardedAd = null;

    @Nullable
    private NativeAd nativeAd = null;

    public SolriviaMediationAdapter(AppLovinSdk appLovinSdk) {
        super(appLovinSdk);

    }

    @Override
    public void initialize(@NonNull MaxAdapterInitializationParameters parameters, @Nullable Activity activity, @NonNull OnCompletionListener onCompletionListener) {
        // Reports success at once without touching the Solrivia SDK. The real SDK init is deferred
        // to each load call, which passes the Activity it needs.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
    }

    @Override
    public String getSdkVersion() {
        return SolriviaMobile.INSTANCE.getVERSION();
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public void onDestroy() {

        // Teardown runs on the UI thread, where the ad objects are created and shown. Native ads
        // have no destroy call here, so only the reference is dropped.
        UIThread.runOnUiThread(() -> {
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            if (rewardedAd != null) {
                rewardedAd.destroy();
                rewardedAd = null;
            }
            nativeAd = null;
        });

    }

    /**
     * Runs before every load. The Kotlin callback is adapted so callers return Unit. Whether a
     * repeated init is cheap depends on SolriviaMobile.
     */
    private void init(Activity activity, Function1<InitResult, Unit> callback) {
        SolriviaMobile.INSTANCE.init(activity, new InitParams(SdkPlugin.APPLOVIN), (InitResult result) -> {
            callback.invoke(result);
            return Unit.INSTANCE;
        });
    }

    @NonNull
    private LoadParams getLoadParams(MaxAdapterResponseParameters parameters) {
        // Maps MAX privacy flags into Solrivia terms, with some flags inverted. The first flag is
        // true only when do-not-sell is explicitly false, so null becomes false. Consent passes
        // through as-is, including null. The age flag is inverted and keeps null, e.g.
        // age-restricted true gives false.
        return new LoadParams(null, parameters.getThirdPartyAdPlacementId(), null, null, null, null, new LoadParams.PrivacyParams(parameters.isDoNotSell() != null && !parameters.isDoNotSell(), parameters.hasUserConsent() != null ? parameters.hasUserConsent() : null, parameters.isAgeRestrictedUser() != null ? !parameters.isAgeRestrictedUser() : null));
    }

    @Override
    public void loadAdViewAd(@NonNull MaxAdapterResponseParameters parameters, @NonNull MaxAdFormat maxAdFormat, @NonNull Activity activity, @NonNull MaxAdViewAdapterListener listener) {

        init(activity, result -> {
            if (result instanceof InitSuccess) {
                // The Solrivia init callback may arrive on any thread, so view creation and loading
                // are moved to the UI thread.
                UIThread.runOnUiThread(() -> {

                    // Uses the MAX format's own dimensions, e.g. a 320x50 banner format yields
                    // BannerSize(320, 50).
                    AppLovinSdkUtils.Size adSize = maxAdFormat.getSize();
                    BannerSize bannerSize = new BannerSize(adSize.getWidth(), adSize.getHeight());

                    bannerView = new BannerView(activity);

                    bannerView.setOnDisplayed(() -> {
                        listener.onAdViewAdDisplayed();
                        return Unit.INSTANCE;
                    });
                    bannerView.setOnClicked(() -> {
                        listener.onAdViewAdClicked();
                        return Unit.INSTANCE;
                    });
                    bannerView.setOnClosed(() -> {
                        listener.onAdViewAdHidden();
                        return Unit.INSTANCE;
                    });
                    // Any banner error reported after creation is surfaced as a display failure,
                    // not a load failure.
                    bannerView.setOnFailed(error -> {
                        listener.onAdViewAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                        return Unit.INSTANCE;
                    });

                    bannerView.load(bannerSize, getLoadParams(parameters), loadResult -> {
                        if (loadResult instanceof BannerLoadSuccess) {
                            // Passes the same BannerView that the listeners were attached to, so
                            // MAX displays the instance whose events are reported.
                            listener.onAdViewAdLoaded(bannerView);
                        } else {
                            // Every non-success load result collapses to NO_FILL, and the specific
                            // Solrivia error is not forwarded.
                            listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
                        }
                        return Unit.INSTANCE;
                    });
                });
            } else {
                // Any init result other than InitSuccess reports NOT_INITIALIZED. This path does
                // not switch to the UI thread.
                listener.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            }
            return Unit.INSTANCE;
        });

    }

    @Override
    public void loadInterstitialAd(@NonNull MaxAdapterResponseParameters parameters, @NonNull Activity activity, @NonNull MaxInterstitialAdapterListener listener) {

        init(activity, result -> {
            if (result instanceof InitSuccess) {
                UIThread.runOnUiThread(() -> {
                    // Replaces any earlier interstitial without destroying it. The show call uses
                    // whichever instance was loaded last.
                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.load(getLoadParams(parameters), loadResult -> {
                        if (loadResult instanceof InterstitialLoadSuccess) {
                            listener.onInterstitialAdLoaded();
                        } else {
                            listener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
                        }
                        return Unit.INSTANCE;
                    });
                });
            } else {
                listener.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            }
            return Unit.INSTANCE;
        });

    }

    @Override
    public void showInterstitialAd(@NonNull MaxAdapterResponseParameters parameters, @NonNull Activity activity, @NonNull MaxInterstitialAdapterListener listener) {

        // A null ad means no load has created one, or onDestroy has cleared it. It does not check
        // that the load actually succeeded.
        UIThread.runOnUiThread(() -> {
            if (interstitialAd == null) {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }

            // Listeners are attached just before show rather than at load, so the events reach the
            // listener passed to this show call.
            interstitialAd.setOnDisplayed(() -> {
                listener.onInterstitialAdDisplayed();
                return Unit.INSTANCE;
            });

            interstitialAd.setOnFailed(error -> {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                return Unit.INSTANCE;
            });

            interstitialAd.setOnClicked(() -> {
                listener.onInterstitialAdClicked();
                return Unit.INSTANCE;
            });

            interstitialAd.setOnClosed(() -> {
                listener.onInterstitialAdHidden();
                return Unit.INSTANCE;
            });


            interstitialAd.show();

        });
    }

    @Override
    public void loadRewardedAd(@NonNull MaxAdapterResponseParameters parameters, @NonNull Activity activity, @NonNull MaxRewardedAdapterListener listener) {

        init(activity, result -> {
            if (result instanceof InitSuccess) {
                UIThread.runOnUiThread(() -> {
                    rewardedAd = new RewardedAd(activity);
                    rewardedAd.load(getLoadParams(parameters), loadResult -> {
                        // The rewarded load result is tested against InterstitialLoadSuccess, so a
                        // success of any other type is reported as NO_FILL.
                        if (loadResult instanceof InterstitialLoadSuccess) {
                            listener.onRewardedAdLoaded();
                        } else {
                            listener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);
                        }
                        return Unit.INSTANCE;
                    });
                });
            } else {
                listener.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void showRewardedAd(@NonNull MaxAdapterResponseParameters parameters, @NonNull Activity activity, @NonNull MaxRewardedAdapterListener listener) {

        UIThread.runOnUiThread(() -> {
            if (rewardedAd == null) {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
                return;
            }

            rewardedAd.setOnDisplayed(() -> {
                listener.onRewardedAdDisplayed();
                return Unit.INSTANCE;
            });

            rewardedAd.setOnFailed(error -> {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                return Unit.INSTANCE;
            });

            rewardedAd.setOnClicked(() -> {
                listener.onRewardedAdClicked();
                return Unit.INSTANCE;
            });

            rewardedAd.setOnClosed(() -> {
                listener.onRewardedAdHidden();
                return Unit.INSTANCE;
            });

            rewardedAd.setOnRewarded(() -> {
                // The reward has an empty label and amount 0. The callback signals only that the
                // reward was earned, with no Solrivia reward details.
                listener.onUserRewarded(new MaxReward() {
                    @Override
                    public String getLabel() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 0;
                    }
                });
                return Unit.INSTANCE;
            });

            rewardedAd.show();

        });


    }

    @Override
    public void loadNativeAd(@NonNull final MaxAdapterResponseParameters parameters, @NonNull final Activity activity, @NonNull final MaxNativeAdAdapterListener listener) {

        init(activity, result -> {
            if (result instanceof InitSuccess) {
                UIThread.runOnUiThread(() -> {

                    // The NativeAd reference is kept so onDestroy can release it. Clicks and
                    // impressions are wired on the returned item, not on this object.
                    nativeAd = new NativeAd(activity);

                    nativeAd.load(getLoadParams(parameters), loadResult -> {
                        if (loadResult instanceof NativeAdSuccess) {
                            final NativeAdSuccess nativeAdSuccess = (NativeAdSuccess) loadResult;

                            BaseNativeAdItem nativeAdItem = nativeAdSuccess.getNativeAdItem();

                            nativeAdItem.setOnAdClicked(() -> {
                                listener.onNativeAdClicked();
                                return Unit.INSTANCE;
                            });

                            nativeAdItem.setOnAdImpression(() -> {
                                // Impressions are reported without a Bundle of extra info.
                                listener.onNativeAdDisplayed(null);
                                return Unit.INSTANCE;
                            });

                            // Icon and main image are built only when their URLs are non-null. A
                            // null URL leaves that asset unset rather than making an empty image.
                            MaxNativeAd maxNativeAd = new SolriviaNativeAd.Builder(nativeAdItem)
                                    .setAdFormat(MaxAdFormat.NATIVE)
                                    .setAdvertiser(nativeAdItem.getSponsoredBy())
                                    .setBody(nativeAdItem.getDescription())
                                    .setCallToAction(nativeAdItem.getCallToAction())
                                    .setIcon(nativeAdItem.getIconUrl() != null ? new MaxNativeAd.MaxNativeAdImage(Uri.parse(nativeAdItem.getIconUrl())) : null)
                                    .setMainImage(nativeAdItem.getImageUrl() != null ? new MaxNativeAd.MaxNativeAdImage(Uri.parse(nativeAdItem.getImageUrl())) : null)
                                    .setTitle(nativeAdItem.getTitle())
                                    .build();
                            // No extra info Bundle is passed to MAX with the loaded ad.
                            listener.onNativeAdLoaded(maxNativeAd, null);
                        } else {
                            listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
                        }
                        return Unit.INSTANCE;
                    });

                });
            } else {
                listener.onNativeAdLoadFailed(MaxAdapterError.NOT_INITIALIZED);
            }
            return Unit.INSTANCE;
        });

    }

}
