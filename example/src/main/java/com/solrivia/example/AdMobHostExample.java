/*
 * Runs, as a Robolectric test, the host side of Google Mobile Ads for the AdMob and GAM adapters,
 * printing each callback with a label naming the adapter. The class is both the init callback and
 * the ad callback. loadCallback() stores each loaded ad in ad and hands this object back, so the
 * code right after each load casts ad to the expected format and shows it. Init params are set
 * before the first adapter is created, and the label switches to GAM before the second.
 */
package com.solrivia.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.solrivia.ads.adapter.admob.SolriviaMediationAdapter;
import com.solrivia.mobile.InitParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Plays the Google Mobile Ads SDK: creates the AdMob adapter by its class name, initializes it,
 * loads and shows a banner, an interstitial and a rewarded ad, and prints every callback it gets.
 * Then it does the same with the GAM adapter for one interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobHostExample implements InitializationCompleteCallback, MediationBannerAdCallback, MediationRewardedAdCallback {

    /**
     * Last ad passed to onSuccess. Each load's result is read from here right after the load call,
     * which relies on onSuccess running during that call.
     */
    private Object ad;
    /**
     * Prefix of every printed line.
     */
    private String mediation = "AdMob";

    @SuppressWarnings("unchecked")
    private <A, C> MediationAdLoadCallback<A, C> loadCallback() {
        // The cast is unchecked, so the same object is returned for whatever callback type C the
        // format names.
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A loaded) {
                System.out.println("[" + mediation + "] onSuccess");
                ad = loaded;
                return (C) AdMobHostExample.this;
            }

            @Override
            public void onFailure(AdError error) {
                System.out.println("[" + mediation + "] onFailure " + error);
            }
        };
    }

    private static Bundle placement(String id) {
        // The adapter reads the placement from the server parameters under "placement_id".
        Bundle serverParameters = new Bundle();
        serverParameters.putString("placement_id", id);
        return serverParameters;
    }

    /** Creates the adapter by its class name and initializes it, as the Google SDK does. */
    private Adapter initialized(Context app, String className) throws Exception {
        // Needs a public no-arg constructor, as the Google SDK does when it creates an adapter by
        // class name.
        Adapter adapter = (Adapter) Class.forName(className).getDeclaredConstructor().newInstance();
        System.out.println("[" + mediation + "] adapter " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());
        // No mediation configurations are passed.
        adapter.initialize(app, this, Collections.emptyList());
        return adapter;
    }

    private void showInterstitial(Adapter adapter, Activity activity, String placementId) {
        System.out.println("[" + mediation + "] interstitial");
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity.getApplication(), placement(placementId)), loadCallback());
        ((MediationInterstitialAd) ad).showAd(activity);
        Screen.tapAndCloseShownAd();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = Screen.newActivity();
        // Set on the AdMob adapter class before that adapter is created and initialized.
        SolriviaMediationAdapter.setInitParams(new InitParams("example-app-key", null, null));
        Adapter adapter = initialized(app, "com.solrivia.ads.adapter.admob.SolriviaMediationAdapter");

        System.out.println("[" + mediation + "] banner");
        // A 320 by 50 banner, which becomes the activity's content so its views can be clicked.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement("admob-banner"), new AdSize(320, 50)), loadCallback());
        ViewGroup banner = (ViewGroup) ((MediationBannerAd) ad).getView();
        activity.setContentView(banner);
        Screen.tapAndClose(banner);

        showInterstitial(adapter, activity, "admob-interstitial");

        System.out.println("[" + mediation + "] rewarded");
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, placement("admob-rewarded")), loadCallback());
        ((MediationRewardedAd) ad).showAd(activity);
        Screen.tapAndCloseShownAd();

        // Every line after this one carries the GAM label.
        mediation = "GAM";
        showInterstitial(initialized(app, "com.solrivia.ads.adapter.gam.SolriviaMediationAdapter"), activity, "gam-interstitial");
    }

    @Override public void onInitializationSucceeded() { System.out.println("[" + mediation + "] onInitializationSucceeded"); }
    @Override public void onInitializationFailed(String error) { System.out.println("[" + mediation + "] onInitializationFailed " + error); }
    @Override public void reportAdImpression() { System.out.println("[" + mediation + "] reportAdImpression"); }
    @Override public void reportAdClicked() { System.out.println("[" + mediation + "] reportAdClicked"); }
    @Override public void onAdOpened() { System.out.println("[" + mediation + "] onAdOpened"); }
    @Override public void onAdClosed() { System.out.println("[" + mediation + "] onAdClosed"); }
    @Override public void onAdFailedToShow(AdError error) { System.out.println("[" + mediation + "] onAdFailedToShow " + error); }
    /**
     * Prints the reward's type and amount.
     */
    @Override public void onUserEarnedReward(RewardItem reward) {
        System.out.println("[" + mediation + "] onUserEarnedReward '" + reward.getType() + "' x" + reward.getAmount());
    }
}
