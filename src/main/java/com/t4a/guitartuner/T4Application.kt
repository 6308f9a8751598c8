/*
 * Sets up the application: Timber logging, a check for a test-lab device, the Koin modules that
 * supply shared singletons and per-request view models, and an app-open ad manager built from the
 * injected Prefs. The ad manager keeps one ad at a time. It loads only for accounts that show ads
 * and once four days have passed since first install. A loaded ad counts as usable for four hours.
 * Showing an ad uses it up and starts the next load. Koin must be started before the manager is
 * built, because the manager's Prefs comes from Koin.
 */
package com.t4a.guitartuner

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.t4a.guitartuner.models.NewTuningProvider
import com.t4a.guitartuner.utils.AD_ID_APP_OPEN
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.NoteFormatter
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.viewmodel.AccountViewModel
import com.t4a.guitartuner.viewmodel.ComposeMetaViewModel
import com.t4a.guitartuner.viewmodel.ComposeViewModel
import java.util.Date
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import timber.log.Timber

/**
 * T4Application
 * this is where Koin sets up its Service Locator to provide
 * Dependency Injection to the entire application
 * presently we use singletons and factories here
 *
 * we also set up timber for logging
 */

class T4Application : MultiDexApplication(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    companion object {
        /**
         * If this is set before Koin first resolves AnalyticsManager, the singleton module reuses
         * it instead of wrapping Firebase.analytics.
         */
        var analytics: AnalyticsManager? = null
        /**
         * Evaluated once from the version name, so it is true only when that name contains "beta".
         */
        val isBeta = BuildConfig.VERSION_NAME.contains("beta")
        /**
         * Set in onCreate; it becomes true only when the system setting reads exactly "true".
         */
        var isTestDevice = false
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())

        Timber.v("Startup : T4Application.onCreate()")

        registerActivityLifecycleCallbacks(this)
        // The ProcessLifecycleOwner observer fires ON_START when the process as a whole comes to
        // the foreground, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // When the setting is absent, getString returns null, so the comparison yields false.
        isTestDevice = Settings.System.getString(contentResolver, "firebase.test.lab") == "true"

        Timber.v("Startup : about to start Koin")

        // singletonModule and viewModelModule are declared below but are initialized at
        // construction, so they already exist when onCreate runs.
        GlobalContext.startKoin {
            androidLogger()
            androidContext(this@T4Application)
            modules(
                singletonModule,
                viewModelModule
            )
        }
        // This line needs Koin to be running, because GlobalContext.get() fails before startKoin;
        // keep it after that call.
        appOpenAdManager = AppOpenAdManager(GlobalContext.get().get<Prefs>())
    }

    private var currentActivity: Activity? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
    }

    /**
     * Each single is created on its first request and then shared by every later get.
     */
    private val singletonModule = module {
        single { Prefs(androidContext()) }
        single { NewTuningProvider(get<Context>()) }
        single { analytics ?: AnalyticsManager(Firebase.analytics) }
        single { NoteFormatter(get<Prefs>()) }
    }

    /**
     * A factory builds a new view model on each request, while its Prefs, provider and formatter
     * come from the shared singletons.
     */
    private val viewModelModule = module {
        factory { AccountViewModel(get<Prefs>()) }
        factory { ComposeViewModel(get<NewTuningProvider>(), get<Prefs>(), get<Context>(), get<NoteFormatter>()) }
        factory { ComposeMetaViewModel(get<Prefs>()) }
    }

    /**
     * Stays null until onCreate has started Koin.
     */
    var appOpenAdManager: AppOpenAdManager? = null

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /**
     * An inner class, so it holds a reference to the application, and it lives as long as that
     * does.
     */
    inner class AppOpenAdManager(val prefs: Prefs) {
        private var appOpenAd: AppOpenAd? = null
        /**
         * Stops a second request from starting while one is in flight; both load callbacks clear
         * it.
         */
        private var isLoadingAd = false
        var isShowingAd = false

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        var loadTime: Long = 0

        /** Request an ad. */
        fun loadAd(context: Context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                return
            }

             // Accounts whose type says ads should not show never issue a request.
             if (!prefs.accountType.shouldShowAds()) {
                 return
             }

             // Grace period: a value of 3 returns here without loading, while 4 or more goes on to
             // request an ad.
             if (prefs.numberOfDaysSinceFirstInstall < 4) {
                 Timber.v("DebugAds : we're in grace period, we can't load an AppOpen Ad")
                 return
             } else {
                 Timber.v("DebugAds : we're not in grace period, we can load an AppOpen Ad")
             }

            // Set before the async load so that any call made before a callback returns early.
            isLoadingAd = true
            val request = AdRequest.Builder().build()
            AppOpenAd.load(context, AD_ID_APP_OPEN, request,
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            // Called when an app open ad has loaded.
                            Timber.d("Startup : AppOpenManager ad was loaded")
                            appOpenAd = ad
                            isLoadingAd = false
                            // Stamped at load time; isAdAvailable measures the four-hour window
                            // from here.
                            loadTime = Date().time
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // Called when an app open ad has failed to load.
                            Timber.d("Startup : AppOpenManager ad failed to load : ${loadAdError.message}")
                            // appOpenAd stays unchanged, so a later loadAd call can request again.
                            isLoadingAd = false
                        }
                    })
        }

        fun showAdIfAvailable(
            activity: Activity,
            onShowAdCompleteListener: OnShowAdCompleteListener
        ) {
            // Prevents a second full-screen show while one is on screen.
            if (isShowingAd) {
                return
            }

            // With no usable ad, the listener is told at once so the caller can continue, and a
            // load is started for next time, subject to the same gates.
            if (!isAdAvailable()) {
                Timber.d("Startup : AppOpenManager : no ad is available")
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
                return
            }

             // Attached before show so that dismissal or failure is caught and the state is reset.
             appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Timber.d("Startup : AppOpenManager : ad dismissed fullscreen content")
                    // Clearing the ad makes isAdAvailable false, which lets the following loadAd
                    // fetch a fresh one.
                    appOpenAd = null
                    isShowingAd = false
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Timber.d("Startup : AppOpenManager : ad failed to load ${adError.message}")
                    appOpenAd = null
                    isShowingAd = false
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity)
                }

                override fun onAdShowedFullScreenContent() {
                    Timber.d("Startup : AppOpenManager : ad showed")
                }
            }
            // Set before show so that any repeat call during display returns early.
            isShowingAd = true
            appOpenAd?.show(activity)
        }

        /**
         * Example: with numHours 4, the limit is 14,400,000 ms. A difference of 14,340,000 gives
         * true, and exactly 14,400,000 gives false.
         */
        private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
            val dateDifference: Long = Date().time - loadTime
            val numMilliSecondsPerHour: Long = 3600000
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        /**
         * The null check comes first, so loadTime's initial 0 only matters once an ad exists.
         */
        private fun isAdAvailable(): Boolean {
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
        }
    }
}
