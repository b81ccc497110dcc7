/*
 * Stand-in for the Solrivia ad SDK's native ads, which no registry serves. A loaded item names its
 * slot and has no images; registerView reports one impression and a click for each tap.
 */
package com.solrivia.mobile.nativeads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile

class NativeAd(context: Context) {
    fun load(params: LoadParams, callback: (NativeAdResult) -> Unit) = callback(
        SolriviaMobile.bid(params).fold(
            { NativeAdSuccess(BaseNativeAdItem("Ad for ${params.slotId}", "A stand-in native ad", "Open", "Solrivia", null, null)) },
            { NativeAdFailure(it.message!!) })
    )
}

sealed class NativeAdResult

class NativeAdSuccess(val nativeAdItem: BaseNativeAdItem) : NativeAdResult()

class NativeAdFailure(val error: String) : NativeAdResult()

class BaseNativeAdItem(
    val title: String,
    val description: String,
    val callToAction: String,
    val sponsoredBy: String,
    val iconUrl: String?,
    val imageUrl: String?,
) {
    var onAdClicked: (() -> Unit)? = null
    var onAdImpression: (() -> Unit)? = null
    private var impressed = false

    fun registerView(container: ViewGroup, clickable: List<View>) {
        if (!impressed) {
            impressed = true
            onAdImpression?.invoke()
        }
        clickable.forEach { it.setOnClickListener { onAdClicked?.invoke() } }
    }
}
