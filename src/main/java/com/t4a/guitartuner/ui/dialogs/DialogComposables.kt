package com.t4a.guitartuner.ui.dialogs

import android.app.Dialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.findActivity
import org.koin.compose.koinInject

/** Shows a View dialog while in the composition; closing it calls hideDialog. */
@Composable
private fun ViewDialog(hideDialog: () -> Unit, build: () -> Dialog) {
    DisposableEffect(Unit) {
        val dialog = build()
        dialog.setOnDismissListener { hideDialog() }
        dialog.show()
        onDispose {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}

/** The pro version's offer, with the prices billing stored. */
@Composable
fun ProDialog(hideDialog: () -> Unit) {
    val context = LocalContext.current
    val prefs = koinInject<Prefs>()
    ViewDialog(hideDialog) {
        ProDialog.Builder(context = context, activity = context.findActivity(), prefs = prefs)
            .pricePremium(prefs.priceLocalizedPremium)
            .priceUpgrade(prefs.priceLocalizedUpgrade)
            .priceNoAds(prefs.priceLocalizedNoAds)
            .build()
    }
}

/** The stars, then the feedback form or the store. */
@Composable
fun RateDialog(hideDialog: () -> Unit) {
    val context = LocalContext.current
    val prefs = koinInject<Prefs>()
    val analytics = koinInject<AnalyticsManager>()
    ViewDialog(hideDialog) { MultiRateDialog.Builder(context, prefs, analytics).build() }
}
