/*
 * Robolectric tests of the shared Google Ads adapter through its AdMob and GAM subclasses, with
 * GoogleHost playing the Google SDK. Before each test, three things are reset because they outlive
 * any single adapter: the SolriviaMobile singleton, Google's request configuration and the
 * adapter's static initParams. Most tests get their adapter through initialized, which sets init
 * params, runs initialize so that loads find a started SDK, and clears the host's list so that
 * assertions see only the test's own calls. Assertions compare the exact callback sequence, plus
 * SDK state such as plugin, key, flags, privacy and logged events.
 */
package com.solrivia.ads.adapter.googleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.solrivia.ads.adapter.admob.SolriviaMediationAdapter;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAdBase;
import com.solrivia.mobile.logger.LogSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolriviaGoogleAdsMediationAdapterTest {

    /**
     * The application context, not an Activity. Tests pass it where a non-activity context is
     * wanted, for example the banner load that must fail.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for every test, so each test starts with a fresh host and
     * an empty calls list.
     */
    private final GoogleHost host = new GoogleHost();

    @Before
    public void newProcess() throws Exception {
        // SolriviaMobile is a process-wide object. Without reset, the init state, flags and events
        // of one test would carry into the next.
        SolriviaMobile.reset();
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // Writes the field directly instead of calling setInitParams, which throws on a blank key.
        storeInitParams(null);
    }

    private static void storeInitParams(InitParams initParams) throws Exception {
        // getDeclaredField ties the test to a field named initParams. field.set with a null target
        // works only if that field is static.
        Field field = SolriviaGoogleAdsMediationAdapter.class.getDeclaredField("initParams");
        field.setAccessible(true);
        field.set(null, initParams);
    }

    /** The adapter as the Google SDK creates and initializes it. */
    private <T extends SolriviaGoogleAdsMediationAdapter> T initialized(T adapter) {
        SolriviaGoogleAdsMediationAdapter.setInitParams(new InitParams("app-key", null, null));
        adapter.initialize(app, host, Collections.emptyList());
        // Drops the "init succeeded" entry, so each test's list starts with its own first load.
        host.calls.clear();
        return adapter;
    }

    private static Bundle placement(String id) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY, id);
        return serverParameters;
    }

    private MediationBannerAd loadBanner(SolriviaGoogleAdsMediationAdapter adapter, Context context, String placementId) {
        // host.ad is read straight after loadBannerAd, so the load must answer synchronously.
        // After a failed load this returns whatever host.ad held before.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(context, placement(placementId), new AdSize(320, 50)), host.load());
        return (MediationBannerAd) host.ad;
    }

    @Test
    public void initializeStartsTheSdkWithTheTrimmedKeyAndItsPlugin() {
        // An upper-case "TRUE" still counts as on, because isFlagEnabled compares ignoring case.
        // The admob flag enables only the ADMOB plugin, as the GAM check below shows.
        SolriviaMobile.INSTANCE.getFlags().put("admob_optimistic_load", "TRUE");
        // The spaces around the key are expected to be gone by the time the SDK stores it.
        SolriviaGoogleAdsMediationAdapter.setInitParams(new InitParams("  app-key ", null, null));

        // This is the AdMob subclass imported at the top, which is why ADMOB is expected as the
        // plugin.
        new SolriviaMediationAdapter().initialize(app, host, Collections.emptyList());

        assertEquals(List.of("init succeeded"), host.calls);
        assertEquals("app-key", SolriviaMobile.INSTANCE.getInitParams().getKey());
        assertSame(SdkPlugin.ADMOB, SolriviaMobile.INSTANCE.getPlugin());
        assertTrue(SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(SdkPlugin.ADMOB));
        assertFalse(SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(SdkPlugin.GAM));
    }

    @Test
    public void initializeFailsWithoutInitParamsOrOnSdkFailure() throws Exception {
        // A blank key is refused before anything is stored, so the initialize that follows finds
        // no params and fails first.
        assertThrows(IllegalArgumentException.class,
                () -> SolriviaGoogleAdsMediationAdapter.setInitParams(new InitParams("  ", null, null)));

        new SolriviaMediationAdapter().initialize(app, host, Collections.emptyList());
        // The empty key can only be planted by reflection, since setInitParams would refuse it.
        // initialize must therefore check the key again itself, giving the second failure.
        storeInitParams(new InitParams("", null, null));
        new SolriviaMediationAdapter().initialize(app, host, Collections.emptyList());

        // startsWith lets the missing-params message carry more text after this prefix.
        assertTrue(host.calls.get(0).startsWith("init failed: InitParams are missing."));
        assertEquals("init failed: App key is blank", host.calls.get(1));
        assertFalse(SolriviaMobile.isInitialized());
    }

    @Test
    public void versionsComeFromTheSdkVersionString() {
        SolriviaMediationAdapter adapter = new SolriviaMediationAdapter();
        // Adapter and SDK versions are both expected to be "2.2.5", each printed by VersionInfo as
        // major.minor.micro.
        assertEquals("2.2.5", adapter.getVersionInfo().toString());
        assertEquals("2.2.5", adapter.getSDKVersionInfo().toString());
    }

    @Test
    public void bannerLoadsAndReportsImpressionClickAndClose() {
        // A real Activity is needed, since a banner loaded with the application context fails (see
        // the next test).
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = loadBanner(initialized(new SolriviaMediationAdapter()), activity, "banner-1").getView();

        assertTrue(view instanceof BannerView);
        // Nothing but attaching the view happens between the load and the clicks, yet the expected
        // list holds an impression before "clicked". Child 0 is the creative and child 1 Close.
        activity.setContentView(view);
        ((ViewGroup) view).getChildAt(0).performClick();
        ((ViewGroup) view).getChildAt(1).performClick();

        assertEquals(List.of("loaded", "impression", "clicked", "closed"), host.calls);
    }

    @Test
    public void bannerFailsWithoutActivityOrFillAndKeepsOneAdPerPlacement() {
        SolriviaMediationAdapter adapter = initialized(new SolriviaMediationAdapter());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Trace of the four loads. The application context fails with code 0, and the empty
        // placement fails with code 1, both in the Solrivia-AdMob domain. The two loads of
        // banner-1 with the activity both succeed.
        loadBanner(adapter, app, "banner-1");
        loadBanner(adapter, activity, "");
        MediationBannerAd first = loadBanner(adapter, activity, "banner-1");
        loadBanner(adapter, activity, "banner-1");

        assertEquals(List.of("failed 0 Solrivia-AdMob", "failed 1 Solrivia-AdMob", "loaded", "loaded"), host.calls);
        // first is the third load's banner. After banner-1 is loaded again, that banner's view
        // must no longer be a BannerView, so only one live banner is kept per placement.
        assertFalse("the reload destroyed the first banner", first.getView() instanceof BannerView);
    }

    @Test
    public void interstitialShowsThenReportsNotLoadedOnceClosed() {
        SolriviaMediationAdapter adapter = initialized(new SolriviaMediationAdapter());
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, placement("inter-1")), host.load());
        MediationInterstitialAd ad = (MediationInterstitialAd) host.ad;

        ad.showAd(app);
        GoogleHost.tapAndClose(GoogleHost.openShownAd());
        // After the ad was closed, showing it again must give "show failed 2", with no impression
        // or opened, so a closed interstitial counts as not loaded.
        ad.showAd(app);

        assertEquals(List.of("loaded", "impression", "opened", "clicked", "closed", "show failed 2"), host.calls);
    }

    @Test
    public void rewardedShowsAndGrantsOneUnitOfEmptyType() {
        SolriviaMediationAdapter adapter = initialized(new SolriviaMediationAdapter());
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, placement("rewarded-1")), host.load());

        ((MediationRewardedAd) host.ad).showAd(app);
        GoogleHost.tapAndClose(GoogleHost.openShownAd());

        // The reward is expected as one unit with an empty type, reported after the click and
        // before "closed".
        assertEquals(List.of("loaded", "impression", "opened", "clicked", "reward '' x1", "closed"), host.calls);
    }

    @Test
    public void closeAndShowFailureOnSdkThreadsReachGoogleThoughTheAdIsDestroyed() throws Exception {
        SolriviaMediationAdapter adapter = initialized(new SolriviaMediationAdapter());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner's Close is clicked on a separate thread. The expected "closed" right after
        // the first "loaded" shows that the close still reaches the host.
        GoogleHost.onSdkThread(((ViewGroup) loadBanner(adapter, activity, "banner-1").getView()).getChildAt(1)::performClick);
        // Four rounds: interstitial closes, interstitial fails, rewarded closes, rewarded fails.
        // No ad activity is ever opened, so each round expects only "loaded" followed by "closed"
        // or "show failed 3".
        for (boolean rewarded : new boolean[] {false, true}) {
            for (boolean closes : new boolean[] {true, false}) {
                if (rewarded) {
                    adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, placement("rewarded-1")), host.load());
                    ((MediationRewardedAd) host.ad).showAd(app);
                } else {
                    adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, placement("inter-1")), host.load());
                    ((MediationInterstitialAd) host.ad).showAd(app);
                }
                // getShowing is read directly after showAd, so the shown ad must already be
                // registered before any activity is created.
                InterstitialAdBase sdkAd = InterstitialAdBase.Companion.getShowing();
                // The $-suffixed getters are how Kotlin exposes internal properties to Java.
                // Invoking onClosed or onFailed directly plays the SDK's own close or
                // display-error event.
                GoogleHost.onSdkThread(closes ? sdkAd.getOnClosed$stubs()::invoke : () -> sdkAd.getOnFailed$stubs().invoke("display error"));
            }
        }

        assertEquals(List.of("loaded", "closed", "loaded", "closed", "loaded", "show failed 3",
                "loaded", "closed", "loaded", "show failed 3"), host.calls);
    }

    @Test
    public void eachLoadPushesGooglePrivacyOverlaidWithInitParams() {
        // Google's tags are set before any load: child-directed TRUE and under-age FALSE.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .build());
        SolriviaMediationAdapter adapter = new SolriviaMediationAdapter();
        // This load runs before initialize, and the assertNull shows that no privacy reaches the
        // SDK then.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, placement("inter-1")), host.load());
        assertNull("skipped before SDK init", SolriviaMobile.INSTANCE.getPrivacy());

        initialized(adapter);
        // Params set after initialize still show up at the next load, so privacy is gathered when
        // an ad is loaded.
        SolriviaGoogleAdsMediationAdapter.setInitParams(new InitParams("app-key",
                new PrivacyParams(false, null, null, "1YN-", null, null, "tc-string", null), null));
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, placement("inter-1")), host.load());

        // The strings from the init params, "1YN-" and "tc-string", must survive the merge, while
        // the first three fields all come out true.
        assertEquals(new PrivacyParams(true, true, true, "1YN-", null, null, "tc-string", null),
                SolriviaMobile.INSTANCE.getPrivacy());
    }

    @Test
    public void unspecifiedGoogleTagsLeavePrivacyUnset() {
        // Tags left UNSPECIFIED produce null, not false. Only the first field then has a value.
        assertEquals(new PrivacyParams(false, null, null, null, null, null, null, null),
                GoogleAdsPrivacyHelper.buildPrivacyParams(new RequestConfiguration.Builder().build()));
        // Once both tags are set, the second and third fields are filled: child-directed FALSE
        // with under-age TRUE gives true, then false.
        assertEquals(new PrivacyParams(false, true, false, null, null, null, null, null),
                GoogleAdsPrivacyHelper.buildPrivacyParams(new RequestConfiguration.Builder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                        .build()));
    }

    @Test
    public void gamAdapterUsesGamDomainLogSourceAndFlag() {
        SolriviaMobile.INSTANCE.getFlags().put("gam_optimistic_load", "true");
        SolriviaGoogleAdsMediationAdapter adapter = initialized(new com.solrivia.ads.adapter.gam.SolriviaMediationAdapter());

        // An empty Bundle has no placement id, so the load fails with code 1 in the Solrivia-GAM
        // domain. The first event the SDK logs must then carry the GAM adapter's log source.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(app, new Bundle()), host.load());

        assertSame(SdkPlugin.GAM, SolriviaMobile.INSTANCE.getPlugin());
        assertTrue(SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(SdkPlugin.GAM));
        assertEquals(List.of("failed 1 Solrivia-GAM"), host.calls);
        assertSame(LogSource.GAM_ADAPTER, SolriviaMobile.INSTANCE.getEvents().get(0).getThird());
    }

    @Test
    public void optimisticLoadReportsAtTheBidElseAtTheCreative() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SolriviaMediationAdapter adapter = initialized(new SolriviaMediationAdapter());
        // Without the flag, success is reported only after the creative is in place, so the banner
        // already has both of its children.
        assertEquals("creative shown when reported", 2, ((ViewGroup) loadBanner(adapter, activity, "b").getView()).getChildCount());

        SolriviaMobile.INSTANCE.getFlags().put("admob_optimistic_load", "true");
        // The adapter is initialized again after the flag is set, which also clears the host's
        // calls.
        initialized(adapter);
        assertEquals("reported before the creative", 0, childrenWhenLoaded(adapter, activity));
        assertEquals(List.of("loaded"), host.calls);

        // These cases follow from isFlagEnabled's case-insensitive "true" check: "true" and "True"
        // are on, while "1" and null are off.
        assertEquals(Arrays.asList(true, true, false, false),
                Arrays.asList(OptimisticMediationLoad.isFlagEnabled("true"), OptimisticMediationLoad.isFlagEnabled("True"),
                        OptimisticMediationLoad.isFlagEnabled("1"), OptimisticMediationLoad.isFlagEnabled(null)));
    }

    /**
     * Counts the banner's children inside onSuccess, at the moment the load is reported; a count
     * taken after the load returns could not show that moment.
     */
    private int childrenWhenLoaded(SolriviaGoogleAdsMediationAdapter adapter, Activity activity) {
        // A one-element array holds the count because the anonymous class may only capture
        // effectively final locals. It stays -1 if onSuccess never runs.
        int[] children = {-1};
        GoogleHost recorder = host;
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement("b"), new AdSize(320, 50)),
                new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                    @Override
                    public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                        children[0] = ((ViewGroup) ad.getView()).getChildCount();
                        recorder.calls.add("loaded");
                        // Returning the shared host sends any later events of this banner to the
                        // same calls list.
                        return recorder;
                    }

                    @Override
                    public void onFailure(AdError error) {
                    }
                });
        return children[0];
    }
}
