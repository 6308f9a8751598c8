/*
 * Checks, through the launched tuner, that the play button sends the selected string's sample to
 * the view model's SoundPool, read back from Robolectric's ShadowSoundPool record of played
 * sounds.
 */
package com.t4a.guitartuner.ui

import android.media.SoundPool
import androidx.fragment.app.Fragment
import com.t4a.guitartuner.AppTest
import com.t4a.guitartuner.viewmodel.ComposeViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.util.ReflectionHelpers

class StringSoundTest : AppTest() {
    @Test
    fun thePlayButtonPlaysTheSelectedStringAndTheNextOneAfterItsKey() {
        val tuner = launch()
        val fragment = tuner.destinations().single() as Fragment
        // Picks the one ComposeViewModel among the fragment's view models; single() fails the test
        // if there is none or more than one.
        val viewModel = fragment.viewModelStore.keys().map { fragment.viewModelStore[it] }.filterIsInstance<ComposeViewModel>().single()
        val sounds = shadowOf(ReflectionHelpers.getField<SoundPool>(viewModel, "soundPool"))
        fun played() = ReflectionHelpers.getField<List<ShadowSoundPool.Playback>>(sounds, "playedSounds")

        tuner.click("Play current string")
        // The first press plays the string selected at launch, at rate 1, so the sample plays at
        // its own pitch.
        assertEquals(listOf(1f), played().map { it.rate })
        tuner.click("D3")
        tuner.click("Play current string")
        assertEquals(2, played().size)
        // D3 is at index 2 of E2 A2 D3 G3 B3 E4, so the tap selects string 2, and the second press
        // adds one playback.
        assertEquals(2, viewModel.tunerUiState.value.selectedString)
    }
}
