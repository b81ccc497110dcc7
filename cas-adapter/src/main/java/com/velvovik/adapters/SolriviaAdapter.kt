/*
 * Bridges the Solrivia SDK into the mediation framework: it initializes the SDK, keeps its privacy
 * settings in step and builds a loader for each banner, interstitial or rewarded request. initAds
 * rejects COPPA traffic, reports the current activity to the tracker and routes the SDK's async
 * result to onInitResult. Each loadAd turns the request into LoadParams and hands them to
 * BannerAdView or InterstitialScreenAd, which start loading at once. InitParams and PrivacyParams
 * are built from the same mediation privacy object, so init, migration and later privacy changes
 * send matching values.
 */
package com.velvovik.adapters

import com.solrivia.ads.adapter.applovin.SolriviaMediationAdapter
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.InitFailure
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitResult
import com.solrivia.mobile.InitSuccess
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.interstitialads.InterstitialAd
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import com.solrivia.mobile.rewardedads.RewardedAd
import com.velvovik.adapters.solrivia.BannerAdView
import com.velvovik.adapters.solrivia.InterstitialScreenAd
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class SolriviaAdapter : MediationAdapterBase() {

    override fun getSDKVersion(): String = SolriviaMobile.getVERSION()

    override fun getMinSDKVersion(): String = "2.2.5"

    override val adapterVersion: String
        get() = "2.2.5.0"

    override val activityClass: Class<*>
        get() = InterstitialAdActivity::class.java

    // Bit flags of the supported bidding formats
    override fun supportBidding(): Int = 8231

    override val isInitialized: Boolean
        get() = SolriviaMobile.isInitialized()

    override fun initAds(request: MediationInitAdRequest) {
        // If requireAppID gives null, initialization returns here and the SDK is never called.
        request.requireAppID() ?: return
        // isAppliesCOPPA is a nullable Boolean, so only an explicit true fails; null or false
        // proceeds.
        if (request.privacy.isAppliesCOPPA == true) {
            request.onFailure(AdError(2, "Solrivia does not support child-directed traffic"))
            return
        }
        // The current activity, if any, is reported to the tracker as resumed before the SDK
        // starts; with no activity this step is skipped.
        request.contextService.activityOrNull?.let {
            ForegroundActivityTracker.onActivityResumed(it)
        }
        // The SDK answers asynchronously, and the result goes to onInitResult, which settles the
        // request.
        SolriviaMobile.initialize(request.context, createInitParams(request)) {
            onInitResult(request, it)
        }
    }

    /**
     * Every other size id gets a BannerAdView, whose constructor already starts the load.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        // Size id 3 is left to the base implementation
        return when (request.adSizeId) {
            3 -> super.loadAd(request)
            else -> BannerAdView(request, request.context, createLoadParams(request))
        }
    }

    /**
     * Loading begins inside the InterstitialScreenAd constructor, so the returned loader is
     * already in flight.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        return InterstitialScreenAd(
            InterstitialAd(request.context),
            request,
            createLoadParams(request)
        )
    }

    /**
     * Same wrapper as the interstitial path; a RewardedAd instance makes showScreen also wire the
     * reward callback.
     */
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        return InterstitialScreenAd(
            RewardedAd(request.context),
            request,
            createLoadParams(request)
        )
    }

    /**
     * Pushes the new consent values to the SDK globally, outside any single ad request.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        SolriviaMobile.setPrivacyParams(createPrivacyParams(privacy))
    }

    /**
     * Passes init params built from initRequest to the Solrivia AppLovin mediation adapter;
     * sourceId is not read.
     */
    override fun migrateToMediation(sourceId: Int) {
        SolriviaMediationAdapter.setInitParams(createInitParams(initRequest))
    }

    /**
     * The result is settled by one of two branches: success or failure carrying the SDK's error.
     */
    private fun onInitResult(request: MediationInitAdRequest, result: InitResult) {
        when (result) {
            is InitSuccess -> request.onSuccess()
            is InitFailure -> request.onFailure(AdError(result.error))
        }
    }

    /**
     * debug is true for test requests and otherwise null, not false. A targeting age of 0 or below
     * becomes null, so age 0 sends nothing and age 25 sends 25.
     */
    internal fun createLoadParams(request: MediationAdUnitRequest): LoadParams {
        return LoadParams(
            slotFloor = request.floor,
            slotId = request.unitId,
            debug = if (request.isTestRequest) true else null,
            age = CAS.targetingOptions.age.takeIf { it > 0 },
        )
    }

    /**
     * Copies the GDPR flag, US privacy string and TCF consent string one to one into the SDK's
     * params.
     */
    private fun createPrivacyParams(privacy: MediationUserPrivacy): PrivacyParams {
        return PrivacyParams(
            gdprApplies = privacy.isAppliesGDPR,
            ccpaString = privacy.uSPrivacyString,
            tcString = privacy.consentString
        )
    }

    /**
     * Shared by initAds and migrateToMediation, so both send the same app ID and privacy values.
     */
    private fun createInitParams(request: MediationInitAdRequest): InitParams {
        return InitParams(request.appID, createPrivacyParams(request.privacy))
    }
}
