// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads) at the API this app calls,
// which no registry here serves: no ad ever fills, every load reports failure, and a banner view
// shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** The error every load reports: no ad to fill the request. */
internal val NO_FILL = LoadAdError(3, "No fill.")

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

object MobileAds {
    var initialized = false
        private set

    fun initialize(context: Context, listener: (Any?) -> Unit = {}) {
        initialized = true
        listener(null)
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The banner size for a width in dp: 50 dp high, as the SDK gives for phones. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        adListener?.onAdFailedToLoad(NO_FILL)
    }
}
