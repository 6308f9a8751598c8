/*
 * Runs the settings drawer and its dialogs in the launched app, each job in its own class. The
 * tests use AppTest helpers: they click by visible text or description, move sliders by their
 * range, and read the texts on screen. They then check the effect in Prefs, on screen, in the log,
 * in toasts or in started intents. Most tests first open the drawer through its "Open Menu Button"
 * description.
 */
package com.t4a.guitartuner.ui

import android.content.Intent
import android.view.View
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.dialogs.MultiRateDialog
import com.t4a.guitartuner.ui.dialogs.ProDialog
import com.t4a.guitartuner.ui.settingsMenu.SettingsMenu
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// The jobs of the settings drawer and its dialogs, each in its own class (see AppTest).

class DrawerOpensFromTheTopBarTest : AppTest() {
    @Test
    fun theSettingsButtonOpensTheDrawer() {
        val tuner = launch()
        // The drawer's close description is present only while the drawer is open.
        assertFalse("Close navigation menu" in tuner.screen())
        tuner.click("Open Menu Button")
        assertTrue("Close navigation menu" in tuner.screen())
    }
}

class SwitchesAndSlidersPersistTest : AppTest() {
    @Test
    fun switchesAndSlidersChangeTheTunerAndSurviveARestart() {
        var tuner = launch()
        tuner.click("Open Menu Button")
        // Turns on additional information, which shows the target frequency and scale range
        // checked below.
        tuner.click(app.getString(R.string.prefs_additional_info))
        // The reference frequency stays within 420 to 460 Hz
        tuner.slide(420f..460f, 470f)
        assertTrue("460" in tuner.screen())
        tuner.slide(420f..460f, 445f)
        // With additional information, the target string's frequency at A = 445 Hz, and the scale's range
        assertTrue(tuner.screen().toString(), "83.34Hz" in tuner.screen() && "78.67 - 88.3" in tuner.screen())
        tuner.click(app.getString(R.string.prefs_left_handed))
        tuner.slide(0f..100f, 90f)
        // Destroys the activity fully, so the next launch must read everything back from storage.
        tuner.pause().stop().destroy()

        tuner = launch()
        assertTrue("83.34Hz" in tuner.screen() && "445" in tuner.screen())
        // A fresh Prefs instance sees only what was saved.
        val prefs = Prefs(app)
        assertTrue(prefs.isLeftHandedMode)
        assertEquals(90, prefs.sensitivity)
    }
}

class SettingsMenuWithItsViewModelsTest : AppTest() {
    @Test
    fun theSettingsMenuOnItsOwnSavesWhatItSets() {
        val tuner = launch()
        // Replaces the whole screen with SettingsMenu, so the saving here does not depend on the
        // drawer.
        tuner.get().setContent { SettingsMenu() }
        settle()
        tuner.click(app.getString(R.string.prefs_left_handed))
        tuner.slide(420f..460f, 445f)
        assertTrue(Prefs(app).isLeftHandedMode)
        assertEquals(445, Prefs(app).referenceTuning)
    }
}

