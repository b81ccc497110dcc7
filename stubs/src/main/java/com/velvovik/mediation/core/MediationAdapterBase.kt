/*
 * Stand-in for the CAS mediation SDK (com.velvovik.mediation.core), which no registry serves: the
 * adapter base class that CAS loads, the requests it hands an adapter, and the ads it gets back.
 * A request keeps its answers, in order, for the host to read.
 */
package com.velvovik.mediation.core

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener

abstract class MediationAdapterBase {
    /** The init request that the host handed in. */
    lateinit var initRequest: MediationInitAdRequest

    abstract fun getSDKVersion(): String
    abstract fun getMinSDKVersion(): String
    abstract val adapterVersion: String
    abstract val activityClass: Class<*>
    abstract fun supportBidding(): Int
    abstract val isInitialized: Boolean
    abstract fun initAds(request: MediationInitAdRequest)
    abstract fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader
    abstract fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader
    abstract fun onUserPrivacyChanged(privacy: MediationUserPrivacy)
    abstract fun migrateToMediation(sourceId: Int)

    /** A banner size that the adapter leaves to the base is not served. */
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        request.onFailure(AdError("Banner size ${request.adSizeId} is not supported"))
        return MediationSingleAdBase()
    }
}

class ContextService(val activityOrNull: Activity?)

class MediationInitAdRequest(
    val context: Context,
    val appID: String,
    val privacy: MediationUserPrivacy,
    activity: Activity? = null,
) {
    val contextService = ContextService(activity)

    /** The answers in order: null for success, else the error. */
    val answers = mutableListOf<AdError?>()

    /** The app id, or null after reporting the failure when it is blank. */
    fun requireAppID(): String? = appID.ifBlank {
        onFailure(AdError("App id is missing"))
        null
    }

    fun onSuccess() {
        answers += null
    }

    fun onFailure(error: AdError) {
        answers += error
    }
}

open class MediationAdUnitRequest(
    val context: Context,
    val unitId: String,
    val floor: Double = 0.0,
    val isTestRequest: Boolean = false,
) {
    /** The answers in order: the loaded ad, or the error. */
    val answers = mutableListOf<Any>()

    fun onSuccess(ad: MediationAdBase) {
        answers += ad
    }

    fun onFailure(error: AdError) {
        answers += error
    }
}

class MediationBannerAdRequest(context: Context, unitId: String, floor: Double, val adSizeId: Int) :
    MediationAdUnitRequest(context, unitId, floor) {
    fun createAdLayout(): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

open class MediationScreenAdRequest(context: Context, unitId: String, floor: Double) :
    MediationAdUnitRequest(context, unitId, floor)

class MediationInterstitialAdRequest(context: Context, unitId: String, floor: Double) :
    MediationScreenAdRequest(context, unitId, floor)

class MediationRewardedAdRequest(context: Context, unitId: String, floor: Double) :
    MediationScreenAdRequest(context, unitId, floor)

interface MediationAdLoader {
    fun destroy()
}

open class MediationAdBase {
    var costPerMille = 0.0
    var revenuePrecision = 0
    var creativeId: String? = null

    /** The host's listener for this ad's events; the host sets it before it shows the ad. */
    var listener: MediationAdListener? = null

    open fun destroy() {
        listener = null
    }
}

open class MediationSingleAdBase : MediationAdBase(), MediationAdLoader

interface MediationBannerAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View
}

interface MediationScreenAd {
    fun showScreen(listener: MediationAdListener)
}
