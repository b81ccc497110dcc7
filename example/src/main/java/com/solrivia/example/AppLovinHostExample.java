/*
 * Runs, as a Robolectric test, the host side of AppLovin MAX for the adapter and prints each
 * listener call. host() wraps a MAX interface in a proxy answered by invoke(): getters read
 * parameters by method name, and void calls are printed with their arguments. The banner view and
 * the native ad passed to listeners are kept so run() can attach and click them. run() goes
 * through init, banner, interstitial, rewarded and native, then calls onDestroy.
 */
package com.solrivia.example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter;
import com.solrivia.mobile.InitParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays AppLovin MAX: creates the adapter with the AppLovin SDK, initializes it, loads and shows a
 * banner, an interstitial, a rewarded and a native ad, and prints every listener call it gets.
 * MAX's parameter objects answer from a map by getter name; its listeners print each call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLovinHostExample implements InvocationHandler {

    /**
     * Answers getters by method name; it is filled after initialize, so initialization reads null
     * for every getter.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    private View view;
    private MaxNativeAd nativeAd;

    @SuppressWarnings("unchecked")
    private <T> T host(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // A method with a return value counts as a getter, and a missing name answers null.
        if (method.getReturnType() != void.class) {
            return parameters.get(method.getName());
        }
        List<Object> printed = new ArrayList<>();
        // Null arguments are printed as "null", and a View is printed as well as kept.
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof View) {
                view = (View) arg;
            } else if (arg instanceof MaxNativeAd) {
                nativeAd = (MaxNativeAd) arg;
                // The native ad is printed as its title and advertiser rather than its default
                // text.
                arg = "title '" + nativeAd.getTitle() + "', advertiser '" + nativeAd.getAdvertiser() + "'";
            } else if (arg instanceof MaxReward) {
                // A reward is printed as its label and amount.
                arg = "'" + ((MaxReward) arg).getLabel() + "' x" + ((MaxReward) arg).getAmount();
            }
            printed.add(arg);
        }
        System.out.println("[AppLovin] " + method.getName() + " " + printed);
        return null;
    }

    @Test
    public void run() {
        Activity activity = Screen.newActivity();
        // Built with the AppLovin SDK instance of the Robolectric application.
        SolriviaMediationAdapter adapter = new SolriviaMediationAdapter(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()));
        System.out.println("[AppLovin] adapter " + adapter.getAdapterVersion() + ", SDK " + adapter.getSdkVersion());

        SolriviaMediationAdapter.setInitParams(new InitParams("example-app-key", null, null));
        adapter.initialize(host(MaxAdapterInitializationParameters.class), activity, host(MaxAdapter.OnCompletionListener.class));

        parameters.put("getThirdPartyAdPlacementId", "applovin-placement");
        parameters.put("hasUserConsent", true);
        parameters.put("isDoNotSell", false);
        parameters.put("isAgeRestrictedUser", false);
        // Age and gender reach the adapter as local extras.
        parameters.put("getLocalExtraParameters", Map.of("age", 30, "gender", "f"));
        MaxAdapterResponseParameters response = host(MaxAdapterResponseParameters.class);

        System.out.println("[AppLovin] banner");
        adapter.loadAdViewAd(response, MaxAdFormat.BANNER, activity, host(MaxAdViewAdapterListener.class));
        // view holds the banner view captured from the load callback.
        activity.setContentView(view);
        Screen.tapAndClose((ViewGroup) view);

        System.out.println("[AppLovin] interstitial");
        MaxInterstitialAdapterListener interstitialListener = host(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(response, activity, interstitialListener);
        // Shows with the same response, so it uses the placement that was just loaded.
        adapter.showInterstitialAd(response, activity, interstitialListener);
        Screen.tapAndCloseShownAd();

        System.out.println("[AppLovin] rewarded");
        MaxRewardedAdapterListener rewardedListener = host(MaxRewardedAdapterListener.class);
        adapter.loadRewardedAd(response, activity, rewardedListener);
        adapter.showRewardedAd(response, activity, rewardedListener);
        Screen.tapAndCloseShownAd();

        System.out.println("[AppLovin] native");
        adapter.loadNativeAd(response, activity, host(MaxNativeAdAdapterListener.class));
        Button callToAction = new Button(activity);
        // Registers the button as a clickable view before the tap.
        nativeAd.prepareForInteraction(List.of(callToAction), new FrameLayout(activity));
        System.out.println("  (user taps the call to action)");
        callToAction.performClick();

        // Releases the adapter's ads at the end of the run.
        adapter.onDestroy();
        System.out.println("[AppLovin] destroyed");
    }
}
