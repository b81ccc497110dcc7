/*
 * Stand-in for the Solrivia ad SDK's banner, which no registry serves. A loaded banner holds a
 * placeholder and a "Close" button: displayed once attached to a window, tap -> clicked,
 * Close -> closed.
 */
package com.solrivia.mobile.bannerads

import android.content.Context
import android.widget.FrameLayout
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.showPlaceholder

class BannerView(context: Context) : FrameLayout(context) {
    private var onLoaded: (() -> Unit)? = null
    private var onFailed: ((String) -> Unit)? = null
    private var onDisplayed: (() -> Unit)? = null
    private var onClicked: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    private var loaded = false

    fun setOnLoaded(listener: () -> Unit) { onLoaded = listener }
    fun setOnFailed(listener: (String) -> Unit) { onFailed = listener }
    fun setOnDisplayed(listener: () -> Unit) { onDisplayed = listener }
    fun setOnClicked(listener: () -> Unit) { onClicked = listener }
    fun setOnClosed(listener: () -> Unit) { onClosed = listener }

    /** Answers the bid on the calling thread, then reports the creative loaded. */
    fun load(size: AdSize, params: LoadParams, callback: (BannerLoadResult) -> Unit) {
        SolriviaMobile.bid(params).fold({
            callback(BannerLoadSuccess(it))
            minimumWidth = (size.width * resources.displayMetrics.density).toInt()
            minimumHeight = (size.height * resources.displayMetrics.density).toInt()
            showPlaceholder(this, { onClicked?.invoke() }, { onClosed?.invoke() })
            loaded = true
            onLoaded?.invoke()
        }, { callback(BannerLoadFailure(it.message!!)) })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) onDisplayed?.invoke()
    }

    fun destroy() {
        onLoaded = null
        onFailed = null
        onDisplayed = null
        onClicked = null
        onClosed = null
        loaded = false
        removeAllViews()
    }
}

sealed class BannerLoadResult

class BannerLoadSuccess(val responseData: ResponseData) : BannerLoadResult()

class BannerLoadFailure(val error: String) : BannerLoadResult()
