/*
 * Decides on each startup whether this is the first launch, whether the install is still inside a
 * two-day grace period, whether ad consent must be requested, and whether app-open ads may be
 * shown. Some of these results are stored in Prefs. The fragment then hosts a Compose
 * OnboardingScreen styled with the app's colors and passes it the consent and ad flags. When
 * onboarding finishes, it navigates to the tuner screen. All prefs reads and writes happen in
 * onCreateView before composition, and the composable captures the flag values set there.
 */
package com.t4a.guitartuner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.ump.ConsentInformation
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.screens.OnboardingScreen
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.now
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.KoinAndroidContext
import timber.log.Timber

class StartupFragment : Fragment() {

    private var firstLaunch = false
    private var gracePeriod = false
    internal var shouldShowAppOpen = false
    private val prefs: Prefs by inject()
    /**
     * Evaluated when the fragment is constructed, using the injected prefs. It is true only when
     * the stored consent status is UNKNOWN or REQUIRED.
     */
    internal var shouldRequestConsent =
        prefs.umpConsentStatus == ConsentInformation.ConsentStatus.UNKNOWN || prefs.umpConsentStatus == ConsentInformation.ConsentStatus.REQUIRED

    private var accountType: AccountStatus = AccountStatus.UNKNOWN

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)
        val composeView = view.findViewById<ComposeView>(R.id.onboardingComposeView)

        // A zero timestamp marks the first launch. The current time is then stored in seconds, so
        // every later launch takes the else branch.
        firstLaunch = prefs.firstLaunchTimestamp == 0L
        if (firstLaunch) {
            Timber.d("Startup : first startup, consent and mic permission is not acquired")
            prefs.firstLaunchTimestamp = now() / 1000
            // On first launch an UNKNOWN account becomes FREE, and a known account is left as it
            // is. Neither gracePeriod nor shouldShowAppOpen is computed on this path, so both stay
            // false.
            if (prefs.accountType == AccountStatus.UNKNOWN)
            {
                Timber.d("Startup : We dont have any account info yet, set the account to FREE")
                prefs.accountType = AccountStatus.FREE
            }
            else
                Timber.d("Startup : We already know that the account is ${prefs.accountType}")
        } else {
            Timber.d("Startup : not first startup")

            // should we request ads based on startup time ?
            gracePeriod = (now() / 1000 - prefs.firstLaunchTimestamp) <= 2 * 24 * 60 * 60
            // Elapsed seconds since first launch are compared with 2*24*60*60 = 172800. For
            // example, 100000 seconds elapsed gives true, and 200000 gives false.
            prefs.gracePeriod = gracePeriod
            if (gracePeriod) {
                Timber.d("Startup : in grace period")
            } else {
                Timber.d("Startup : not in grace period")
            }

            // should we (re)request consent
            if (shouldRequestConsent) {
                Timber.d("Startup : consent not acquired : ${prefs.umpConsentStatus}")
            } else {
                Timber.d("Startup : consent acquired : ${prefs.umpConsentStatus}")
            }

            // App-open ads need three things: the grace period is over, shouldShowAds() is true
            // for the stored account, and consent is neither UNKNOWN nor REQUIRED. The consent
            // part is exactly the negation of shouldRequestConsent.
            accountType = prefs.accountType
            Timber.d("Startup : accountStatus is $accountType")

            // can we show app open ads ?
            shouldShowAppOpen =
                (!gracePeriod && accountType.shouldShowAds() && prefs.umpConsentStatus != ConsentInformation.ConsentStatus.UNKNOWN && prefs.umpConsentStatus != ConsentInformation.ConsentStatus.REQUIRED)
            Timber.d("Startup : can we show ads? $shouldShowAppOpen")

        }
        // The session counter grows on every view creation, the first launch included, so it can
        // also grow when the view is recreated.
        ++prefs.sessionNumber

        // Ties the composition's disposal to the destruction of the view tree's lifecycle, so it
        // lives as long as the fragment's view.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            KoinAndroidContext {
                MaterialTheme(
                    colorScheme = lightColorScheme(
                        primary = Colors.mainColor,
                        primaryContainer = Color.White,
                        secondary = Colors.secondaryColor,
                        secondaryContainer = Colors.lightGray,
                        surface = Colors.lightGray,
                        surfaceTint = Colors.lightGray,
                        surfaceVariant = Colors.veryLightGray
                    ),
                    shapes = Shapes(medium = CircleShape)
                ) {
                    // Navigation pops onboardingFragment inclusively, so going back from the tuner
                    // does not return to onboarding.
                    OnboardingScreen(
                        onFinished = {
                            val navBuilder = NavOptions.Builder().setPopUpTo(R.id.onboardingFragment, inclusive = true).build()
                            try {
                                findNavController().navigate(
                                    R.id.composeTunerFragment,
                                    null,
                                    navBuilder
                                )
                            }
                            catch (exception:Exception)
                            {
                                // Any exception from the first navigate call defers the same
                                // navigation until the fragment's lifecycle reaches at least
                                // RESUMED.
                                lifecycleScope.launchWhenResumed {
                                    findNavController().navigate(
                                        R.id.composeTunerFragment,
                                        null,
                                        navBuilder
                                    )
                                }
                            }
                        },
                        shouldRequestConsent = shouldRequestConsent,
                        shouldShowAppOpen = shouldShowAppOpen
                    )
                }
            }
        }
        // Returns the inflated layout root, which contains the ComposeView, not the ComposeView
        // itself.
        return view
    }
}
