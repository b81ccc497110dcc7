/*
 * Loads one Solrivia banner as soon as it is built and reports the outcome to the mediation
 * request. The constructor sets layout, picks the size and starts loading. onLoadResult answers
 * the request once and then drops it. createView later wires display, click and close events to
 * the base listener. destroy clears the request and releases the view.
 */
package com.velvovik.adapters.solrivia

import android.content.Context
import android.view.View

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.bannerads.BannerLoadFailure
import com.solrivia.mobile.bannerads.BannerLoadResult
import com.solrivia.mobile.bannerads.BannerLoadSuccess
import com.solrivia.mobile.bannerads.BannerView
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError

class BannerAdView(
    request: MediationBannerAdRequest,
    context: Context,
    loadParams: LoadParams
) : MediationAdBase(), MediationBannerAd, MediationAdLoader {

    private val bannerView = BannerView(context)
    /**
     * Nullable so the request is answered at most once; success, failure and destroy all set it to
     * null.
     */
    private var request: MediationBannerAdRequest? = request

    init {
        // Layout params come from the request before loading, so the view is sized when createView
        // returns it.
        bannerView.layoutParams = request.createAdLayout()
        // Size id 2 loads a 300x250 banner, any other a 320x50 banner
        bannerView.load(
            if (request.adSizeId == 2) AdSize.BANNER_300x250
            else AdSize.BANNER_320x50,
            loadParams
        ) {
            onLoadResult(it)
        }
    }

    private fun onLoadResult(result: BannerLoadResult) {
        when (result) {
            is BannerLoadSuccess -> {
                val responseData = result.responseData
                responseData.price?.let {
                    // Price is optional; when present it becomes costPerMille with
                    // revenuePrecision 1, otherwise both stay unchanged.
                    costPerMille = it
                    revenuePrecision = 1
                }
                // requestId "r1" and bidId "b7" give creativeId "r1|b7".
                creativeId = responseData.requestId + "|" + responseData.bidId

                request?.onSuccess(this)
                request = null
            }
            is BannerLoadFailure -> {
                // An error starting with "204", such as "204 no content", maps to NO_FILL; any
                // other text is wrapped as its own AdError.
                request?.onFailure(
                    if (result.error.startsWith("204")) AdError.NO_FILL
                    else AdError(result.error)
                )
                request = null
            }
        }
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // These callbacks read the base's listener when the event fires, so an event is dropped
        // while it is null.
        bannerView.setOnDisplayed { this.listener?.onAdImpression(this) }
        bannerView.setOnClicked { this.listener?.onAdClicked(this) }
        bannerView.setOnClosed { this.listener?.onAdDismissed(this) }
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Cleared before the view is destroyed so a late load result reports nothing.
        request = null
        bannerView.destroy()
    }
}
