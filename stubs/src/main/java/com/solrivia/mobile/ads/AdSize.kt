/*
 * Stand-in for the Solrivia ad SDK, which no registry serves: ad sizes, and the placeholder
 * creative that its banners and full-screen ads show.
 */
package com.solrivia.mobile.ads

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER_320x50 = AdSize(320, 50)

        @JvmField
        val BANNER_300x250 = AdSize(300, 250)
    }
}

/** Fills [parent] with a solid placeholder that reports taps, and a "Close" button over it. */
internal fun showPlaceholder(parent: FrameLayout, onTap: () -> Unit, onClose: () -> Unit) {
    parent.addView(View(parent.context).apply {
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5))
        contentDescription = "Ad"
        setOnClickListener { onTap() }
    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    parent.addView(Button(parent.context).apply {
        text = "Close"
        setOnClickListener { onClose() }
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
}
