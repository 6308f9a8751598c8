/*
 * Builds a full-width, centred rating prompt and shows it as soon as it is constructed through the
 * Builder, because the init block ends with show(). Both buttons clear the stored flag that asks
 * for the prompt, log the choice with install age and session number, and close the dialog. OK
 * also opens the store.
 */
package com.t4a.guitartuner.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.t4a.guitartuner.R
import com.t4a.guitartuner.databinding.DialogRateUsBinding
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Preferences
import com.t4a.guitartuner.utils.openPlayStore

class RateDialog private constructor(
        context: Context
) : Dialog(context, R.style.HelpDialogTheme) {

    data class Builder(val context: Context) {
        fun build() = RateDialog(context)
    }

    init {
        val binding = DialogRateUsBinding.inflate(LayoutInflater.from(context))
        val prefs = Preferences.getInstance(context)
        val analytics = AnalyticsManager.getInstance(context)

        // The dismiss button logs 0 as the first value and the OK button logs 1, so that number
        // alone tells the two choices apart.
        binding.buttonDismiss.setOnClickListener{
            prefs.shouldShowRateDialog = false
            analytics.logShowRateDialog(0,
                    prefs.numberOfDaysSinceFirstInstall,
                    prefs.sessionNumber)
            dismiss()
        }
        binding.buttonOk.setOnClickListener{
            prefs.shouldShowRateDialog = false
            analytics.logShowRateDialog(1,
                    prefs.numberOfDaysSinceFirstInstall,
                    prefs.sessionNumber)
            dismiss()
            // This runs after dismiss(), so the dialog is already closing when the store opens.
            context.openPlayStore()
        }

        setContentView(binding.root)
        setCancelable(true)

        // The window can be null, and the safe calls then skip the layout, gravity and animation
        // setup.
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
        show()
    }
}
