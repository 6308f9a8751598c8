package com.t4a.guitartuner.controllers

import android.view.View

/**
 * Hides the clicked view if it is visible
 */
internal object VisibilityToggleListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Only ever hides; GONE also frees the view's layout space.
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.GONE
        }
    }
}
