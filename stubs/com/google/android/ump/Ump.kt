// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: the consent status is kept on the device, and there is never a consent form to show.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.util.Log

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(context: Context) {
    private val store = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    val consentStatus: Int get() = store.getInt("status", ConsentStatus.UNKNOWN)

    /** Without a form to show, an unknown status becomes NOT_REQUIRED. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        if (consentStatus == ConsentStatus.UNKNOWN) store.edit().putInt("status", ConsentStatus.NOT_REQUIRED).apply()
        onSuccess.onConsentInfoUpdateSuccess()
    }

    fun canRequestAds() = consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    /** There is no form: the listener hears at once that none was needed. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    /** There is no privacy options form: the listener hears at once that none is available. */
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        Log.i("UserMessagingPlatform", "privacy options form requested: none to show")
        listener.onConsentFormDismissed(FormError(2, "No privacy options form is available"))
    }
}
