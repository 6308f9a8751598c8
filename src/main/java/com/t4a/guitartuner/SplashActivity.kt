/*
 * Shows a full-screen splash until a target time a little over four seconds away, then starts
 * MainActivity and finishes itself, sometimes showing an ad first. onCreate sets that target and
 * starts a remote config fetch. It then picks one of three paths. In a grace period, or when the
 * account shows no ads, it schedules a plain delayed start. Otherwise it rolls 1–100 against a
 * config percentage and loads either an interstitial or an app-open ad through AppOpenManager. Ad
 * load callbacks schedule the show for the same target time. Dismissal or show failure then calls
 * startMainActivityAfterXMillis(0), so every path ends in that method.
 */
package com.t4a.guitartuner

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.t4a.guitartuner.utils.AD_ID_INTERSTITIAL
import com.t4a.guitartuner.utils.AppOpenManager
import com.t4a.guitartuner.utils.RANDOM
import com.t4a.guitartuner.utils.futureDateInMillisToDeltaInMillis
import com.t4a.guitartuner.utils.now
import java.util.Date
import timber.log.Timber

class SplashActivity : AppCompatActivity() {
    /**
     * Set in the interstitial onAdLoaded and read by showInterstitial. It is set to null again
     * when the ad shows or fails to load.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Absolute wall-clock target set once in onCreate. Every delayed path passes it to
     * futureDateInMillisToDeltaInMillis at callback time, so a slow ad load shortens the remaining
     * wait instead of extending the splash.
     */
    private var launchAppAtInMillis = 0L

