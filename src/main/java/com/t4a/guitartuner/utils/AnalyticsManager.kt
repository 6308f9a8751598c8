package com.t4a.guitartuner.utils

import android.media.AudioRecord
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends the app's analytics events to Firebase Analytics.
 */
class AnalyticsManager(private val firebaseAnalytics: FirebaseAnalytics) {

    /** Logs the AudioRecord's state and recording state at a step of the tuner engine. */
    fun logAudioRecordState(audioRecord: AudioRecord?, message: String) {
        firebaseAnalytics.logEvent("audio_record_state", Bundle().apply {
            putString("message", message)
            putInt("state", audioRecord?.state ?: -1)
            putInt("recording_state", audioRecord?.recordingState ?: -1)
        })
    }
}
