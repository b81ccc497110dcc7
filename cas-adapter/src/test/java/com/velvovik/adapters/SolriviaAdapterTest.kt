/*
 * Robolectric tests for SolriviaAdapter, the CAS mediation adapter. Each request object records
 * what the adapter answers in its answers list: null for success, an AdError, or the loaded ad.
 * Tests start the SDK through initAds, load banners and full-screen ads, then tap and close them
 * and compare the strings that the shared listener adds to events. @Before resets SolriviaMobile
 * so that no SDK state carries over between tests.
 */
package com.velvovik.adapters

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.InitFailure
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitResult
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.bannerads.BannerView
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import com.velvovik.adapters.solrivia.BannerAdView
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolriviaAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = SolriviaAdapter()
    /**
     * One string per listener callback, in order; a failed show also records the AdError text.
     */
    private val events = mutableListOf<String>()
    private val listener = object : MediationAdListener {
        override fun onAdImpression(ad: MediationAdBase) { events += "impression" }
        override fun onAdClicked(ad: MediationAdBase) { events += "clicked" }
        override fun onAdDismissed(ad: MediationAdBase) { events += "dismissed" }
        override fun onAdFailedToShow(ad: MediationAdBase, error: AdError) { events += "failed to show: $error" }
        override fun onUserEarnedReward(ad: MediationAdBase) { events += "reward" }
    }

    @Before
    fun newProcess() = SolriviaMobile.reset()

    /**
     * Also stores the request on the adapter, which the migrateToMediation test depends on without
     * calling initAds.
     */
    private fun initRequest(appId: String = "app-1", privacy: MediationUserPrivacy = MediationUserPrivacy()) =
        MediationInitAdRequest(activity, appId, privacy, activity).also { adapter.initRequest = it }

    private fun initialized() = adapter.initAds(initRequest())

    /**
     * Child 0 is the ad and child 1 the close control, as the expected clicked-then-dismissed
     * order shows.
     */
    private fun ViewGroup.tapAndClose() {
        getChildAt(0).performClick()
        getChildAt(1).performClick()
    }

    @Test
    fun initAdsInitializesTheSdkOrStopsWithTheReason() {
        val requests = listOf(initRequest(), initRequest(" "), initRequest(privacy = MediationUserPrivacy(isAppliesCOPPA = true)))
        requests.forEach { adapter.initAds(it) }
        // onInitResult is private, so reflection feeds it a failure for the first request, which
        // then answers a second time.
        SolriviaAdapter::class.java.getDeclaredMethod("onInitResult", MediationInitAdRequest::class.java, InitResult::class.java)
            .apply { isAccessible = true }.invoke(adapter, requests[0], InitFailure("boom"))

        // First answer: null from the successful init; second: INTERNAL_ERROR carrying "boom".
        assertEquals(listOf(null, AdError.INTERNAL_ERROR to "boom"), requests[0].answers.map { it?.let { e -> e.code to e.message } })
        assertEquals("App id is missing", requests[1].answers.single()!!.message)
        // A request with COPPA applying is refused with code 2.
        assertEquals(2, requests[2].answers.single()!!.code)
        // The SDK holds the key from the first request.
        assertEquals("app-1", SolriviaMobile.initParams!!.key)
    }

    @Test
    fun bannerSizePriceAndCreativeIdThenItsViewEvents() {
        initialized()
        // Size 2 gives a 250 dp tall view, and 1.5 becomes the cost per mille with revenue
        // precision 1.
        val request = MediationBannerAdRequest(activity, "banner-1", 1.5, 2)
        val banner = adapter.loadAd(request) as BannerAdView
        val view = banner.createView(request, listener) as BannerView
        // The view events go through banner.listener, so it is set as well as the listener passed
        // to createView.
        banner.listener = listener
        activity.setContentView(view)
        view.tapAndClose()

        assertSame(banner, request.answers.single())
        // The height is in pixels, so the expected dp value is scaled by the display density.
        assertEquals(250 * activity.resources.displayMetrics.density, view.minimumHeight.toFloat(), 0f)
        assertEquals(1.5 to 1, banner.costPerMille to banner.revenuePrecision)
        assertEquals(2, banner.creativeId!!.split("|").size)
        assertEquals(listOf("impression", "clicked", "dismissed"), events)
    }

    @Test
    fun bannerFailuresAndTheSizeLeftToTheBase() {
        val notInitialized = MediationBannerAdRequest(activity, "banner-1", 0.0, 0)
        // Loaded before initAds, so it fails with the not-initialized message.
        adapter.loadAd(notInitialized)
        initialized()
        // An empty unit id answers NO_FILL.
        val noFill = MediationBannerAdRequest(activity, "", 0.0, 0)
        val small = MediationBannerAdRequest(activity, "banner-1", 0.0, 0)
        val unsupported = MediationBannerAdRequest(activity, "banner-1", 0.0, 3)
        listOf(noFill, small, unsupported).forEach { adapter.loadAd(it) }

        assertEquals("SolriviaMobile is not initialized", (notInitialized.answers.single() as AdError).message)
        assertSame(AdError.NO_FILL, noFill.answers.single())
        // Size 0 gives a 50 dp tall view.
        assertEquals(50 * activity.resources.displayMetrics.density, (small.answers.single() as BannerAdView).createView(small, listener).minimumHeight.toFloat(), 0f)
        assertEquals("Banner size 3 is not supported", (unsupported.answers.single() as AdError).message)
    }

    private fun show(ad: MediationScreenAd) {
        (ad as MediationAdBase).listener = listener
        ad.showScreen(listener)
        // With no started activity the show has failed, and only the listener saw it.
        val intent = shadowOf(activity).nextStartedActivity ?: return
        val controller = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
        (controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).tapAndClose()
        // Robolectric doesn't run the lifecycle on finish, so the test drives it to destroy.
        controller.pause().stop().destroy()
    }

    @Test
    fun interstitialAndRewardedShowAndOnlyRewardedRewards() {
        initialized()
        val interstitial = MediationInterstitialAdRequest(activity, "inter-1", 2.0)
        val rewarded = MediationRewardedAdRequest(activity, "rewarded-1", 2.0)
        adapter.loadAd(interstitial)
        adapter.loadAd(rewarded)
        show(interstitial.answers.single() as MediationScreenAd)
        show(rewarded.answers.single() as MediationScreenAd)

        // Only the rewarded ad adds "reward", between its click and its dismissal.
        assertEquals(listOf("impression", "clicked", "dismissed", "impression", "clicked", "reward", "dismissed"), events)
    }

    @Test
    fun showingAnAdThatDidNotLoadIsNotReady() {
        initialized()
        val request = MediationInterstitialAdRequest(activity, " ", 0.0)
        val ad = adapter.loadAd(request)
        // The blank unit id never loaded, so show reports NOT_READY and returns before any
        // activity is built.
        show(ad as MediationScreenAd)

        assertSame(AdError.NO_FILL, request.answers.single())
        assertEquals(listOf("failed to show: ${AdError.NOT_READY}"), events)
    }

    @Test
    fun privacyChangesReachTheSdk() {
        adapter.onUserPrivacyChanged(MediationUserPrivacy(false, true, "1YN-", "tc"))

        // Privacy changes reach SolriviaMobile without initAds; fields that the change doesn't set
        // stay at their defaults.
        assertEquals(PrivacyParams(gdprApplies = true, ccpaString = "1YN-", tcString = "tc"), SolriviaMobile.privacy)
    }

    @Test
    fun migrateToMediationHandsAppIdAndPrivacyToTheAppLovinAdapter() {
        initRequest("app-7", MediationUserPrivacy(isAppliesGDPR = true))
        // Hands the stored request's app id and privacy to the AppLovin adapter's static
        // initParams, which is read back here by reflection.
        adapter.migrateToMediation(1)

        val initParams = SolriviaMediationAdapter::class.java.getDeclaredField("initParams")
            .apply { isAccessible = true }.get(null) as InitParams
        assertEquals("app-7" to PrivacyParams(gdprApplies = true), initParams.key to initParams.privacyParams)
    }

    @Test
    fun loadParamsCarryFloorUnitAndAgeOnlyWhenSet() {
        val request = MediationInterstitialAdRequest(activity, "inter-1", 0.5)
        // No age is set before targeting supplies one.
        assertNull(adapter.createLoadParams(request).age)
        CAS.targetingOptions.age = 33
        val params = adapter.createLoadParams(request)
        // CAS targeting options are shared between tests, so the age goes back to 0.
        CAS.targetingOptions.age = 0

        // Floor, unit id and age come from the request and targeting, while debug stays null.
        assertEquals(listOf(0.5, "inter-1", 33, null), listOf(params.slotFloor, params.slotId, params.age, params.debug))
    }
}
