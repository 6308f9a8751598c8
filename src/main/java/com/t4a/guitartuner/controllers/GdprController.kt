/*
 * Shows a consent screen with three yes/no choices for analytics, crash reports and personalized
 * ads. It loads their stored values from Preferences when the view attaches, and writes them back
 * only when the confirm button is pressed. Each choice can be flipped by tapping its title text as
 * well as the box. Each choice also has an explanation panel that an image button opens and
 * closes. Until the button is pressed, changes live only in the views, so leaving any other way
 * leaves the stored values unchanged.
 */
package com.t4a.guitartuner.controllers

import android.support.v7.widget.AppCompatCheckBox
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.Preferences

/**The "General Data Protection Regulation" is a EU law which protects the privacy of individuals*/
class GdprController : Controller() {
    /**
     * Resolved on first use, so it must not be read before the controller has an activity; the
     * cast fails if the host is any activity other than MainActivity.
     */
    private val act: MainActivity by lazy { activity as MainActivity }
    /**
     * Also lazy and built from act, so the first read of prefs triggers the activity lookup too.
     */
    private val prefs: Preferences by lazy { Preferences.getInstance(act) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_gdpr, container, false)
    }

    /**
     * Listeners and box states are set here rather than in onCreateView, so each attach re-reads
     * prefs and discards any unsaved box changes.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        //Single checkboxes
        view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox1).isChecked = prefs.isGdprAnalytics
        view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox2).isChecked = prefs.isGdprCrashReports
        view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox3).isChecked = prefs.isGdprPersonalizedAds

        //Allows checkboxes to be checked with a single click
        view.findViewById<TextView>(R.id.gdprTitle1).setOnClickListener {
            // Negates the current state, so tapping a title toggles its box just as tapping the
            // box does.
            view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox1).isChecked = !view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox1).isChecked
        }
        view.findViewById<TextView>(R.id.gdprTitle2).setOnClickListener {
            view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox2).isChecked = !view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox2).isChecked
        }
        view.findViewById<TextView>(R.id.gdprTitle3).setOnClickListener {
            view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox3).isChecked = !view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox3).isChecked
        }

        //More info button for Analytics
        view.findViewById<ImageButton>(R.id.imageButton1).setOnClickListener {
            // Current visibility picks the direction: a visible panel goes to GONE, freeing its
            // space, and the icon returns to the down arrow; otherwise the panel is shown and the
            // icon becomes the close button.
            if (view.findViewById<LinearLayout>(R.id.gdprMoreInfo1).visibility == View.VISIBLE) {
                view.findViewById<ImageButton>(R.id.imageButton1).setImageResource(R.drawable.down_arrow)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo1).visibility = View.GONE
            } else {
                view.findViewById<ImageButton>(R.id.imageButton1).setImageResource(R.drawable.close_button)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo1).visibility = View.VISIBLE
            }
        }

        //More info button for Crash Reports
        view.findViewById<ImageButton>(R.id.imageButton2).setOnClickListener {
            if (view.findViewById<LinearLayout>(R.id.gdprMoreInfo2).visibility == View.VISIBLE) {
                view.findViewById<ImageButton>(R.id.imageButton2).setImageResource(R.drawable.down_arrow)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo2).visibility = View.GONE
            } else {
                view.findViewById<ImageButton>(R.id.imageButton2).setImageResource(R.drawable.close_button)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo2).visibility = View.VISIBLE
            }
        }

        //More info button for Personalized Ads
        view.findViewById<ImageButton>(R.id.imageButton3).setOnClickListener {
            if (view.findViewById<LinearLayout>(R.id.gdprMoreInfo3).visibility == View.VISIBLE) {
                view.findViewById<ImageButton>(R.id.imageButton3).setImageResource(R.drawable.down_arrow)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo3).visibility = View.GONE
            } else {
                view.findViewById<ImageButton>(R.id.imageButton3).setImageResource(R.drawable.close_button)
                view.findViewById<LinearLayout>(R.id.gdprMoreInfo3).visibility = View.VISIBLE
            }
        }

        // Copies all three box states into prefs together before leaving.
        view.findViewById<Button>(R.id.gdprButton).setOnClickListener {
            prefs.isGdprAnalytics = view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox1).isChecked
            prefs.isGdprCrashReports = view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox2).isChecked
            prefs.isGdprPersonalizedAds = view.findViewById<AppCompatCheckBox>(R.id.gdprCheckbox3).isChecked
            // Stores the completion marker as 4; this controller writes it only here.
            prefs.gdprCompleted = 4
            // Leaves through the router's back handling, the same path as a back press.
            router.handleBack()
        }
    }

}
