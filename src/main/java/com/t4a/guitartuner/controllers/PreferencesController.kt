/*
 * Shows the preferences layout with a close button that removes this screen from the router's
 * stack.
 */
package com.t4a.guitartuner.controllers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.bluelinelabs.conductor.Controller
import com.t4a.guitartuner.R

class PreferencesController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_preferences, container, false)
        // Pops only the current controller, returning to whatever screen lies beneath it.
        view.findViewById<ImageButton>(R.id.settingsMenuCloseButton).setOnClickListener{ router.popCurrentController()
        }
        return view
    }

}
