/*
 * Hosts the app's main screen: it installs a splash screen that fades out, then inflates the
 * activity_main_compose layout. Billing purchases are re-queried on every resume, and the billing
 * connection is ended on destroy. The activity copies the stored account type into both view
 * models, and forwards the microphone permission result to ComposeMetaViewModel.
 */
package com.t4a.guitartuner

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.ump.ConsentInformation
import com.t4a.guitartuner.billing.BillingRepository
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.viewmodel.AccountViewModel
import com.t4a.guitartuner.viewmodel.ComposeMetaViewModel
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    private lateinit var consentInformation: ConsentInformation
    private val prefs: Prefs by inject<Prefs>()
    private val analytics: AnalyticsManager by inject<AnalyticsManager>()

    private val accountViewModel: AccountViewModel by viewModel<AccountViewModel>()
    private val composeMetaViewModel: ComposeMetaViewModel by viewModel<ComposeMetaViewModel>()

    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    private var showSplashScreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("Startup : MainActivity.onCreate()")
        // The splash screen is installed before super.onCreate, as the SplashScreen API asks.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Returning false means the splash is never held past the first frame, so the exit
        // animation below starts as soon as the app can draw.
        splashScreen.setKeepOnScreenCondition { false }
        // Add an animation to the splash screen exit
        splashScreen.setOnExitAnimationListener { splashScreen ->
            val alphaAnimation = ObjectAnimator.ofFloat(
                splashScreen.view,
                View.ALPHA,
                1f,
                0f
            )
            // The splash view fades linearly from alpha 1 to 0 over 500 ms.
            alphaAnimation.duration = 500L
            alphaAnimation.interpolator = LinearInterpolator()
            alphaAnimation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The view is removed only when the fade ends; removing it sooner would cut
                    // the fade off.
                    splashScreen.remove()
                }
            })
            alphaAnimation.start()
        }
        showSplashScreen = false

        Timber.v("Startup : finished MainActivity's onCreate")
        Timber.d("DebugCompose : we are using compose")
        setContentView(R.layout.activity_main_compose)
    }

    override fun onResume() {
        super.onResume()
        // Refresh billing state.
        BillingRepository.getInstance(this, prefs).queryPurchases()
    }
    override fun onDestroy() {
        super.onDestroy()
        // This ends the connection on the same getInstance object that onResume uses for its
        // purchase queries.
        BillingRepository.getInstance(this, prefs).endConnection()
    }

    /**
     * Reads the stored account type and pushes it into both view models, so they show the same
     * account state.
     */
    fun refreshAccountStatus() {
        Timber.v("Billing : current accountStatus is ${prefs.accountType}")
        // Only apply a known account status
        if (prefs.accountType == AccountStatus.UNKNOWN) return

        accountViewModel.setAccountStatus(prefs.accountType)
        composeMetaViewModel.setAccountStatus(prefs.accountType)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("DebugMic : onRequestPermissionsResult")
        when (requestCode) {
            // Only results for request code 714 are handled; any other code is ignored.
            714 -> {
                // An empty permissions array, which Android can deliver when the request is
                // interrupted, skips the update and leaves the current mic state as it was.
                if (permissions.isNotEmpty() && permissions[0] == Manifest.permission.RECORD_AUDIO) {
                    // True only when the first result is PERMISSION_GRANTED; a denial sets false.
                    composeMetaViewModel.setMicPermissionGranted(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                }
            }
        }
    }
}
