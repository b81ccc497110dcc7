/* Stand-in for the Solrivia ad SDK's rewarded ad, which no registry serves: an interstitial that also rewards. */
package com.solrivia.mobile.rewardedads

import android.content.Context
import com.solrivia.mobile.interstitialads.InterstitialAdBase

class RewardedAd(context: Context) : InterstitialAdBase(context) {
    internal var onRewarded: (() -> Unit)? = null

    fun setOnRewarded(listener: () -> Unit) { onRewarded = listener }

    override fun destroy() {
        onRewarded = null
        super.destroy()
    }
}
