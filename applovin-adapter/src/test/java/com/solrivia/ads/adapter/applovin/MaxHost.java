/*
 * Stands in for AppLovin MAX in the adapter tests. as() wraps one MAX interface in a proxy that
 * routes every call to invoke(). Calls that return a value are answered from parameters, and void
 * listener calls become one line each in calls. Views, Bundles and native ads passed to listeners
 * are kept rather than logged, so tests can click them later. openShownAd and tapAndClose then
 * drive the full-screen activity that a show call started.
 */
package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.solrivia.mobile.interstitialads.InterstitialAdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays AppLovin MAX's side: its parameter objects answer from {@link #parameters} by getter name,
 * and its listeners record each call, with error codes and rewards, and keep the ad they are given.
 */
class MaxHost implements InvocationHandler {
    /**
     * One line per listener call, in arrival order, such as "onAdViewAdLoadFailed 204/99001" for
     * an error or "onUserRewarded '' x0" for a reward.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Keyed by getter name, such as "getThirdPartyAdPlacementId"; a missing key answers null.
     */
    final Map<String, Object> parameters = new HashMap<>();
    View view;
    Bundle extras;
    MaxNativeAd nativeAd;

    @SuppressWarnings("unchecked")
    <T> T as(Class<T> type) {
        // Every proxy made by one host shares its parameters and its calls.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Any method with a return value is treated as a getter; one with a primitive return type
        // and no entry fails, because a proxy cannot unbox null.
        if (method.getReturnType() != void.class) {
            return parameters.get(method.getName());
        }
        StringBuilder call = new StringBuilder(method.getName());
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof MaxAdapterError) {
                MaxAdapterError error = (MaxAdapterError) arg;
                call.append(' ').append(error.getCode()).append('/').append(error.getMediatedNetworkErrorCode());
            } else if (arg instanceof MaxReward) {
                call.append(" '").append(((MaxReward) arg).getLabel()).append("' x").append(((MaxReward) arg).getAmount());
            } else if (arg instanceof View) {
                view = (View) arg;
            } else if (arg instanceof Bundle) {
                extras = (Bundle) arg;
            } else if (arg instanceof MaxNativeAd) {
                nativeAd = (MaxNativeAd) arg;
            } else if (arg != null) {
                // Null args add nothing, while any other arg is appended after a space.
                call.append(' ').append(arg);
            }
        }
        calls.add(call.toString());
        return null;
    }

    /** Opens the full-screen ad that the adapter started, as Android would. */
    static ActivityController<InterstitialAdActivity> openShownAd() {
        return Robolectric.buildActivity(InterstitialAdActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Taps the ad, then its "Close" button, and lets Android destroy the closed activity. */
    static void tapAndClose(ActivityController<InterstitialAdActivity> controller) {
        Activity activity = controller.get();
        // The content's first child holds the ad at index 0 and the Close button at index 1.
        ViewGroup creative = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        creative.getChildAt(0).performClick();
        creative.getChildAt(1).performClick();
        // Robolectric doesn't run the lifecycle when finish() is called, so the test drives it
        // once the Close tap has finished the activity.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }
}
