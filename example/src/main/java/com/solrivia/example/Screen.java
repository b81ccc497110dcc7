package com.solrivia.example;

import android.app.Activity;
import android.view.ViewGroup;

import com.solrivia.mobile.interstitialads.InterstitialAdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Plays the user and Android: taps an ad's creative, then its "Close" button. */
final class Screen {

    /**
     * Static helpers only; no instances.
     */
    private Screen() {}

    static Activity newActivity() {
        // setup() takes the activity through create, start and resume, so it can host content
        // views at once.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Taps the placeholder, then "Close", of a banner or of a full-screen ad's content. */
    static void tapAndClose(ViewGroup creative) {
        System.out.println("  (user taps the ad)");
        // Expects the creative at child 0 and Close at child 1, in that order.
        creative.getChildAt(0).performClick();
        System.out.println("  (user taps Close)");
        creative.getChildAt(1).performClick();
    }

    /** Opens the full-screen ad that was started, as Android would, then taps and closes it. */
    static void tapAndCloseShownAd() {
        // Rebuilds the activity from the intent the ad started, because Robolectric records
        // startActivity without launching it.
        ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        tapAndClose((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Tears the activity down only when Close finished it; otherwise it is left as is.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }
}
