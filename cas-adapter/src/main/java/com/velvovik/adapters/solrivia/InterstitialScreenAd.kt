/*
 * Wraps a Solrivia interstitial or rewarded ad as one mediation screen ad. The constructor starts
 * loading. onLoadResult prices the ad, answers the request once and then drops it. showScreen
 * registers display, click, close, failure and, for rewarded ads only, reward callbacks on the
 * base listener before showing. destroy clears the request and releases the SDK ad.
 */
package com.velvovik.adapters.solrivia

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure
import com.solrivia.mobile.interstitialads.InterstitialLoadResult
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess
import com.solrivia.mobile.rewardedads.RewardedAd
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError

class InterstitialScreenAd(
    private val ad: InterstitialAdBase,
    request: MediationScreenAdRequest,
    params: LoadParams
) : MediationSingleAdBase(), MediationScreenAd {

    /**
     * Set to null after the first answer or on destroy, so repeat or late results reach no one.
     */
    private var request: MediationScreenAdRequest? = request

    init {
        ad.load(params) {
            onLoadResult(it)
        }
    }

    private fun onLoadResult(result: InterstitialLoadResult) {
        when (result) {
            is InterstitialLoadSuccess -> {
                val responseData = result.responseData
                // When the price is null, costPerMille and revenuePrecision keep their current
                // values.
                responseData.price?.let {
                    costPerMille = it
                    revenuePrecision = 1
                }
                // requestId "r1" and bidId "b7" give creativeId "r1|b7".
                creativeId = responseData.requestId + "|" + responseData.bidId

                request?.onSuccess(this)
                request = null
            }
            is InterstitialLoadFailure -> {
                // An error such as "204 no content" becomes NO_FILL; other errors are wrapped with
                // their text.
                request?.onFailure(
                    if (result.error.startsWith("204")) AdError.NO_FILL
                    else AdError(result.error)
                )
                request = null
            }
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        ad.setOnDisplayed { this.listener?.onAdImpression(this) }
        ad.setOnClicked { this.listener?.onAdClicked(this) }
        ad.setOnClosed { this.listener?.onAdDismissed(this) }

        // Only the exact text "not loaded" maps to NOT_READY; any other show error keeps its own
        // message.
        ad.setOnFailed { error ->
            this.listener?.onAdFailedToShow(
                this,
                if (error == "not loaded") AdError.NOT_READY
                else AdError(error)
            )
        }
        // The reward callback is set only for RewardedAd; a plain interstitial never reports a
        // reward.
        if (ad is RewardedAd) {
            ad.setOnRewarded {
                this.listener?.onUserEarnedReward(this)
            }
        }
        // All callbacks are registered first, so events raised during show reach the listener.
        ad.show()
    }

    override fun destroy() {
        super.destroy()
        // The request is cleared before the SDK ad is destroyed, so a pending load result is
        // ignored.
        request = null
        ad.destroy()
    }
}
