/*
 * Robolectric tests for the AppLovin MAX adapter, with MaxHost playing MAX's side. @Before clears
 * the process-wide state that every test touches: the SolriviaMobile singleton, UserData and the
 * adapter's static initParams. Most tests first call initialized() to start the SDK, then load and
 * show through the adapter and compare host.calls with the expected callback lines. Privacy and
 * load parameters are read back from SolriviaMobile or LoadParamsBuilder.
 */
package com.solrivia.ads.adapter.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.UserData;
import com.solrivia.mobile.logger.LogSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SolriviaMediationAdapterTest {

    /**
     * MaxHost skips a null message but appends ' ' plus any other, so equality with SUCCESS
     * requires the adapter to pass a non-null, empty message; failure lines carry the text after
     * the space.
     */
    private static final String SUCCESS = "onCompletion " + MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS + " ";
    private static final String FAILURE = "onCompletion " + MaxAdapter.InitializationStatus.INITIALIZED_FAILURE + " ";

    /**
     * One host per test serves as the parameters, every listener and the call log.
     */
    private final MaxHost host = new MaxHost();
    /**
     * Reads host.parameters live, so a put between loads changes what the next load sees.
     */
    private final MaxAdapterResponseParameters parameters = host.as(MaxAdapterResponseParameters.class);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private SolriviaMediationAdapter adapter;

    @Before
    public void newProcess() throws Exception {
        // SolriviaMobile, UserData and the initParams field are static and outlive a test, so each
        // one is cleared before the next test.
        SolriviaMobile.reset();
        UserData.setAge(null);
        UserData.setGender(null);
        storeInitParams(null);
        adapter = new SolriviaMediationAdapter(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()));
        // Default placement for every load; tests overwrite it to force failures.
        host.parameters.put("getThirdPartyAdPlacementId", "placement-1");
    }

    private static void storeInitParams(InitParams initParams) throws Exception {
        // Writes the private static field by reflection, which skips setInitParams and its
        // rejection of a blank key, so a test can store null or an empty key.
        Field field = SolriviaMediationAdapter.class.getDeclaredField("initParams");
        field.setAccessible(true);
        field.set(null, initParams);
    }

    private void initialize() {
        adapter.initialize(host.as(MaxAdapterInitializationParameters.class), activity, host.as(MaxAdapter.OnCompletionListener.class));
    }

    /**
     * Starts the SDK with a valid key, then drops the onCompletion line so that each test sees
     * only its own calls.
     */
    private void initialized() {
        SolriviaMediationAdapter.setInitParams(new InitParams("app-key", null, null));
        initialize();
        host.calls.clear();
    }

    private void loadBanner() {
        adapter.loadAdViewAd(parameters, MaxAdFormat.BANNER, activity, host.as(MaxAdViewAdapterListener.class));
    }

    @Test
    public void initializeStartsTheSdkWithTheTrimmedKeyAfterTheFlags() {
        // The SDK must get the key with the surrounding spaces trimmed away.
        SolriviaMediationAdapter.setInitParams(new InitParams(" app-key  ", null, null));
        initialize();

        assertEquals(List.of(SUCCESS), host.calls);
        assertEquals("app-key", SolriviaMobile.INSTANCE.getInitParams().getKey());
        assertSame(SdkPlugin.APPLOVIN, SolriviaMobile.INSTANCE.getPlugin());
    }

    @Test
    public void initializeFailsWithoutInitParamsOrOnSdkFailure() throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> SolriviaMediationAdapter.setInitParams(new InitParams(" ", null, null)));
        // initParams is still null from @Before at this point.
        initialize();
        // An empty key stored by reflection reaches initialize, which reports it as blank.
        storeInitParams(new InitParams("", null, null));
        initialize();

        assertEquals(2, host.calls.size());
        // Compares only the 23-character prefix "InitParams are missing.", since the message may
        // go on after it.
        assertEquals(FAILURE + "InitParams are missing.", host.calls.get(0).substring(0, FAILURE.length() + 23));
        assertEquals(FAILURE + "App key is blank", host.calls.get(1));
    }

    @Test
    public void alcsLoggerIsActivatedOnceAndOnlyWhenItsFlagIsOn() {
        initialized();
        // Upper case counts because isFlagEnabled ignores case. The flag is set after the first
        // initialize, so only the next two can activate the logger, and BUnityALCSLogger ignores
        // every activation after its first.
        SolriviaMobile.INSTANCE.getFlags().put("alcs_log_enabled", "TRUE");
        initialize();
        initialize();

        assertEquals(1, SolriviaMobile.INSTANCE.getEvents().stream()
                .filter(e -> e.getFirst().equals("alcs-logger-activated") && e.getThird() == LogSource.APPLOVIN_ADAPTER).count());
        assertEquals(List.of(SUCCESS, SUCCESS), host.calls);
    }

    @Test
    public void optimisticLoadReportsAtTheBidElseAtTheCreative() {
        List<String> reported = new ArrayList<>();
        // Each mode must report exactly once, at its own step: true at the bid, false at the
        // creative.
        for (boolean optimistic : new boolean[]{true, false}) {
            OptimisticMediationLoad.onBidSuccess(optimistic, () -> reported.add(optimistic + " at bid"));
            OptimisticMediationLoad.onCreativeLoaded(optimistic, () -> reported.add(optimistic + " at creative"));
        }
        assertEquals(List.of("true at bid", "false at creative"), reported);
    }

    @Test
    public void versions() {
        assertEquals("2.2.5", adapter.getSdkVersion());
        assertEquals("2.2.4", adapter.getAdapterVersion());
    }

    @Test
    public void bannerLoadsWithExtraInfoAndReportsClickAndHide() {
        initialized();
        loadBanner();
        // The view came through onAdViewAdLoaded. Child 0 is the ad and child 1 the close control,
        // as the expected clicked-then-hidden order shows.
        activity.setContentView(host.view);
        ((ViewGroup) host.view).getChildAt(0).performClick();
        ((ViewGroup) host.view).getChildAt(1).performClick();

        assertEquals(List.of("onAdViewAdLoaded", "onAdViewAdClicked", "onAdViewAdHidden"), host.calls);
        assertEquals("placement-1", host.extras.getString("placement_id"));
        // The creative id is the request id and the bid id joined by '|'.
        assertEquals(host.extras.getString("request_id") + "|" + host.extras.getString("bid_id"), host.extras.getString("creative_id"));
        // Only the length of the bid id is fixed, not its content.
        assertEquals(36, host.extras.getString("bid_id").length());
    }

    @Test
    public void failedLoadIsNoFillAndReloadDestroysTheFirstAd() {
        initialized();
        loadBanner();
        // Keeps the first banner's view so the test can check that the second load emptied it.
        View first = host.view;
        loadBanner();
        // An empty placement makes the third load fail; MaxHost writes the error as code/mediated
        // code.
        host.parameters.put("getThirdPartyAdPlacementId", "");
        loadBanner();

        assertEquals(List.of("onAdViewAdLoaded", "onAdViewAdLoaded", "onAdViewAdLoadFailed 204/99001"), host.calls);
        assertEquals(0, ((ViewGroup) first).getChildCount());
    }

    @Test
    public void interstitialShowsAndFailsToShowWithoutALoadedAd() {
        initialized();
        MaxInterstitialAdapterListener listener = host.as(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(parameters, activity, listener);
        adapter.showInterstitialAd(parameters, activity, listener);
        MaxHost.tapAndClose(MaxHost.openShownAd());
        // A placement that never loaded fails to show with other codes than the blank one below,
        // whose load failed first.
        host.parameters.put("getThirdPartyAdPlacementId", "never-loaded");
        adapter.showInterstitialAd(parameters, activity, listener);
        host.parameters.put("getThirdPartyAdPlacementId", " ");
        adapter.loadInterstitialAd(parameters, activity, listener);
        adapter.showInterstitialAd(parameters, activity, listener);

        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdClicked", "onInterstitialAdHidden",
                "onInterstitialAdDisplayFailed -5205/0", "onInterstitialAdLoadFailed 204/99001", "onInterstitialAdDisplayFailed -4205/99002"), host.calls);
    }

    @Test
    public void rewardedShowsAndRewardsAnEmptyLabelTimesZero() {
        initialized();
        MaxRewardedAdapterListener listener = host.as(MaxRewardedAdapterListener.class);
        adapter.loadRewardedAd(parameters, activity, listener);
        adapter.showRewardedAd(parameters, activity, listener);
        MaxHost.tapAndClose(MaxHost.openShownAd());

        // The reward has an empty label and amount 0, and it comes between the click and the hide.
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdClicked", "onUserRewarded '' x0", "onRewardedAdHidden"), host.calls);
    }

    @Test
    public void nativeAdIsBuiltFromTheItemAndReportsImpressionAndClicks() {
        initialized();
        adapter.loadNativeAd(parameters, activity, host.as(MaxNativeAdAdapterListener.class));
        Button callToAction = new Button(activity);
        // Registers the button as clickable; each tap reports a click, while display is reported
        // once.
        host.nativeAd.prepareForInteraction(List.of(callToAction), new FrameLayout(activity));
        callToAction.performClick();
        callToAction.performClick();

        assertEquals(List.of("onNativeAdLoaded", "onNativeAdDisplayed", "onNativeAdClicked", "onNativeAdClicked"), host.calls);
        assertEquals("Ad for placement-1", host.nativeAd.getTitle());
        assertEquals(MaxAdFormat.NATIVE, host.nativeAd.getFormat());
        // The built native ad has no icon and no main image, only a title made from the placement.
        assertNull(host.nativeAd.getIcon());
        assertNull(host.nativeAd.getMainImage());
    }

    @Test
    public void onDestroyDestroysEveryAd() {
        initialized();
        loadBanner();
        MaxInterstitialAdapterListener interstitial = host.as(MaxInterstitialAdapterListener.class);
        MaxRewardedAdapterListener rewarded = host.as(MaxRewardedAdapterListener.class);
        adapter.loadInterstitialAd(parameters, activity, interstitial);
        adapter.loadRewardedAd(parameters, activity, rewarded);
        host.calls.clear();

        // onDestroy empties the banner view and drops the loaded full-screen ads, so each show
        // after it fails with -5205/0, as a never-loaded placement does.
        adapter.onDestroy();
        adapter.showInterstitialAd(parameters, activity, interstitial);
        adapter.showRewardedAd(parameters, activity, rewarded);

        assertEquals(0, ((ViewGroup) host.view).getChildCount());
        assertEquals(List.of("onInterstitialAdDisplayFailed -5205/0", "onRewardedAdDisplayFailed -5205/0"), host.calls);
    }

    @Test
    public void privacyFromMaxParametersIsOverlaidWithInitParams() throws Exception {
        host.parameters.putAll(Map.of("isDoNotSell", true, "hasUserConsent", false, "isAgeRestrictedUser", true, "getConsentString", "tc"));
        loadBanner();
        // A load before the SDK starts leaves privacy unset.
        assertNull("skipped before SDK init", SolriviaMobile.INSTANCE.getPrivacy());
        initialized();
        // Stores InitParams privacy directly, so the second load can overlay it on MAX's values.
        storeInitParams(new InitParams("app-key", new PrivacyParams(false, null, null, null, "gpp", null, null, null), null));
        loadBanner();

        // Expected: MAX's values plus "gpp", which only InitParams supplies.
        assertEquals(new PrivacyParams(true, true, true, "1YY-", "gpp", null, "tc", null), SolriviaMobile.INSTANCE.getPrivacy());
        host.parameters.putAll(Map.of("isDoNotSell", false, "isAgeRestrictedUser", false, "getConsentString", ""));
        // buildPrivacyParams reads MAX's parameters alone; the empty consent string gives a null
        // field, and isDoNotSell false turns "1YY-" into "1YN-".
        assertEquals(new PrivacyParams(false, true, false, "1YN-", null, null, null, null), LoadParamsBuilder.buildPrivacyParams(parameters));
        host.parameters.clear();
        // With no MAX values at all, every field keeps its default.
        assertEquals(new PrivacyParams(), LoadParamsBuilder.buildPrivacyParams(parameters));
    }

    @Test
    public void ageAndGenderComeFromLocalExtrasBeforeUserData() {
        UserData.setAge(40);
        UserData.setGender("m");
        // The age 30.9 comes out as 30.
        host.parameters.put("getLocalExtraParameters", Map.of("age", 30.9, "gender", "f"));
        LoadParams fromExtras = LoadParamsBuilder.build(parameters);
        // A non-numeric age and no gender in the extras make both fall back to UserData: 40 and
        // "m".
        host.parameters.put("getLocalExtraParameters", Map.of("age", "thirty"));
        LoadParams fromUserData = LoadParamsBuilder.build(parameters);

        assertEquals(List.of(30, "f", 40, "m", "placement-1"), List.of(fromExtras.getAge(), fromExtras.getGender(),
                fromUserData.getAge(), fromUserData.getGender(), fromUserData.getSlotId()));
    }
}
