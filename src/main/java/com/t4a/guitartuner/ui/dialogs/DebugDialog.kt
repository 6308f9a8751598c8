/*
 * Shows a dialog of debug values about beta status, ad consent, microphone permission, premium
 * pricing and account state, one line of text per value. The live DebugDialog reads the view
 * model's meta state and the consent library's current status, and turns both consent codes into
 * labels before building the layout. DebugDialogImpl draws the same layout from plain parameters,
 * so the preview can render it without a view model, an activity or the consent library. Each
 * composable builds its own Box and Column, so a layout change made in one does not appear in the
 * other.
 */
package com.t4a.guitartuner.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.viewmodel.ComposeMetaViewModel
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

@Composable
fun DebugDialog(onDismissRequest: () -> Unit) {
    // Casting LocalContext.current to MainActivity throws if the dialog is hosted by any other
    // context, such as a preview. Using the activity as the store owner returns the view model
    // held by the activity instead of one scoped to this dialog.
    val viewModel = koinViewModel<ComposeMetaViewModel>(
        viewModelStoreOwner = LocalContext.current as MainActivity
    )
    // Reading state.value inside the composable subscribes it, so every new metaState emission
    // recomposes the dialog with fresh values.
    val state = viewModel.metaState.collectAsState()
    // Runs on every recomposition, so this log repeats each time metaState changes.
    Timber.d("DebugConsentInfo gdprAdConsent is read to value ${state.value.gdprAdConsent}")
    val gdprAdConsent = state.value.gdprAdConsent

    // The stored value is a UMP ConsentStatus, labelled as below. Any other value shows "ERROR".
    val consentType = when (gdprAdConsent) {
        ConsentInformation.ConsentStatus.UNKNOWN -> "UNKNOWN"
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
        ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
        ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
        else -> "ERROR"
    }

    // Read straight from the consent library rather than the stored state, so this status and the
    // stored gdprAdConsent can disagree; listing both makes that visible.
    val info = UserMessagingPlatform.getConsentInformation(LocalContext.current)

    // Same mapping as above, applied to the library's live status; an unmatched code also shows
    // "ERROR".
    val consentStatus = when (info.consentStatus) {
        ConsentInformation.ConsentStatus.UNKNOWN -> "UNKNOWN"
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
        ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
        ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
        else -> "ERROR"
    }

    // With usePlatformDefaultWidth off, fillMaxWidth(0.8f) below measures against the whole window
    // rather than the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    ) {
        // Order matters: shadow comes before clip so it is drawn outside the rounded edge, clip
        // comes before background so the white fill takes the rounded shape, and padding comes
        // last so the text sits 24dp inside the white area.
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(16.dp)
                )
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Debug Information"
                )

                Text(
                    text = "isBetaVersion : ${state.value.isBetaVersion}"
                )

                Text(
                    text = "gdprAdConsent : $consentType"
                )

                // Shows the raw stored number next to the label above, so an "ERROR" label can be
                // traced back to the code that caused it.
                Text(
                    text = "gdprAdConsent : ${state.value.gdprAdConsent}"
                )
                Text(
                    text = "UserMessagingPlatform.getConsentInformation: $consentStatus"
                )
                Text(
                    text = "micPermissionGranted : ${state.value.micPermissionGranted}"
                )
                Text(
                    text = "priceLocalizedPremium : ${state.value.priceLocalizedPremium}"
                )
                Text(
                    text = "priceLocalizedPremiumPrefs : ${state.value.priceLocalizedPremiumPrefs}"
                )
                Text(
                    text = "accountStatus : ${state.value.accountStatus.name}"
                )
                Text(
                    text = "accountStatus.shouldShowAds : ${state.value.accountStatus.shouldShowAds()}"
                )
                Text(
                    text = "gracePeriod : ${state.value.gracePeriod}"
                )
                // These three lines call view model methods rather than reading fields of state.
                // They are evaluated only when the dialog composes and are not observed on their
                // own.
                Text(
                    text = "shouldShowBannerAds : ${viewModel.shouldShowBannerAds()}"
                )
                Text(
                    text = "shouldShowInterstitialAds : ${viewModel.shouldShowInterstitialAds()}"
                )
                Text(
                    text = "shouldUnlockFeatures : ${viewModel.shouldUnlockFeatures()}"
                )
            }
        }
    }
}

