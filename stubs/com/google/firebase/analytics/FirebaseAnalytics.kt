// Stand-in for Firebase Analytics: events are logged locally (Logcat), nothing is sent.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.d("FirebaseAnalytics", "$name $params")
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