    /**
     * Both dismissal and show failure start MainActivity with zero delay. That path skips the
     * isShowingAd check that delayed starts make.
     */
    private val interstitialFullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Timber.v("AppOpenInterstitial : onAdDismissedFullScreenContent")
                startMainActivityAfterXMillis(0)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.v("AppOpenInterstitial : onAdFailedToShowFullScreenContent")
                startMainActivityAfterXMillis(0)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.v("AppOpenInterstitial : onAdShowedFullScreenContent")
                interstitialAd = null
            }
        }

    /**
     * Keeps AppOpenManager.isShowingAd in step with the screen. It is true from show until
     * dismissal, and the delayed start in startMainActivityAfterXMillis reads it. Dismissal also
     * clears the stored ad and calls fetchAd(null) before leaving the splash.
     */
    private val appOpenFullScreenContentCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Timber.v("Lifecycle - SplashActivity.onAdDismissedFullScreenContent()")
                AppOpenManager.appOpenAd = null
                AppOpenManager.isShowingAd = false
                AppOpenManager.fetchAd(null)
                startMainActivityAfterXMillis(0)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.v("Lifecycle - SplashActivity.onAdFailedToShowFullScreenContent()")
                startMainActivityAfterXMillis(0)
            }

            override fun onAdShowedFullScreenContent() {
                Timber.v("Lifecycle - SplashActivity.onAdShowedFullScreenContent()")
                AppOpenManager.isShowingAd = true
            }
        }


    /**
     * Does nothing if no interstitial is held.
     */
    private fun showInterstitial() {
        interstitialAd?.show(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("Lifecycle - SplashActivity.onCreate()")
        super.onCreate(savedInstanceState)

        // Inclusive range, for example 700 gives a target of now + 4700 ms.
        val randomTime = (0L..1500L).random(RANDOM)
        Timber.d("DebugRandom : randomTime is $randomTime")

        // Launch app after 4 seconds of splash screen plus a random delay of up to 1.5s
        launchAppAtInMillis = now() + 4000 + randomTime
        Timber.d("SplashActivity : we need to launch at $launchAppAtInMillis, it's currently ${now()}")

        // Set default values
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Within an hour of the last fetch, fetchAndActivate can be answered from cache
            // instead of the network.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // With this default the roll below never passes, so interstitials appear only once a
        // fetched value above 0 is active.
        remoteConfig.setDefaultsAsync(mapOf("use_interstitial_app_open_percent_ultimate" to 0L))
        // Asynchronous: the listener only logs. The roll further down reads whatever value is
        // active at that moment, which may predate this fetch.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Timber.d("DebugRemoteConfig params updated: $updated")

                    val value = remoteConfig.getLong("use_interstitial_app_open_percent_ultimate")
                    Timber.d("DebugRemoteConfig value after update is $value")

                } else {
                    Timber.d("DebugRemoteConfig params update failed")
                }

            }

        setContentView(R.layout.activity_splash_screen)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Initialization completes asynchronously; the ad loads below are started without waiting
        // for this callback.
        MobileAds.initialize(this) {
            Timber.d("DebugRemoteConfig Admob initialized")
        }

        // The grace period takes precedence over the account's ad status and skips ads entirely.
        if (prefs.gracePeriod) {
            Timber.d("SplashActivity : we're in grace period")
            this.startMainActivityAfterXMillis(futureDateInMillisToDeltaInMillis(launchAppAtInMillis))
        } else {
            if (prefs.accountStatus.shouldShowAds()) {
                Timber.d("SplashActivity : we need to show ads")

                // First things first, roll the dice
                val r = (1..100).random(RANDOM)
                // getLong returns the active value or the default 0, never a pending fetched
                // value.
                val value = remoteConfig.getLong("use_interstitial_app_open_percent_ultimate")
                Timber.d("DebugRemoteConfig value is $value")
                // The roll is 1 to 100 and must be at most the config value. With the default of 0
                // no roll passes, with 30 the rolls 1 to 30 pass, and with 100 every roll does.
                if (r <= value) {
                    Timber.d("DebugRemoteConfig we need to show an interstitial since r is $r")
                    Timber.v("DebugAppOpenInterstitial : starting to load interstitial ad")
                    val extras = Bundle()
                    // A null prefs object also counts as no consent, so the request is marked
                    // non-personalized with "npa" set to "1".
                    if (T4Application.prefs?.isGdprPersonalizedAds != true) {
                        extras.putString("npa", "1");
                    }
                    val adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                    InterstitialAd.load(
                        this,
                        AD_ID_INTERSTITIAL,
                        adRequest,
                        object : InterstitialAdLoadCallback() {
                            // A failed load falls back to the same timed start as the no-ads path.
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                Timber.v("DebugAppOpenInterstitial : onAdFailedToLoad")
                                this@SplashActivity.interstitialAd = null
                                this@SplashActivity.startMainActivityAfterXMillis(
                                    futureDateInMillisToDeltaInMillis(
                                        launchAppAtInMillis
                                    )
                                )
                            }

                            override fun onAdLoaded(newInterstitialAd: InterstitialAd) {
                                Timber.v("DebugAppOpenInterstitial : onAdLoaded")
                                // The splash's content callback is attached before the delayed
                                // show. Dismissal or failure then launches MainActivity
                                // immediately rather than waiting for another timer.
                                this@SplashActivity.interstitialAd = newInterstitialAd
                                interstitialAd?.fullScreenContentCallback =
                                    interstitialFullScreenContentCallback
                                // The show is scheduled for the shared target time, so the splash
                                // runs at least as long as on the no-ads path.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    this@SplashActivity.showInterstitial()
                                }, futureDateInMillisToDeltaInMillis(launchAppAtInMillis))
                            }
                        })
                } else {
                    // Let's do a simple AppOpen
                    Timber.d("DebugRemoteConfig we need to show a normal appopen  since r is $r")
                    // The result arrives in loadCallback below.
                    AppOpenManager.fetchAd(loadCallback)
                }
            } else {
                Timber.d("SplashActivity : we don't want to show ads")
                this.startMainActivityAfterXMillis(futureDateInMillisToDeltaInMillis(launchAppAtInMillis))
            }
        }
    }

    /**
     * On success it stores the ad and its load time in AppOpenManager, then at the target time
     * asks AppOpenManager to show it with appOpenFullScreenContentCallback. On failure it
     * schedules the plain timed start.
     */
    private val loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
            Timber.v("Lifecycle - SplashActivity.onAdLoaded()")
            AppOpenManager.appOpenAd = ad
            AppOpenManager.loadTime = (Date()).time
            Handler(Looper.getMainLooper()).postDelayed({
                AppOpenManager.showAdIfAvailable(appOpenFullScreenContentCallback)
            }, futureDateInMillisToDeltaInMillis(launchAppAtInMillis))

        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Timber.v("Lifecycle - SplashActivity.onAdFailedToLoad()")
            this@SplashActivity.startMainActivityAfterXMillis(
                futureDateInMillisToDeltaInMillis(
                    launchAppAtInMillis
                )
            )
        }
    }

    /**
     * Zero starts MainActivity at once; ad callbacks use this after their ad is gone. Any other
     * value posts the start to the main looper. There it is skipped if an app-open ad is on
     * screen, since that ad's dismissal starts MainActivity, or if this activity was already
     * destroyed.
     */
    private fun startMainActivityAfterXMillis(timeToWait: Long) {
        Timber.v("Lifecycle - SplashActivity.StartMainActivityAfterXMillis : $timeToWait")
        if (timeToWait == 0L) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the splash, so Back from MainActivity does not return to it.
            finish()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                /* Start the main activity unless an ad is currently showing or this splash is gone. */
                if (!AppOpenManager.isShowingAd && !isDestroyed) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }, timeToWait)
        }
    }

    /**
     * These lifecycle overrides only log and defer to the superclass.
     */
    override fun onResume() {
        Timber.v("Lifecycle - SplashActivity.onResume()")
        super.onResume()
    }

    override fun onPause() {
        Timber.v("Lifecycle - SplashActivity.onPause()")
        super.onPause()
    }

    override fun onDestroy() {
        Timber.v("Lifecycle - SplashActivity.onDestroy()")
        super.onDestroy()
    }

    override fun onStop() {
        Timber.v("Lifecycle - SplashActivity.onStop()")
        super.onStop()
    }
}
