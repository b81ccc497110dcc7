/*
 * Stand-in for the Solrivia ad SDK's full-screen ads, which no registry serves. show() starts
 * InterstitialAdActivity, a placeholder with a "Close" button: created -> displayed,
 * tap -> clicked, Close -> finish, destroyed -> rewarded (rewarded ads only), then closed.
 */
package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.showPlaceholder
import com.solrivia.mobile.rewardedads.RewardedAd

abstract class InterstitialAdBase(context: Context) {
    private val context: Context = context.applicationContext
    internal var onLoaded: (() -> Unit)? = null
    internal var onFailed: ((String) -> Unit)? = null
    internal var onDisplayed: (() -> Unit)? = null
    internal var onClicked: (() -> Unit)? = null
    internal var onClosed: (() -> Unit)? = null
    private var loaded = false

    fun setOnLoaded(listener: () -> Unit) { onLoaded = listener }
    fun setOnFailed(listener: (String) -> Unit) { onFailed = listener }
    fun setOnDisplayed(listener: () -> Unit) { onDisplayed = listener }
    fun setOnClicked(listener: () -> Unit) { onClicked = listener }
    fun setOnClosed(listener: () -> Unit) { onClosed = listener }

    /** Answers the bid on the calling thread, then reports the creative loaded. */
    fun load(params: LoadParams, callback: (InterstitialLoadResult) -> Unit) {
        SolriviaMobile.bid(params).fold({
            loaded = true
            callback(InterstitialLoadSuccess(it))
            onLoaded?.invoke()
        }, { callback(InterstitialLoadFailure(it.message!!)) })
    }

    fun show() {
        if (!loaded) {
            onFailed?.invoke("not loaded")
            return
        }
        showing = this
        val from = ForegroundActivityTracker.activity ?: context
        val intent = Intent(from, InterstitialAdActivity::class.java)
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    open fun destroy() {
        onLoaded = null
        onFailed = null
        onDisplayed = null
        onClicked = null
        onClosed = null
        loaded = false
    }

    internal companion object {
        /** The ad that the next InterstitialAdActivity shows. */
        var showing: InterstitialAdBase? = null
    }
}

class InterstitialAd(context: Context) : InterstitialAdBase(context)

sealed class InterstitialLoadResult

class InterstitialLoadSuccess(val responseData: ResponseData) : InterstitialLoadResult()

class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()

class InterstitialAdActivity : Activity() {
    private var ad: InterstitialAdBase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val ad = InterstitialAdBase.showing ?: return finish()
        InterstitialAdBase.showing = null
        this.ad = ad
        setContentView(FrameLayout(this).also { showPlaceholder(it, { ad.onClicked?.invoke() }, ::finish) })
        ad.onDisplayed?.invoke()
    }

    override fun onDestroy() {
        ad?.run {
            (this as? RewardedAd)?.onRewarded?.invoke()
            onClosed?.invoke()
        }
        super.onDestroy()
    }
}
