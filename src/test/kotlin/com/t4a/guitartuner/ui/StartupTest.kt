/*
 * Checks the start-up path. This covers the first launch with its microphone request and
 * onboarding, app-open ad requests around the grace period, when consent is asked again, the
 * first-launch date of an older install, the denied-microphone bar, and how purchases set the
 * account. Prefs values are seeded through AppTest.prefs, the Koin single, before each launch, so
 * the app reads them. Timestamps in Prefs are in seconds, which is why DAY counts seconds.
 */
package com.t4a.guitartuner.ui

import android.Manifest
import android.preference.PreferenceManager
import androidx.navigation.fragment.NavHostFragment
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.R
import com.t4a.guitartuner.billing.BillingRepository
import com.t4a.guitartuner.fragments.ComposeTunerFragment
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.EARLY_ADOPTER_DATE
import com.t4a.guitartuner.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// The jobs of the start-up path, each in its own class (see AppTest).

private const val DAY = 24 * 60 * 60L

class FirstLaunchTest : AppTest() {
    @Test
    fun theFirstLaunchAsksForTheMicrophoneRecordsItselfAndLandsOnTheTuner() {
        // The microphone is denied first, so that the launch has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // This local name hides AppTest.app, hence this.app on the next line.
        val app = launch()
        assertTrue(this.app.getString(R.string.tutorial_step_one) in app.screen())
        answerMicrophoneRequest(app, granted = true)

        val navController = (app.get().supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        assertEquals(R.id.composeTunerFragment, navController.currentDestination?.id)
        // The onboarding must be popped, leaving only the tuner.
        assertNull("the onboarding is off the back stack", navController.previousBackStackEntry)
        assertTrue(app.destinations().single() is ComposeTunerFragment)
        // The stored timestamp is in seconds and must be within a minute of now.
        assertEquals(System.currentTimeMillis() / 1000.0, prefs.firstLaunchTimestamp.toDouble(), 60.0)
        assertEquals(AccountStatus.FREE, prefs.accountType)
        assertEquals(1, prefs.sessionNumber)
        assertEquals(ConsentStatus.NOT_REQUIRED, prefs.umpConsentStatus)
    }
}

class AppOpenAdAfterTheGracePeriodTest : AppTest() {
    private fun launchAfter(days: Long): Int {
        prefs.apply {
            firstLaunchTimestamp = System.currentTimeMillis() / 1000 - days * DAY
            umpConsentStatus = ConsentStatus.OBTAINED
            accountType = AccountStatus.FREE
        }
        // The change in the counter across one launch gives the ad loads that launch requested.
        val before = AppOpenAd.loadRequests
        val tuner = launch()
        assertTrue(tuner.destinations().single() is ComposeTunerFragment)
        tuner.pause().stop().destroy()
        return AppOpenAd.loadRequests - before
    }

    @Test
    fun anAppOpenAdIsAskedForOnlyPastTheGracePeriods() {
        assertEquals("within the grace period", 0, launchAfter(1))
        // A launch one day after the first makes no request, and one five days after makes exactly
        // one.
        assertEquals("past both grace periods", 1, launchAfter(5))
    }
}

class StartupRulesTest : AppTest() {
    @Test
    fun theGracePeriodLastsTwoDaysAndConsentIsAskedUntilKnown() {
        fun launchWith(secondsSinceFirstLaunch: Long, consent: Int) {
            prefs.firstLaunchTimestamp = System.currentTimeMillis() / 1000 - secondsSinceFirstLaunch
            prefs.umpConsentStatus = consent
            launch().pause().stop().destroy()
        }
        // Five seconds short of two days counts as inside the grace period, and 60 seconds past
        // two days counts as outside it.
        launchWith(2 * DAY - 5, ConsentStatus.OBTAINED)
        assertTrue(prefs.gracePeriod)
        assertEquals("a known consent is not asked again", ConsentStatus.OBTAINED, prefs.umpConsentStatus)
        launchWith(2 * DAY + 60, ConsentStatus.REQUIRED)
        assertFalse(prefs.gracePeriod)
        // A REQUIRED status is asked again; in this environment the answer comes back as
        // NOT_REQUIRED.
        assertEquals("a required consent is asked again", ConsentStatus.NOT_REQUIRED, prefs.umpConsentStatus)
    }

