/*
 * The class runs under Robolectric so that an Activity, real views and started activities exist
 * without a device. run drives one SolriviaAdapter in a fixed order: init, two banner loads, an
 * interstitial, a rewarded ad, a privacy change, and then migration. answer reads the result of
 * each load, and each full-screen ad goes through show. The class is also the listener for every
 * ad it loads, so each impression, click, dismissal, show failure and reward reaches the one-line
 * printers at the end. Screen plays the user, who taps the creative and then Close.
 */
package com.solrivia.example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.cleversolutions.ads.AdError;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.SolriviaMobile;
import com.velvovik.adapters.SolriviaAdapter;
import com.velvovik.mediation.MediationUserPrivacy;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.mediation.core.MediationAdUnitRequest;
import com.velvovik.mediation.core.MediationBannerAd;
import com.velvovik.mediation.core.MediationBannerAdRequest;
import com.velvovik.mediation.core.MediationInitAdRequest;
import com.velvovik.mediation.core.MediationInterstitialAdRequest;
import com.velvovik.mediation.core.MediationRewardedAdRequest;
import com.velvovik.mediation.core.MediationScreenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays CAS mediation: creates the adapter, initializes it, loads banners of two sizes, an
 * interstitial and a rewarded ad, shows them, and prints every request answer and listener call.
 * Last it migrates to AppLovin MAX mediation and prints what the AppLovin adapter was handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class CasHostExample implements MediationAdListener {

    /**
     * Reads only the first answer, so it relies on loadAd having answered before it returned. An
     * answer that is not a MediationAdBase, such as an error or null, is printed as a failure and
     * still returned. The caller's cast or its first call on that value then stops the run.
     */
    private static Object answer(MediationAdUnitRequest request) {
        Object answer = request.getAnswers().get(0);
        if (answer instanceof MediationAdBase) {
            MediationAdBase ad = (MediationAdBase) answer;
            System.out.println("[CAS] " + request.getUnitId() + " loaded: cost per mille " + ad.getCostPerMille()
                    + ", creative " + ad.getCreativeId());
        } else {
            System.out.println("[CAS] " + request.getUnitId() + " failed: " + answer);
        }
        return answer;
    }

    /**
     * The cast assumes that every screen ad is also a MediationAdBase. The listener is set before
     * showScreen so that the impression and all later events reach this class. tapAndCloseShownAd
     * then picks up the activity that showScreen started.
     */
    private void show(MediationScreenAd ad) {
        ((MediationAdBase) ad).setListener(this);
        ad.showScreen(this);
        Screen.tapAndCloseShownAd();
    }

    @Test
    public void run() {
        Activity activity = Screen.newActivity();
        SolriviaAdapter adapter = new SolriviaAdapter();
        System.out.println("[CAS] adapter " + adapter.getAdapterVersion() + ", SDK " + adapter.getSDKVersion());

        // The activity is passed twice: as the request's context and as its last argument.
        MediationInitAdRequest init = new MediationInitAdRequest(activity, "example-app-id",
                new MediationUserPrivacy(false, true, "1YN-", null), activity);
        adapter.setInitRequest(init);
        adapter.initAds(init);
        System.out.println("[CAS] init answers " + init.getAnswers());

        // Each pass loads, attaches, taps and closes its own banner. setContentView replaces the
        // previous pass's banner. The size ids are passed to the request unchanged.
        for (int sizeId : new int[]{0, 2}) {
            MediationBannerAdRequest request = new MediationBannerAdRequest(activity, "cas-banner-" + sizeId, 1.25, sizeId);
            adapter.loadAd(request);
            MediationAdBase banner = (MediationAdBase) answer(request);
            banner.setListener(this);
            // createView is handed the same request that loaded the banner, with this class as
            // listener.
            View view = ((MediationBannerAd) banner).createView(request, this);
            activity.setContentView(view);
            // The view's first child must be the creative and its second the Close button, because
            // Screen.tapAndClose clicks them in that order.
            Screen.tapAndClose((ViewGroup) view);
        }

        MediationInterstitialAdRequest interstitial = new MediationInterstitialAdRequest(activity, "cas-interstitial", 2.5);
        adapter.loadAd(interstitial);
        show((MediationScreenAd) answer(interstitial));

        MediationRewardedAdRequest rewarded = new MediationRewardedAdRequest(activity, "cas-rewarded", 3.0);
        adapter.loadAd(rewarded);
        show((MediationScreenAd) answer(rewarded));

        adapter.onUserPrivacyChanged(new MediationUserPrivacy(false, false, "1YY-", "consent"));
        System.out.println("[CAS] privacy changed");
        adapter.migrateToMediation(1);
        // The full class name is needed because several adapters named SolriviaMediationAdapter
        // exist (AdMob, GAM, AppLovin); this one is AppLovin's, built around the AppLovinSdk of
        // this activity.
        new com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter(AppLovinSdk.getInstance(activity)).initialize(null, activity,
                (status, message) -> System.out.println("[CAS] migrated; AppLovin adapter initialized: " + status + " " + message));
        // Reads back what SolriviaMobile holds after migrateToMediation and the AppLovin
        // initialize, so the printed key and privacy show what the migration passed on.
        InitParams handedOn = SolriviaMobile.INSTANCE.getInitParams();
        System.out.println("[CAS] Solrivia SDK initialized with key " + handedOn.getKey() + ", privacy " + handedOn.getPrivacyParams());
    }

    /**
     * Each callback only prints, so the printed order is the order in which the adapter's ads
     * reported their events.
     */
    @Override public void onAdImpression(MediationAdBase ad) { System.out.println("[CAS] onAdImpression"); }
    @Override public void onAdClicked(MediationAdBase ad) { System.out.println("[CAS] onAdClicked"); }
    @Override public void onAdDismissed(MediationAdBase ad) { System.out.println("[CAS] onAdDismissed"); }
    @Override public void onAdFailedToShow(MediationAdBase ad, AdError error) { System.out.println("[CAS] onAdFailedToShow " + error); }
    @Override public void onUserEarnedReward(MediationAdBase ad) { System.out.println("[CAS] onUserEarnedReward"); }
}
