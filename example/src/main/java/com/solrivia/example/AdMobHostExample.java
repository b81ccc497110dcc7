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
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobHostExample implements InitializationCompleteCallback, MediationBannerAdCallback, MediationRewardedAdCallback {

    private Object ad;

    @SuppressWarnings("unchecked")
    private <A, C> MediationAdLoadCallback<A, C> loadCallback() {
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A loaded) {
                System.out.println("[AdMob] onSuccess");
                ad = loaded;
                return (C) AdMobHostExample.this;
            }

            @Override
            public void onFailure(AdError error) {
                System.out.println("[AdMob] onFailure " + error);
            }
        };
    }

    private static Bundle placement(String id) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString("placement_id", id);
        return serverParameters;
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = Screen.newActivity();
        Adapter adapter = (Adapter) Class.forName("com.solrivia.ads.adapter.admob.SolriviaMediationAdapter")
                .getDeclaredConstructor().newInstance();
        System.out.println("[AdMob] adapter " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());

        SolriviaMediationAdapter.setInitParams(new InitParams("example-app-key", null, null));
        adapter.initialize(app, this, Collections.emptyList());

        System.out.println("[AdMob] banner");
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement("admob-banner"), new AdSize(320, 50)), loadCallback());
        ViewGroup banner = (ViewGroup) ((MediationBannerAd) ad).getView();
        activity.setContentView(banner);
        Screen.tapAndClose(banner);

        System.out.println("[AdMob] interstitial");
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, placement("admob-interstitial")), loadCallback());
        ((MediationInterstitialAd) ad).showAd(activity);
        Screen.tapAndCloseShownAd();

        System.out.println("[AdMob] rewarded");
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, placement("admob-rewarded")), loadCallback());
        ((MediationRewardedAd) ad).showAd(activity);
        Screen.tapAndCloseShownAd();
    }

    @Override public void onInitializationSucceeded() { System.out.println("[AdMob] onInitializationSucceeded"); }
    @Override public void onInitializationFailed(String error) { System.out.println("[AdMob] onInitializationFailed " + error); }
    @Override public void reportAdImpression() { System.out.println("[AdMob] reportAdImpression"); }
    @Override public void reportAdClicked() { System.out.println("[AdMob] reportAdClicked"); }
    @Override public void onAdOpened() { System.out.println("[AdMob] onAdOpened"); }
    @Override public void onAdClosed() { System.out.println("[AdMob] onAdClosed"); }
    @Override public void onAdFailedToShow(AdError error) { System.out.println("[AdMob] onAdFailedToShow " + error); }
    @Override public void onUserEarnedReward(RewardItem reward) {
        System.out.println("[AdMob] onUserEarnedReward '" + reward.getType() + "' x" + reward.getAmount());
    }
}
