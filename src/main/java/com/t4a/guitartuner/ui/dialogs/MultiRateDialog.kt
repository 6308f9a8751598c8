/*
 * Shows a rate-us dialog with five star buttons, a feedback area and dismiss and send buttons, all
 * wired up in the init block from an inflated view binding. Tapping a star stores its tag as the
 * rating. A high rating before the feedback area is showing sends the user straight to the store
 * listing. Otherwise the stars are redrawn and the feedback area is revealed. Every way out of the
 * dialog through its buttons clears the prefs flag that asks for it to be shown.
 */
package com.t4a.guitartuner.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.t4a.guitartuner.R
import com.t4a.guitartuner.databinding.MultiDialogRateUsBinding
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.openPlayStore
import es.dmoral.toasty.Toasty

/**
 * The constructor is private, so Builder.build is the only way to create the dialog.
 */
class MultiRateDialog private constructor(context: Context, prefs: Prefs, analytics: AnalyticsManager) :
    Dialog(context, R.style.HelpDialogTheme) {
    /**
     * Stays at -1 until a star is tapped; afterwards it holds that star's tag parsed as an Int.
     */
    private var rating = -1
    data class Builder(
        val context: Context,
        val prefs: Prefs,
        val analytics: AnalyticsManager
    ) {
        fun build(): MultiRateDialog {
            return MultiRateDialog(context, prefs, analytics)
        }
    }

    init {
        val binding = MultiDialogRateUsBinding.inflate(LayoutInflater.from(context))

        binding.buttonSendFeedback.setOnClickListener {
            // The flag is cleared before the optional Firestore write, so the dialog is turned off
            // whether or not feedback is stored.
            prefs.shouldShowRateDialog = false

            // Feedback is stored only when analytics is enabled and the text box is not empty; the
            // rating is stored alongside it as it stands.
            if (prefs.analyticsEnabled && binding.feedbackEditText.text.toString() != "") {
                val firestore = FirebaseFirestore.getInstance()
                val data = hashMapOf(
                    "app" to "tuner_ultimate",
                    "rating" to rating,
                    "feedback" to binding.feedbackEditText.text.toString(),
                    "timestamp" to FieldValue.serverTimestamp()
                )
                // The Task returned by add is not observed, so a failed write goes unnoticed here.
                firestore.collection("feedback").add(data)
            }

            dismiss()
            Toasty.normal(context, context.resources.getString(R.string.rate_dialog_thanks)).show()
            // A rating above 4 picked after the feedback area appeared still leads to the store
            // once the feedback is sent.
            if (rating > 4) {
                openPlayStore(context)
            }
        }

        // All five stars share this listener; each star's tag must be a String holding an integer,
        // or toInt throws.
        val onStarClickListener = View.OnClickListener { view ->
            rating = (view.tag as String).toInt()
            // The visibility check means only a first high rating skips feedback; once the area is
            // visible, a later 5 just redraws the stars.
            if (rating > 4 && binding.feedbackGroup.visibility != View.VISIBLE) {
                prefs.shouldShowRateDialog = false
                dismiss()
                openPlayStore(context)
            } else {
                // Each referenced button except starButtonView is filled when its tag is at most
                // the rating and outlined otherwise, e.g. with tags 1 to 5 a rating of 3 fills 1-3
                // and outlines 4-5.
                binding.starRatingGroup.referencedIds.forEach { id ->
                    if (id != binding.starButtonView.id) {
                        // findViewById searches the dialog's content view, which setContentView
                        // below installs before any click can happen.
                        val button = findViewById<AppCompatImageButton>(id)
                        if ((button.tag as String).toInt() <= rating) {
                            button.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    context.resources,
                                    R.drawable.ic_star_black_24dp,
                                    null
                                )
                            )
                        } else {
                            button.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    context.resources,
                                    R.drawable.ic_star_border_black_24dp,
                                    null
                                )
                            )
                        }

                        // Set inside the loop, so the area appears only if the group references at
                        // least one id other than starButtonView.
                        binding.feedbackGroup.visibility = View.VISIBLE
                    }
                }
            }
        }

        binding.apply {
            starButton1.setOnClickListener(onStarClickListener)
            starButton2.setOnClickListener(onStarClickListener)
            starButton3.setOnClickListener(onStarClickListener)
            starButton4.setOnClickListener(onStarClickListener)
            starButton5.setOnClickListener(onStarClickListener)

            buttonDismiss.setOnClickListener {
                prefs.shouldShowRateDialog = false
                dismiss()
            }
        }

        // The window layout is sized after the content view is set.
        setContentView(binding.root)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.CENTER)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
    }
}
