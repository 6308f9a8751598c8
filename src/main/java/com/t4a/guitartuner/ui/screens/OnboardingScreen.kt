/*
 * Runs the start-up steps as a small state machine held in one remembered int: consent, then
 * microphone, then app-open ad, then finished. A single LaunchedEffect keyed on that int runs the
 * branch for the current step. Each branch moves on by assigning the next step, either at once or
 * from a callback (consent form, permission result, ad completion), and that assignment restarts
 * the effect for the next branch. The two lines of tutorial text stay on screen through every
 * step.
 */
package com.t4a.guitartuner.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.t4a.guitartuner.R
import com.t4a.guitartuner.T4Application
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.findActivity
import org.koin.compose.koinInject

/**
 * The steps in the order they are run; each branch below only ever assigns a later value.
 */
private const val CONSENT = 0
private const val MICROPHONE = 1
private const val APP_OPEN_AD = 2
private const val FINISHED = 3

/**
 * The start-up steps, one after the other: the consent flow when it is due, the first request for
 * the microphone, an app-open ad when one may be shown; then onFinished.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit, shouldRequestConsent: Boolean, shouldShowAppOpen: Boolean) {
    val activity = LocalContext.current.findActivity()
    val prefs = koinInject<Prefs>()
    // Kept with remember, so the flow starts again from CONSENT whenever this composable enters a
    // new composition.
    var step by remember { mutableIntStateOf(CONSENT) }
    // The grant result is ignored: granted or refused, the flow goes on to the app-open ad.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        step = APP_OPEN_AD
    }

    LaunchedEffect(step) {
        when (step) {
            CONSENT -> {
                // The ads SDK is initialized when no consent request was made or the consent
                // information allows ads; either way the flow continues to MICROPHONE.
                val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
                // Without a request, the stored consent already allows ads.
                val afterConsent = {
                    if (!shouldRequestConsent || consentInformation.canRequestAds()) MobileAds.initialize(activity)
                    step = MICROPHONE
                }
                if (shouldRequestConsent) {
                    // The consent status is saved to prefs only on the form path; the failure
                    // callback skips the form and the save and still continues through
                    // afterConsent.
                    consentInformation.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                            prefs.umpConsentStatus = consentInformation.consentStatus
                            afterConsent()
                        }
                    }, { afterConsent() })
                } else {
                    afterConsent()
                }
            }
            // When the permission is already granted, the system prompt is skipped.
            MICROPHONE -> if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
                step = APP_OPEN_AD
            } else {
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            APP_OPEN_AD -> {
                // The cast requires the application to be a T4Application; appOpenAdManager may be
                // null, and then no ad is shown.
                val appOpenAdManager = (activity.application as T4Application).appOpenAdManager
                if (shouldShowAppOpen && appOpenAdManager != null) {
                    // With an ad, the step moves to FINISHED only when the ad reports completion.
                    appOpenAdManager.showAdIfAvailable(activity, object : T4Application.OnShowAdCompleteListener {
                        override fun onShowAdComplete() {
                            step = FINISHED
                        }
                    })
                } else {
                    step = FINISHED
                }
            }
            // Reached once per entry into FINISHED, since the effect runs again only when step
            // changes.
            FINISHED -> onFinished()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.tutorial_step_one), textAlign = TextAlign.Center)
        Text(stringResource(R.string.tutorial_tips), textAlign = TextAlign.Center)
    }
}