    @Test
    fun anOlderInstallKeepsItsFirstLaunchDateAfterTheNextStart() {
        // Marks the install as already started once before Prefs runs its start-up handling.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefFirstStart", false).commit()
        Prefs(app)
        val nextStart = Prefs(app)
        // The second Prefs instance must still hold the fixed first-launch value set by the first
        // instance.
        assertEquals(1_514_764_800L, nextStart.firstLaunchTimestamp)
        assertFalse(nextStart.isFirstLaunch)
    }
}

class MicrophoneDeniedTest : AppTest() {
    @Test
    fun withTheMicrophoneDeniedTheBarShowsAndItsButtonAsksAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // After a first refusal, Android asks apps to explain before asking again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val tuner = launch()
        answerMicrophoneRequest(tuner, granted = false)
        // With the microphone refused, the bar shows and there is no Hz readout.
        assertTrue(app.getString(R.string.tuner_mic_disabled) in tuner.screen())
        assertFalse("Hz" in tuner.screen())

        val firstRequest = shadowOf(tuner.get()).lastRequestedPermission
        tuner.click(app.getString(R.string.tuner_mic_fix))
        // A new request object, compared by identity, proves that the button asked again.
        assertTrue("asked again", shadowOf(tuner.get()).lastRequestedPermission !== firstRequest)
        answerMicrophoneRequest(tuner, granted = true)
        assertFalse(app.getString(R.string.tuner_mic_disabled) in tuner.screen())
        assertTrue("Hz" in tuner.screen())
    }
}

class AccountRefreshTest : AppTest() {
    /**
     * Builds an acknowledged purchase from JSON with an empty signature.
     */
    private fun purchase(product: String, time: Long) = Purchase(
        """{"productId":"$product","purchaseTime":$time,"purchaseState":0,"acknowledged":true,"purchaseToken":"t"}""", "")

    @Test
    fun resumingLeavesAnUnpaidAccountUnpaidAndPurchasesDecideTheAccount() {
        val tuner = launch()
        assertEquals(AccountStatus.FREE, prefs.accountType)

        val billing = BillingRepository.getInstance(tuner.get(), prefs)
        // The early-adopter date is in milliseconds; purchases are placed 1 ms on either side of
        // it.
        val early = EARLY_ADOPTER_DATE["ultimate"]!!
        fun account(vararg purchases: Purchase): AccountStatus {
            // handlePurchases is private, so it is called through reflection with the given list.
            val handle = BillingRepository::class.java.getDeclaredMethod("handlePurchases", List::class.java)
            handle.isAccessible = true
            handle.invoke(billing, purchases.toList())
            return prefs.accountType
        }
        // No-ads bought before the date plus an upgrade after it gives PREMIUM. The no-ads
        // purchase alone gives EARLY_BUYER if bought before the date and NO_ADS if bought after
        // it.
        assertEquals(AccountStatus.PREMIUM, account(purchase("tuner_ultimate_noads_1", early - 1), purchase("tuner_ultimate_upgrade_1", early + 1)))
        assertEquals(AccountStatus.EARLY_BUYER, account(purchase("tuner_ultimate_noads_1", early - 1)))
        assertEquals(AccountStatus.NO_ADS, account(purchase("tuner_ultimate_noads_1", early + 1)))
        assertEquals(AccountStatus.FREE, account())
        prefs.firstLaunchTimestamp = early / 1000 - 1
        // With no purchases, a first launch one second before the date converted to seconds gives
        // EARLY_ADOPTER.
        assertEquals(AccountStatus.EARLY_ADOPTER, account())
    }
}
