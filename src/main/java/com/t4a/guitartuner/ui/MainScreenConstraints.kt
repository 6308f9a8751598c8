package com.t4a.guitartuner.ui

import android.content.Context
import android.view.View
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.t4a.guitartuner.utils.AD_ID_ADAPTIVE_BANNER

// The constraints of MainScreenBody; where a constraint class holds one, it is used.

internal fun targetNoteConstraint(tuner: ConstrainedLayoutReference, shouldShowAds: Boolean, adView: ConstrainedLayoutReference):
        ConstrainScope.() -> Unit = TargetNoteConstraints(tuner, shouldShowAds, adView)

/** The scale sits on the midpoint guideline, as wide as the screen. */
internal fun tunerConstraint(midpoint: ConstraintLayoutBaseScope.HorizontalAnchor): ConstrainScope.() -> Unit = {
    bottom.linkTo(midpoint)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
    width = Dimension.fillToConstraints
}

/** Between the tuner and the frequency view. */
internal fun chromaticConstraint(tuner: ConstrainedLayoutReference, frequencyView: ConstrainedLayoutReference):
        ConstrainScope.() -> Unit = {
    top.linkTo(tuner.bottom)
    bottom.linkTo(frequencyView.top)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
}

/** Below the tuner, down to the bottom of the screen (under the frequency view). */
internal fun instrumentConstraint(tuner: ConstrainedLayoutReference): ConstrainScope.() -> Unit = {
    top.linkTo(tuner.bottom)
    bottom.linkTo(parent.bottom)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
}

internal fun hiddenPlaceholderConstraint(): ConstrainScope.() -> Unit = FillToConstraintsLambda

/** The banner at the top, across the screen, as high as its ad. */
internal fun adPlaceholderConstraint(): ConstrainScope.() -> Unit = {
    top.linkTo(parent.top)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
    width = Dimension.fillToConstraints
    height = Dimension.value(50.dp)
}

internal fun dismissConstraint(adView: ConstrainedLayoutReference): ConstrainScope.() -> Unit = AdViewConstraints(adView)

internal fun arrowConstraint(tuner: ConstrainedLayoutReference): ConstrainScope.() -> Unit = TunerViewConstraints(tuner)

internal fun frequencyConstraint(): ConstrainScope.() -> Unit = BottomToParentBottomConstraints

internal fun toastConstraint(frequencyView: ConstrainedLayoutReference): ConstrainScope.() -> Unit =
    FrequencyViewWidthConstraints(frequencyView)

internal fun warningConstraint(frequencyView: ConstrainedLayoutReference): ConstrainScope.() -> Unit =
    FrequencyViewWidthConstraintsAlt(frequencyView)

internal fun dropdownConstraint(): ConstrainScope.() -> Unit = FillParentConstraints

internal fun pickerConstraint(): ConstrainScope.() -> Unit = CenteredHorizontalConstraints

/** Builds the banner: an adaptive size for the screen's width in dp, the banner unit, and its first ad. */
internal fun adViewFactory(deviceCurrentWidth: Int): (Context) -> View = { context ->
    AdView(context).apply {
        setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, deviceCurrentWidth))
        adUnitId = AD_ID_ADAPTIVE_BANNER
        loadAd(AdRequest.Builder().build())
    }
}
