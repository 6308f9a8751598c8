// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads) at the API this app calls,
// which no registry here serves: no ad ever fills, an app-open load reports failure, and a banner
// view shows nothing.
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

object MobileAds {
    fun initialize(context: Context) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The banner size for a width in dp: 50 dp high, as the SDK gives for phones. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /** Nothing fills: the view stays empty. */
    fun loadAd(request: AdRequest) {}
}
