/*
 * Plays the Google Mobile Ads SDK in the adapter tests. It is passed as the init callback and,
 * through load, as every load callback. It hands itself back as the ad-events callback, so every
 * adapter event lands in one ordered list that tests compare whole. ad holds the last loaded ad
 * for the test to show or read. The static helpers stand in for Android and for the SDK's threads:
 * openShownAd picks up the activity a show started, tapAndClose drives it, and onSdkThread runs an
 * event off the main thread and then drains the main looper.
 */
package com.solrivia.ads.adapter.googleads;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.solrivia.mobile.interstitialads.InterstitialAdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Plays the Google Mobile Ads SDK's side: records every callback that the adapter makes. */
class GoogleHost implements InitializationCompleteCallback, MediationBannerAdCallback, MediationRewardedAdCallback {
    /**
     * Every callback appends exactly one string, and tests compare the whole list, so both the
     * order and the count of callbacks matter.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Overwritten by each successful load. A failed load leaves the previous ad, or null, in
     * place, so a test that reads it after a failure sees a stale value.
     */
    Object ad;

    /**
     * The cast is unchecked. GoogleHost implements the banner and rewarded callbacks, and the
     * rewarded callback interface extends the interstitial one, so the host fits every callback
     * type the adapter asks for.
     */
    @SuppressWarnings("unchecked")
    <A, C> MediationAdLoadCallback<A, C> load() {
        return new MediationAdLoadCallback<A, C>() {
            @Override
            public C onSuccess(A loaded) {
                ad = loaded;
                calls.add("loaded");
                return (C) GoogleHost.this;
            }

            @Override
            public void onFailure(AdError error) {
                // The error code and domain are recorded, for example "failed 1 Solrivia-GAM", so
                // a test can tell which mediation's error domain was used.
                calls.add("failed " + error.getCode() + " " + error.getDomain());
            }
        };
    }

    /** Opens the full-screen ad that the adapter started, as Android would. */
    static ActivityController<InterstitialAdActivity> openShownAd() {
        // getNextStartedActivity takes the intent that the show started off Robolectric's queue,
        // so each call uses up one started activity. The new activity receives that intent, as it
        // would under Android.
        return Robolectric.buildActivity(InterstitialAdActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Taps the ad, then its "Close" button, and lets Android destroy the closed activity. */
    static void tapAndClose(ActivityController<InterstitialAdActivity> controller) {
        Activity activity = controller.get();
        // The content view's first child is the ad's creative. Within the creative, child 0 is the
        // ad and child 1 the Close button.
        ViewGroup creative = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        creative.getChildAt(0).performClick();
        creative.getChildAt(1).performClick();
        // Close is expected to finish the activity. Only then is the activity taken through pause,
        // stop and destroy, as Android would after finish.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** Delivers an SDK event on a thread of the SDK's own, then runs what it queued for the UI thread. */
    static void onSdkThread(Runnable event) throws InterruptedException {
        // join makes the event thread's work finish before the looper is idled, so anything it
        // posted to the main thread is already queued. idle then runs that work, and the test sees
        // the resulting callbacks before it asserts.
        Thread sdk = new Thread(event);
        sdk.start();
        sdk.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override public void onInitializationSucceeded() { calls.add("init succeeded"); }
    @Override public void onInitializationFailed(String error) { calls.add("init failed: " + error); }
    @Override public void reportAdImpression() { calls.add("impression"); }
    @Override public void reportAdClicked() { calls.add("clicked"); }
    @Override public void onAdOpened() { calls.add("opened"); }
    @Override public void onAdClosed() { calls.add("closed"); }
    @Override public void onAdFailedToShow(AdError error) { calls.add("show failed " + error.getCode()); }
    /**
     * The type is quoted so that an empty reward type shows up as ''.
     */
    @Override public void onUserEarnedReward(RewardItem reward) { calls.add("reward '" + reward.getType() + "' x" + reward.getAmount()); }
}
