/*
 * Drives the launched tuner screen with AppTest's launch, click, screen and waitFor, one job per
 * test class, and checks which text, dialogs and views appear. screen() is used as a collection of
 * visible strings, so tests count labels in it or look them up. waitFor polls for text that
 * appears only after the microphone thread has handled a fed sine. Each test that listens feeds
 * the microphone before launch.
 */
package com.t4a.guitartuner.ui

import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.MicrophoneSource
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.dialogs.ProDialog
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

// The jobs of the tuner screen, each in its own class (see AppTest).

abstract class TunerScreenTest : AppTest() {
    /**
     * The dropdown label of the tuning shown at launch; clicking it opens the tuning list, and
     * tests check whether it is gone or still shown after a choice.
     */
    val tuningLabel = "E2 A2 D3 G3 B3 E4"
}

class TunerShowsTheSineTest : TunerScreenTest() {
    @Test
    fun aSineShowsItsNoteAndFrequency() {
        // 110 Hz is A2 at a 440 Hz reference, so string detection should pick the A2 string.
        feedMicrophone(MicrophoneSource.sine(110.0))
        val tuner = launch()
        // The frequency, and the target note above the scale beside the A2 key
        assertTrue(tuner.screen().toString(), waitFor { "110" in tuner.screen() })
        // A2 shows twice, once as the target note above the scale and once as its key.
        assertEquals(2, tuner.screen().count { it == "A2" })
        assertFalse(app.getString(R.string.tuner_mic_disabled) in tuner.screen())
    }
}

class TunerKeySelectsItsStringTest : TunerScreenTest() {
    @Test
    fun tappingAKeySelectsThatString() {
        val tuner = launch()
        // Before the tap B3 shows once, on its key; after the tap it also shows as the target
        // note.
        assertEquals(1, tuner.screen().count { it == "B3" })
        tuner.click("B3")
        assertEquals(2, tuner.screen().count { it == "B3" })
        // Choosing a key by hand turns string detection off, and the toast reports this.
        assertTrue(app.getString(R.string.toast_disable_string_detection) in tuner.screen())
    }
}

class TunerStarTogglesStringDetectionTest : TunerScreenTest() {
    @Test
    fun theStarTogglesStringDetectionWithItsToast() {
        val tuner = launch()
        val disabled = app.getString(R.string.toast_disable_string_detection)
        tuner.click("Toggle string detection")
        assertTrue(disabled in tuner.screen())
        // waitFor gives the toast time to hide before the second click checks the enabling
        // message.
        assertTrue("the toast hides itself", waitFor { disabled !in tuner.screen() })
        tuner.click("Toggle string detection")
        assertTrue(app.getString(R.string.toast_enable_string_detection) in tuner.screen())
    }
}

class TunerDropdownChangesTheTuningTest : TunerScreenTest() {
    @Test
    fun aTuningChosenInTheDropdownIsShown() {
        val tuner = launch()
        assertFalse("Drop D" in tuner.screen())
        tuner.click(tuningLabel)
        tuner.click("Drop D")
        val screen = tuner.screen()
        // Drop D lowers the low string, so the tuning name, the note list and the D2 key all
        // change.
        assertTrue(screen.toString(), "Drop D" in screen && "D2 A2 D3 G3 B3 E4" in screen && "D2" in screen)
        assertFalse(tuningLabel in screen)
    }
}

class TunerWarnsOfATuningTest : TunerScreenTest() {
    @Test
    fun aTuningWithAWarningShowsIt() {
        val tuner = launch()
        tuner.click(tuningLabel)
        // Half Step Up raises the strings, so it shows a warning snackbar that its OK button
        // dismisses.
        tuner.click("Half Step Up")
        val warning = app.getString(R.string.snackbar_warning_raised_tuning)
        assertTrue(warning in tuner.screen())
        tuner.click(app.getString(R.string.snackbar_ok))
        assertFalse(warning in tuner.screen())
    }
}

class TunerLockedTuningTest : TunerScreenTest() {
    @Test
    fun aLockedTuningOpensTheProDialog() {
        val tuner = launch()
        tuner.click(tuningLabel)
        tuner.click("Open G")
        // Open G is locked on a free account, so a ProDialog opens and the tuning shown at launch
        // stays.
        assertTrue(ShadowDialog.getLatestDialog() is ProDialog && ShadowDialog.getLatestDialog().isShowing)
        assertTrue(tuningLabel in tuner.screen())
    }
}

class TunerChromaticModeTest : TunerScreenTest() {
    @Test
    fun chromaticModeShowsTheChromaticViewOnceFeaturesAreUnlocked() {
        // A premium account unlocks features (see AccountStatusTest), which chromatic mode needs,
        // and it also removes the banner.
        Prefs(app).accountType = AccountStatus.PREMIUM
        feedMicrophone(MicrophoneSource.sine(196.0))
        val tuner = launch()
        tuner.click(tuningLabel)
        tuner.click(app.getString(R.string.family_chromatic))
        // The strip around G, and no tuning keys
        assertTrue(tuner.screen().toString(), waitFor { tuner.screen().containsAll(listOf("F", "F#", "G", "G#", "A", "196")) })
        assertFalse("E2" in tuner.screen())
        assertFalse("no banner for a paid account", app.getString(R.string.remove_ads) in tuner.screen())
    }
}

class TunerBannerTest : TunerScreenTest() {
    @Test
    fun aFreeAccountSeesTheBannerWhoseButtonOpensTheProDialog() {
        val tuner = launch()
        val decor = tuner.get().window.decorView
        // Walks the decor view tree depth first and collects every view, so an AdView anywhere in
        // the layout is counted.
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // A free account gets exactly one banner AdView.
        assertEquals(1, views(decor).count { it is com.google.android.gms.ads.AdView })
        // The remove-ads button on the banner opens the ProDialog.
        tuner.click(app.getString(R.string.remove_ads))
        assertTrue(ShadowDialog.getLatestDialog() is ProDialog)
    }
}