class HelpIconsOpenTheirInfoTest : AppTest() {
    @Test
    fun eachHelpIconOpensItsInfoDialogThatCloses() {
        val tuner = launch()
        tuner.click("Open Menu Button")
        // Pairs each help text with the index of its Help icon, taken in node order.
        listOf(R.string.prefs_reference_frequency_help to 0, R.string.prefs_sensitivity_help to 1).forEach { (text, icon) ->
            val help = tuner.nodes().filter { "Help" in texts(it) }[icon]
            // click("Help") would always reach the first icon, so the icon is picked by index and
            // its parent's OnClick is invoked directly.
            help.parent!!.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            settle()
            assertTrue(app.getString(text) in tuner.screen())
            (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
            settle()
            assertFalse(app.getString(text) in tuner.screen())
        }
    }
}

class NotationChangesTheNoteNamesTest : AppTest() {
    @Test
    fun solfegeNamesTheNotesOnScreen() {
        val tuner = launch()
        tuner.click("Open Menu Button")
        tuner.click("Solfege")
        assertTrue(tuner.screen().containsAll(listOf("Mi2", "La2", "Re3", "Sol3", "Si3", "Mi4")))
        assertFalse("A2" in tuner.screen())
    }
}

class RateDialogTest : AppTest() {
    @Test
    fun aLowRatingAsksForFeedbackAndATopRatingOpensTheStore() {
        val tuner = launch()
        tuner.click("Open Menu Button")
        tuner.click("Rate")
        assertTrue(ShadowDialog.getLatestDialog() is MultiRateDialog)
        val feedback = app.getString(R.string.rate_dialog_feedback)
        assertFalse(feedback in tuner.screen())
        // A low rating reveals the feedback prompt.
        tuner.click("2")
        assertTrue(feedback in tuner.screen())
        tuner.click(app.getString(R.string.rate_dialog_send))
        assertEquals(app.getString(R.string.rate_dialog_thanks), ShadowToast.getTextOfLatestToast())
        // Sending the feedback shows the thanks toast and closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        tuner.click("Rate")
        // A top rating opens a store view intent for the app's package.
        tuner.click("5")
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.t4a.guitartuner", store.dataString)
    }
}

class ProDialogTest : AppTest() {
    @Test
    fun proShowsThePriceAndItsButtonBuysThroughBillingLeavingTheAccountUnpaid() {
        val tuner = launch()
        tuner.click("Open Menu Button")
        tuner.click("Pro")
        assertTrue(ShadowDialog.getLatestDialog() is ProDialog)
        tuner.click("Buy Pro Version - N/A")
        // The purchase shows only as a log line, and the account stays FREE.
        assertTrue(ShadowLog.getLogs().any { "buying sku tuner_ultimate_premium_1" in it.msg })
        assertEquals(AccountStatus.FREE, Prefs(app).accountType)
    }
}

class ProDialogOffersByAccountTest : AppTest() {
    @Test
    fun theOfferFollowsTheAccount() {
        val tuner = launch()
        val prefs = Prefs(app)
        fun offer(account: AccountStatus): List<String> {
            prefs.accountType = account
            // The dialog is built directly with fixed prices, so its button text depends only on
            // the account.
            val dialog = ProDialog.Builder(context = tuner.get(), activity = tuner.get(), prefs = prefs)
                .pricePremium("€5").priceUpgrade("€3").build()
            dialog.show()
            settle(300)
            val button = dialog.findViewById<android.widget.Button>(R.id.button)
            val message = dialog.findViewById<View>(R.id.message)
            // Records the button text and "message" only when each is visible, then dismisses the
            // dialog so the next call starts fresh.
            return listOf(if (button.visibility == View.VISIBLE) button.text.toString() else "",
                if (message.visibility == View.VISIBLE) "message" else "").also { dialog.dismiss() }
        }
        assertEquals(listOf("Buy Pro Version - €5", "message"), offer(AccountStatus.FREE))
        assertEquals(listOf("Upgrade to Pro Version - €3", "message"), offer(AccountStatus.NO_ADS))
        // An early adopter is shown neither a button nor the message.
        assertEquals(listOf("", ""), offer(AccountStatus.EARLY_ADOPTER))
    }
}

class DebugAndPrivacyTest : AppTest() {
    @Test
    fun theVersionOpensTheDebugDialogAndPrivacyReachesTheConsentPlatform() {
        val tuner = launch()
        tuner.click("Open Menu Button")
        // Clicking the version text opens the debug dialog, which lists the account status.
        tuner.click("2.16.5")
        assertTrue(tuner.screen().toString(), "accountStatus : FREE" in tuner.screen())
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        settle()
        tuner.click("Privacy")
        // Privacy is seen to reach the consent platform through its log tag.
        assertTrue(ShadowLog.getLogs().any { it.tag == "UserMessagingPlatform" })
    }
}