/**
 * Takes values that are already formatted, so the caller does the consent mapping: gdprConsent is
 * the label, and gdprAdConsent is the raw number, printed as "null" when left at its default.
 * Every parameter but onDismissRequest has a default, so a preview can pass only the ones it wants
 * to vary.
 */
@Composable
fun DebugDialogImpl(
    onDismissRequest: () -> Unit,
    isBetaVersion: Boolean = false,
    gdprConsent: String = "UNKNOWN",
    gdprAdConsent: Int? = null,
    umpConsent: String = "UNKNOWN",
    micPermissionGranted: Boolean = false,
    priceLocalizedPremium: String = "5,99€",
    priceLocalizedPremiumPrefs: String = "5,99€",
    accountStatus: String = "UNKNOWN",
    shouldShowAds: Boolean = false,
    gracePeriod: Boolean = false,
    shouldShowBannerAds: Boolean = false,
    shouldShowInterstitialAds: Boolean = false,
    shouldUnlockFeatures: Boolean = false
    ) {
    // Unlike the live dialog, this keeps the default DialogProperties, so 0.8f is a fraction of
    // the platform dialog width and the preview box can look narrower than on a device.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties()
    ) {
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(16.dp)
                )
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Debug Information"
                )

                Text(
                    text = "isBetaVersion : $isBetaVersion"
                )

                // The label shares the gdprAdConsent caption with the raw number below, matching
                // the live dialog's two consent lines.
                Text(
                    text = "gdprAdConsent : $gdprConsent"
                )

                Text(
                    text = "gdprAdConsent : $gdprAdConsent"
                )
                Text(
                    text = "UserMessagingPlatform.getConsentInformation: $umpConsent"
                )
                Text(
                    text = "micPermissionGranted : $micPermissionGranted"
                )
                Text(
                    text = "priceLocalizedPremium : $priceLocalizedPremium"
                )
                Text(
                    text = "priceLocalizedPremiumPrefs : $priceLocalizedPremiumPrefs"
                )
                Text(
                    text = "accountStatus : $accountStatus"
                )
                Text(
                    text = "accountStatus.shouldShowAds : $shouldShowAds"
                )
                Text(
                    text = "gracePeriod : $gracePeriod"
                )
                Text(
                    text = "shouldShowBannerAds : $shouldShowBannerAds"
                )
                Text(
                    text = "shouldShowInterstitialAds : $shouldShowInterstitialAds"
                )
                Text(
                    text = "shouldUnlockFeatures : $shouldUnlockFeatures"
                )
            }
        }
    }
}

/**
 * Wraps the dialog in a MaterialTheme built from the app colours and a CircleShape medium shape,
 * so the Text lines take their style from that theme.
 */
@Preview
@Composable
fun DebugDialogPreview() {
    val shapes = Shapes(
        medium = CircleShape
    )

    val colorScheme = lightColorScheme(
        primary = Colors.mainColor,
        primaryContainer = Color.White,
        secondary = Colors.secondaryColor,
        secondaryContainer = Colors.lightGray,
        surface = Colors.lightGray,
        surfaceVariant = Colors.veryLightGray,
        surfaceTint = Colors.lightGray,
    )

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes
    ){
        // Setting "Test" strings and gdprAdConsent = 0 makes those lines differ from the defaults,
        // so the preview shows which parameter feeds which line; the 0 prints as "0".
        DebugDialogImpl(
            onDismissRequest = {},
            umpConsent = "Test",
            gdprAdConsent = 0,
            gdprConsent = "Test",
            priceLocalizedPremium = "Test",
            priceLocalizedPremiumPrefs = "Test"
        )
    }

}
