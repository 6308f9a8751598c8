/*
 * Conductor screen that shows the tutorial as swipeable pages. It inflates the tutorial layout,
 * fills the ViewPager from TutorialPagerAdapter and binds the spring dots indicator to that pager.
 * The close button hands the back action to the router.
 */
package com.t4a.guitartuner.controllers

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.bluelinelabs.conductor.Controller
import com.t4a.guitartuner.R
import com.t4a.guitartuner.adapter.TutorialPagerAdapter
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator

class TutorialController : Controller() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_tutorial, container, false)

        val viewPager = view.findViewById<View>(R.id.tutorialViewPager) as ViewPager
        val dotsIndicator = view.findViewById<SpringDotsIndicator>(R.id.dots_indicator)
        viewPager.adapter = TutorialPagerAdapter(activity as Context)
        // The adapter is attached first, so the indicator is bound to a pager that already has its
        // pages.
        dotsIndicator.setViewPager(viewPager)

        view.findViewById<ImageButton>(R.id.settingsMenuCloseButton).setOnClickListener {
            // The router pops this controller as a back press would.
            router.handleBack()
        }

        return view
    }
}
