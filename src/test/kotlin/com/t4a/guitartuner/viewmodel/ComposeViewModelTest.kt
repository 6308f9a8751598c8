/*
 * Tests ComposeViewModel on its own, without a screen. Each test builds the view model from the
 * real tuning provider, Prefs and note formatter, feeds the shadowed AudioRecord a sine and waits
 * for the tuner thread to report. String detection, chromatic mode, persistence, sample playback
 * and thread shutdown each get one test. The private fields soundPool and tunerThread, and
 * Robolectric's playedSounds, are read by reflection, so renaming any of them breaks these tests.
 * Persistence is checked by building a second view model on a new Prefs.
 */
package com.t4a.guitartuner.viewmodel

import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.MicrophoneSource
import com.t4a.guitartuner.models.NewTuningProvider
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.utils.NoteFormatter
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import android.media.AudioRecord
import android.media.SoundPool
import com.t4a.guitartuner.models.tunings.Tuning
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.util.ReflectionHelpers

class ComposeViewModelTest : AppTest() {

    /**
     * Each call makes a new Prefs over the app, so a second view model sees what the first one
     * saved.
     */
    private fun viewModel(prefs: Prefs = Prefs(app)) = ComposeViewModel(NewTuningProvider(app), prefs, app, NoteFormatter(prefs))

    /** Runs the tuner on a sine until it reports a frequency near the sine's, then stops it. */
    private fun ComposeViewModel.listenTo(frequency: Double): TunerOutputState {
        feedMicrophone(MicrophoneSource.sine(frequency))
        setUpTuner()
        startTuner()
        // Success means the reported frequency is within 1 Hz of the sine. stopTuner runs before
        // the assert, so a failing test still ends the thread.
        val heard = waitFor { Math.abs(tunerOutputState.value.frequency - frequency) < 1 }
        stopTuner()
        assertTrue("heard ${tunerOutputState.value}", heard)
        return tunerOutputState.value
    }

    @Test
    fun stringDetectionFindsTheClosestStringOfTheTuning() {
        val viewModel = viewModel()
        assertTrue(viewModel.settingsState.value.stringDetection)
        val output = viewModel.listenTo(110.0)
        // 110 Hz is A2, string index 1 of the default tuning, and the check allows 5 cents either
        // way.
        assertEquals(Note("A2"), output.targetNote)
        assertEquals(0.0, output.cents, 5.0)
        assertEquals(1, viewModel.tunerUiState.value.selectedString)
    }

    @Test
    fun withoutStringDetectionTheSelectedStringIsTheTargetFoldedToItsOctave() {
        val viewModel = viewModel()
        // Clicking a key selects string 0 and turns string detection off.
        viewModel.onNoteClick(Note("E2"), 0)
        assertFalse(viewModel.settingsState.value.stringDetection)
        // 164.8 Hz is E3, an octave above the string: folded to 0 cents. 
        val output = viewModel.listenTo(164.81)
        assertEquals(Note("E2"), output.targetNote)
        assertEquals(0.0, output.cents, 5.0)
        assertEquals(0, viewModel.tunerUiState.value.selectedString)
    }

    @Test
    fun chromaticModeShowsTheNearestNoteAgainstTheReference() {
        val viewModel = viewModel()
        viewModel.setChromaticMode()
        viewModel.setReferenceFrequency(432)
        // 196 Hz is G3 at 440 Hz; against 432 Hz, G3 is 192.4 Hz, so it is 32 cents sharp.
        val output = viewModel.listenTo(196.0)
        assertEquals(Note("G3"), output.targetNote)
        assertEquals(31.8, output.cents, 5.0)
    }

    @Test
    fun settingsAndTuningArePersistedInPrefs() {
        val viewModel = viewModel()
        val bass = NewTuningProvider(app).instruments.first { it.name == "bass" }
        // Takes the first tuning of bass's first variant with 4 strings; the restored name bass4
        // and the notes E1,A1,D2,G2 come from this choice.
        viewModel.setTuning("bass", 4, bass.variants.first().tunings.first())
        // Three toggles and three setters must all survive into a new view model. SettingsState is
        // compared by position, so its field order matters here.
        viewModel.toggleStringDetection()
        viewModel.toggleShowAdditionalInfo()
        viewModel.toggleLeftHandedMode()
        viewModel.setReferenceFrequency(445)
        viewModel.setSensitivity(70)
        viewModel.setNotationLanguage(NoteLanguages.Solfege)

        val restored = viewModel(Prefs(app))
        assertEquals(SettingsState(true, true, 445, false, 70, NoteLanguages.Solfege), restored.settingsState.value)
        with(restored.tunerUiState.value) {
            assertEquals("bass" to "bass4", selectedInstrument to instrumentName)
            assertEquals("E1,A1,D2,G2", tuning.notes)
            assertTrue(showWarning.not())
        }
    }

    @Test
    fun theSelectedStringsSamplePlaysAtTheReferenceRate() {
        val viewModel = viewModel()
        val sounds = shadowOf(ReflectionHelpers.getField<SoundPool>(viewModel, "soundPool"))
        viewModel.setReferenceFrequency(432)
        viewModel.playCurrentString()
        // The rate is the reference over 440: 432/440 is about 0.982, so the sample plays slightly
        // lower.
        assertEquals(listOf(432 / 440f), sounds.played().map { it.rate })
        // A note without a sample file plays nothing
        viewModel.setTuning("guitar", 2, Tuning("Test", "E2,A9", warning = ""))
        viewModel.onNoteClick(Note("A9"), 1)
        viewModel.playCurrentString()
        assertEquals(1, sounds.played().size)
        viewModel.onNoteClick(Note("E2"), 0)
        viewModel.playCurrentString()
        // Selecting E2 again, which has a sample, adds the second playback.
        assertEquals(2, sounds.played().size)
    }

    @Test
    fun aMicrophoneErrorEndsTheTunerThread() {
        val viewModel = viewModel()
        // Every read reports ERROR_INVALID_OPERATION, and the test expects the thread to leave its
        // read loop on this error.
        feedMicrophone(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                AudioRecord.ERROR_INVALID_OPERATION
        })
        viewModel.setUpTuner()
        viewModel.startTuner()
        val thread = ReflectionHelpers.getField<Thread>(viewModel, "tunerThread")
        // join waits at most 3 seconds, so a thread that is still alive fails the test instead of
        // hanging it.
        thread.join(3000)
        assertFalse("the tuner thread still reads", thread.isAlive)
    }

    /**
     * ShadowSoundPool keeps its playbacks in a private field, which is read here by reflection.
     */
    private fun ShadowSoundPool.played() = ReflectionHelpers.getField<List<ShadowSoundPool.Playback>>(this, "playedSounds")
}
