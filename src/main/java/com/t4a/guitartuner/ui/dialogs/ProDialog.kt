/*
 * Shows the Pro upgrade dialog, whose title, bulleted feature list and purchase button are filled
 * from prefs and prices given by its Builder. The button starts a purchase through
 * BillingRepository, and the product it buys depends on the stored account status. Early-adopter
 * accounts see only the title, since the message and button are hidden.
 */
package com.t4a.guitartuner.ui.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.t4a.guitartuner.R
import com.t4a.guitartuner.billing.BillingRepository
import com.t4a.guitartuner.databinding.ProDialogBinding
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.FLAVOR_WITH_LOCKED_FEATURES
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.getAppName
import com.t4a.guitartuner.utils.toPx

@SuppressLint("SetTextI18n")
class ProDialog private constructor(
    context: Context,
    activity: Activity,
    pricePremium: String? = "N/A",
    priceUpgrade: String? = "N/A",
    prefs: Prefs
) :
    Dialog(context, R.style.HelpDialogTheme) {

    /**
     * Shared billing instance for this activity and prefs; the button listeners below call buySku
     * on it.
     */
    private val billing = BillingRepository.getInstance(activity, prefs)
    private val binding = ProDialogBinding.inflate(LayoutInflater.from(context))

    /**
     * build passes context, activity, both prices and prefs to the private constructor; a price
     * left at its "N/A" default shows up as-is in the button text.
     */
    data class Builder(
        val context: Context,
        val activity: Activity,
        var title: String? = null,
        var message: String? = null,
        var priceNoAds: String? = "N/A",
        var pricePremium: String? = "N/A",
        var priceUpgrade: String? = "N/A",
        val prefs: Prefs
    ) {
        // Resolves the string resource through context before delegating to the private String
        // setter; message does the same.
        fun title(title: Int) = title(context.getString(title))

        private fun title(title: String) = apply { this.title = title }

        fun message(message: Int) = message(context.getString(message))

        private fun message(message: String) = apply { this.message = message }

        fun priceNoAds(price: String) = apply { this.priceNoAds = price }

        fun pricePremium(price: String) = apply { this.pricePremium = price }

        fun priceUpgrade(price: String) = apply { this.priceUpgrade = price }

        fun build() = ProDialog(context, activity, pricePremium, priceUpgrade, prefs)
    }

    init {
        binding.apply {
            title.text = "${context.getAppName()} Pro"

            // Builds the text as one intro line followed by three lines, each starting with a note
            // glyph.
            message.text = SpannableStringBuilder().apply {
                append("Unlock every feature with a one-time payment\n")
                append("♫")
                // The range length - 1 to length covers only the note just appended, so the margin
                // and the 1.3x size both fall on that glyph.
                setSpan(LeadingMarginSpan.Standard(toPx(12)), length - 1, length, 33)
                setSpan(RelativeSizeSpan(1.3f), length - 1, length, 33)
                append(" No more ads\n")
                append("♫")
                setSpan(LeadingMarginSpan.Standard(toPx(12)), length - 1, length, 33)
                setSpan(RelativeSizeSpan(1.3f), length - 1, length, 33)
                append(" Get access to every tuning\n")
                append("♫")
                setSpan(LeadingMarginSpan.Standard(toPx(12)), length - 1, length, 33)
                setSpan(RelativeSizeSpan(1.3f), length - 1, length, 33)
                append(" Unlocks chromatic mode\n")
            }

            // accountType is read once here for the button choice and read again from prefs for
            // the when below.
            val accountType = prefs.accountType
            // Every account starts with the premium product; only NO_ADS accounts get it replaced
            // below.
            buyProButton.text = "Buy Pro Version - $pricePremium"
            buyProButton.setOnClickListener { billing.buySku("tuner_ultimate_premium_1") }
            // For NO_ADS accounts both the label and the listener are replaced, so the upgrade
            // price and product are used instead.
            if (accountType == AccountStatus.NO_ADS) {
                buyProButton.apply {
                    text = "Upgrade to Pro Version - $priceUpgrade"
                    setOnClickListener { billing.buySku("tuner_ultimate_upgrade_1") }
                }
            }

            // Only EARLY_ADOPTER hides anything: the message and button go, leaving only the
            // title; every other status keeps the dialog as built above.
            when (prefs.accountType) {
                AccountStatus.EARLY_ADOPTER -> listOf(
                    message,
                    buyProButton
                ).forEach { it.visibility = View.GONE }
                else -> {}
            }

            // Result is not used
            FLAVOR_WITH_LOCKED_FEATURES.contains("ultimate")
        }

        setContentView(binding.root)
        setCancelable(true)
        // Full width, height fitting the content, centered; unlike the rate dialog, touches
        // outside are left at Dialog's default.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.CENTER)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
    }
}
