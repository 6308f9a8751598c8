/*
 * Runs the tuner screen. It inflates the layout and wires the settings drawer, the tuning selector
 * and the key buttons to the shared TunerViewModel, then draws that view model's LiveData back
 * into the instrument image, the frequency views and the ad containers. User actions call view
 * model setters. The observers registered in onCreateView react to them, persist values to Prefs
 * and redraw. setupMic connects a Tuner whose raw frequencies go into the view model and come back
 * as TunerOutput. setInstrument must run before setTuning, because it sets the sample folder and
 * the button coordinates that setTuning and resizeButtons read. Tuning rows carry
 * "family,instrument,tuning" index tags that the click and favorite listeners parse back into
 * model objects.
 */
package com.t4a.guitartuner.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.ump.UserMessagingPlatform
import com.t4a.guitartuner.BuildConfig
import com.t4a.guitartuner.R
import com.t4a.guitartuner.adapter.LanguageSpinnerAdapter
import com.t4a.guitartuner.adapter.LanguageSpinnerItem
import com.t4a.guitartuner.adapter.NoteLanguageSpinnerAdapter
import com.t4a.guitartuner.databinding.FragmentTunerBinding
import com.t4a.guitartuner.databinding.SnackbarGdprBinding
import com.t4a.guitartuner.eventHandlers.TunerViewEventHandler
import com.t4a.guitartuner.models.Note
import com.t4a.guitartuner.models.TuningProvider
import com.t4a.guitartuner.models.tunings.Family
import com.t4a.guitartuner.models.tunings.Instrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.tunerengine.FrequencyFilter
import com.t4a.guitartuner.tunerengine.MicConfiguration
import com.t4a.guitartuner.tunerengine.Tuner
import com.t4a.guitartuner.tunerengine.TunerOutput
import com.t4a.guitartuner.ui.TunerKeyButton
import com.t4a.guitartuner.ui.compose.T4AApp
import com.t4a.guitartuner.ui.dialogs.MultiRateDialog
import com.t4a.guitartuner.utils.AD_ID_ADAPTIVE_BANNER
import com.t4a.guitartuner.utils.AD_ID_INTERSTITIAL
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Constants
import com.t4a.guitartuner.utils.CustomTypefaceSpan
import com.t4a.guitartuner.utils.EARLY_ADOPTER_DATE
import com.t4a.guitartuner.utils.FLAVOR_WITH_LOCKED_FEATURES
import com.t4a.guitartuner.utils.LanguageUtils
import com.t4a.guitartuner.utils.NoteLanguages
import com.t4a.guitartuner.utils.NoteTranslator
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.WarningManager
import com.t4a.guitartuner.utils.WarningManagerConfiguration
import com.t4a.guitartuner.utils.calculateInSampleSize
import com.t4a.guitartuner.utils.changeLocale
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.font
import com.t4a.guitartuner.utils.getInstrumentName
import com.t4a.guitartuner.utils.getScreenHeight
import com.t4a.guitartuner.utils.getScreenWidth
import com.t4a.guitartuner.utils.hide
import com.t4a.guitartuner.utils.keepScreenOn
import com.t4a.guitartuner.utils.show
import com.t4a.guitartuner.utils.showHelpDialog
import com.t4a.guitartuner.utils.toPx
import com.t4a.guitartuner.viewmodel.SplashViewModel
import com.t4a.guitartuner.viewmodel.TunerViewModel
import com.xw.repo.BubbleSeekBar

import es.dmoral.toasty.Toasty

import java.io.FileNotFoundException

import kotlin.math.roundToInt

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel

import timber.log.Timber

import unnamed.AccountViewModel

class TunerFragment : Fragment(), TunerViewEventHandler {
    private var _binding: FragmentTunerBinding? = null
    /**
     * Non-null view of _binding, which onCreateView assigns first; reading it before then throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val prefs: Prefs by inject()
    private val analytics: AnalyticsManager by inject()

    // Use an activity-level ViewModel to get updates from the splash screen.
    private val splashViewModel: SplashViewModel by activityViewModel()
    private val tunerViewModel: TunerViewModel by activityViewModel()
    private val accountViewModel: AccountViewModel by activityViewModel()

    /**
     * Built on first access, which needs an attached context. onCreateView sets the GDPR bottom
     * sheet binding as its content.
     */
    private val bottomSheetDialog by lazy { BottomSheetDialog(requireContext()) }
    private var _bottomSheetBinding: SnackbarGdprBinding? = null
    private val bottomSheetBinding get() = _bottomSheetBinding!!
    /**
     * Created lazily because getInstance needs requireContext, which is not available while the
     * fragment is being constructed.
     */
    private val tuningProvider by lazy { TuningProvider.getInstance(requireContext()) }
    private val warningManager by lazy { WarningManager() }

    // The tuner itself
    private var tuner: Tuner? = null
    /**
     * Stays at -1 until setupMic receives a non-null MicConfiguration; the next field follows the
     * same rule.
     */
    private var sampleRate = -1
    private var audioBufferSizeInBytes = -1
    /**
     * True while the chromatic view replaces the instrument. setChromaticMode sets it and
     * setInstrument clears it, and updateTuningSelectorButtonName reads it to choose its label.
     */
    private var chromaticMode = false

    // Samples
    private val soundPool = SoundPool(256, AudioManager.STREAM_MUSIC, 0)
    /**
     * Unchecks the play button after a delay. playString clears its pending callbacks before
     * posting a new one, so only the latest press schedules the reset.
     */
    private var playButtonHandler = Handler()
    /**
     * SoundPool ids for the current tuning, one per entry of notesArray and in the same order,
     * with -1 where the sample asset was not found. playString indexes this list by string number.
     */
    private var stringSamples = ArrayList<Int>()
    /**
     * Stream id returned by soundPool.play for the sample now sounding, or -1 once the delayed
     * reset has run.
     */
    private var stringSamplePlaying = -1
    /**
     * Pitch factor for sample playback, set by setReferenceFrequency as reference/440; for example
     * 432 Hz gives about 0.982.
     */
    private var stringPlaybackRate = 1.0f
    /**
     * Sub-folder under "samples/" in the assets. setInstrument sets it, and setTuning reads it
     * when loading each string's sample.
     */
    private var instrumentFolderName = ""

    // GUI layout
    private var selectedString = 0
    /**
     * Warning keys already shown as a snackbar. It lives only in memory, so each key appears once
     * per fragment instance and is not persisted.
     */
    private var warningShowed = HashMap<String, Boolean>()
    /**
     * Key buttons in string order, rebuilt by setTuning. In compose builds the list stays empty,
     * so the loops over it and the size checks in the selected-string observer do nothing.
     */
    private val tunerKeyButtons = ArrayList<TunerKeyButton>()
    // The helper views resizeButtons adds, removed again on its next call
    private val rotationViews = ArrayList<View>()
    /**
     * Rows per key button read by resizeButtons: index 0 picks the horizontal placement, index 1
     * is the vertical bias and index 2 scales the button width. setInstrument fills it from
     * Constants.BUTTON_COORDINATES.
     */
    private var buttonsCoordinates = arrayOf<FloatArray>()
    private val fontTypefaceSans by lazy { font(requireContext(), "DejaVuSans.ttf") }

    // Bitmap options
    private val bitmapOptions = BitmapFactory.Options()

    // Ads-related things
    private var interstitialAd: InterstitialAd? = null
    /**
     * Replaced by a new AdView on every true showBannerAds emission; isInitialized tells whether
     * an older one has to be removed and destroyed first.
     */
    private lateinit var adView: AdView

    // Tuning selector
    private var displayedFamilyIndex = 1

    /**
     * An interstitial can be shown only once, so as soon as one appears the reference is dropped
     * and a replacement starts loading for the next counter trigger.
     */
    private val fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            interstitialAd = null
            loadInterstitialAd()
        }

        override fun onAdDismissedFullScreenContent() {

        }
    }

    /**
     * Computed on each read. It uses the container's width in pixels and falls back to the screen
     * width when the container has not been laid out yet.
     */
    private val adSize: AdSize
        get() {
            val display = requireActivity().windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = binding.main.adViewContainer.width.toFloat()
            if (adWidthPixels == 0f) { // Falls back to the screen width when the container has no width yet
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            // Converts pixels to dp, because the adaptive banner API takes dp; for example 1080 px
            // at density 2.75 gives 392.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth)
        }

    private val tuningProOnClickListener = View.OnClickListener {
        buyAdFreeVersion()
    }

    /**
     * Handles a click on a selectable tuning row. The row's tag holds family, instrument and
     * tuning indexes, which are resolved back to model objects, pushed to the view model,
     * persisted to Prefs and then drawn with setInstrument followed by setTuning.
     */
    private val tuningOnClickListener = View.OnClickListener { v ->
        val tuningSelector = binding.main.tuningSelector.tuningSelector

        hide(tuningSelector)

        Timber.d("DebugTuningClick : Clicked on a tuning")
        // dropLastWhile removes trailing empty pieces, so a tag like "0,1,2," still yields three
        // parts.
        val coords = (v.tag as String).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Timber.d("DebugTuningClick : " + coords.joinToString(","))

        val family = tuningProvider.tuningCollection.tuningCollection[coords[0].toInt()]
        val instrument = family.instruments[coords[1].toInt()]
        val tuning = instrument.tunings[coords[2].toInt()]
        tunerViewModel.oldsetSelectedFamily(family)
        tunerViewModel.oldsetSelectedInstrument(instrument)
        tunerViewModel.oldsetSelectedTuning(tuning)
        // Stores indexes rather than objects. indexOf gives -1 when the object is not in its
        // parent list, and the ?: -1 covers a null LiveData value the same way.
        prefs.setLastFamilySelected(tuningProvider.getSelectedFamilyIndex(family))
        prefs.setLastInstrumentSelected(tunerViewModel.oldselectedFamily.value?.instruments?.indexOf(instrument) ?: -1)
        prefs.setLastTuningSelected(tunerViewModel.oldselectedInstrument.value?.tunings?.indexOf(tuning) ?: -1)
        // Picking a concrete tuning leaves chromatic mode, so the next onViewCreated restores the
        // instrument instead of the chromatic view.
        prefs.setChromaticMode(false)
        setInstrument(tunerViewModel.oldselectedInstrument.value!!)
        setTuning(tunerViewModel.oldselectedTuning.value!!)

        // An empty warning string means no warning. Otherwise the string resource
        // "snackbar_warning_<warning>" is looked up by name and shown through WarningManager, once
        // per key as tracked by warningShowed.
        if (tunerViewModel.oldselectedTuning.value?.warning != "") {
            tunerViewModel.oldselectedTuning.value?.let { selectedTuning ->
                if (!warningShowed.containsKey(selectedTuning.warning)) {
                    val message = requireContext().resources.getString(
                        requireContext().resources.getIdentifier(
                            "snackbar_warning_" + selectedTuning.warning,
                            "string",
                            requireContext().packageName
                        )
                    )
                    warningManager.showWarning(
                        WarningManagerConfiguration(
                            requireActivity() as Activity,
                            message,
                            color(this, R.color.tuner_corner_color),
                            color(this, R.color.tuner_btn_text_selected),
                            color(this, R.color.tuner_active_color)
                        )
                    )
                    warningShowed[selectedTuning.warning] = true
                }
            }
        }
        // Refreshes the selector button label last, after the view model already holds the new
        // tuning that the label reads.
        updateTuningSelectorButtonName()
        analytics.logTuning()
    }

    /**
     * Serves both the family tabs and the chromatic row added by addChromaticList, since both
     * carry R.id.tag_family_name. It highlights the tab at the clicked view's position and then
     * fills tuningSelectorList for that family.
     */
    private val familyTabOnClickListener = View.OnClickListener { v ->
        val parent = v.parent as ViewGroup
        // The index is the view's position inside its own parent. For family tabs this matches the
        // tuningCollection order, because onViewCreated adds the tabs in that order.
        val index = parent.indexOfChild(v)
        val tuningSelectorFamilyButtons = binding.main.tuningSelector.tuningSelectorFamilyButtons
        val count = tuningSelectorFamilyButtons.childCount
        for (i in 0 until count) {
            val button = tuningSelectorFamilyButtons.getChildAt(i) as LinearLayout
            if (i == index) {
                button.setBackgroundColor(color(this, R.color.tuner_active_color))
                ImageViewCompat.setImageTintList(
                    button.getChildAt(0) as ImageView,
                    ColorStateList.valueOf(color(this, R.color.tuner_dark_blue))
                )
            } else {
                button.setBackground(null)
                ImageViewCompat.setImageTintList(
                    button.getChildAt(0) as ImageView,
                    ColorStateList.valueOf(color(this, R.color.tuner_light_blue_grey))
                )
            }
        }

        val buttonFamily = v.getTag(R.id.tag_family_name) as String
        displayedFamilyIndex = index
        binding.main.tuningSelector.tuningSelectorList.removeAllViews()
        // Chromatic mode is gated on unlocked features. Without them the click opens the pro
        // dialog and the list stays empty, because it was cleared just above.
        if (buttonFamily == "chromatic") {
            if (tunerViewModel.oldunlockFeatures.value != true) {
                buyAdFreeVersion()
            } else {
                // This is a pro version
                setChromaticMode()
                prefs.setChromaticMode(true)
                updateTuningSelectorButtonName()
                val tuningSelector = binding.main.tuningSelector.tuningSelector
                hide(tuningSelector)
                analytics.logTuning(true)
            }
        } else if (buttonFamily == "favorites") {
            // Each favorite is a "family,instrument,tuning" index string, the same format
            // getCurrentTuningTag builds. Only consecutive entries with the same family and
            // instrument share a header, so the grouping follows the stored order.
            if (prefs.favorites.isNotEmpty()) {
                var lastFamilyIndex = -1
                var lastInstrumentIndex = -1

                // Adds all favorites
                for (favorite in prefs.favorites) {

                    // Splits all 3 parts of the favorite
                    val indexes = favorite!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Resetting lastInstrumentIndex when the family changes makes sure a new
                    // header is added even if the instrument index repeats. For example, "0,1,2"
                    // followed by "1,1,0" gives two headers.
                    if (indexes[0].toInt() != lastFamilyIndex) {
                        lastFamilyIndex = indexes[0].toInt()
                        lastInstrumentIndex = -1
                    }
                    if (indexes[1].toInt() != lastInstrumentIndex) {
                        lastInstrumentIndex = indexes[1].toInt()

                        // Adds a header for this instrument
                        val instrumentTitle =
                            LayoutInflater.from(requireContext()).inflate(R.layout.tuning_selector_list_header, binding.main.tuningSelector.tuningSelectorList, false) as TextView
                        val instrument = tuningProvider.tuningCollection.tuningCollection[lastFamilyIndex].instruments[lastInstrumentIndex]
                        instrumentTitle.text = getInstrumentName(requireContext(), instrument.name, prefs.language)
                        binding.main.tuningSelector.tuningSelectorList.addView(instrumentTitle)
                    }
                    val tuningIndex = indexes[2].toInt()
                    val tag = "$lastFamilyIndex,$lastInstrumentIndex,$tuningIndex"
                    val tuning = tuningProvider.tuningCollection.tuningCollection[lastFamilyIndex].instruments[lastInstrumentIndex].tunings[tuningIndex]
                    // The rebuilt tag equals the stored favorite string, so createTuningListView
                    // finds it in prefs.favorites and draws a filled star.
                    binding.main.tuningSelector.tuningSelectorList.addView(createTuningListView(tuning, tag))
                }
            } else {
                // Empty fav list message
                val emptyFavTextView = LayoutInflater.from(activity).inflate(R.layout.tuning_selector_empty_favorites, binding.main.tuningSelector.tuningSelectorList, false) as TextView
                binding.main.tuningSelector.tuningSelectorList.addView(emptyFavTextView)
            }
        } else {
            // Ordinary families are matched by name. Each of the family's instruments gets a
            // header followed by one row per tuning.
            for (family in tuningProvider.tuningCollection.tuningCollection) {
                if (family.name == buttonFamily) {
                    for (instrument in family.instruments) {
                        val instrumentTitle =
                            LayoutInflater.from(activity).inflate(R.layout.tuning_selector_list_header, binding.main.tuningSelector.tuningSelectorList, false) as TextView
                        instrumentTitle.text = getInstrumentName(requireContext(), instrument.name, prefs.language)

                        binding.main.tuningSelector.tuningSelectorList.addView(instrumentTitle)
                        for (tuning in instrument.tunings) {
                            val currentTuningTag = getCurrentTuningTag(family, instrument, tuning)
                            Timber.d("DebugTuningClick : created a new tag $currentTuningTag")
                            binding.main.tuningSelector.tuningSelectorList.addView(createTuningListView(tuning, currentTuningTag))
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles a favorite from a row's star icon. The icon's tag is the same index string as the
     * row's, and it is parsed to name the instrument and tuning in the toast.
     */
    private val favoriteOnClickListener = View.OnClickListener { v ->
        val data = (v.tag as String).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val instrument = tuningProvider.tuningCollection.tuningCollection[data[0].toInt()].instruments[data[1].toInt()]
        val tuning = instrument.tunings[data[2].toInt()]
        // A true result means the tag was newly stored. A false result is treated as a removal:
        // the icon reverts to an outline and a warning toast is shown. Instrument names in both
        // toasts use "en" rather than prefs.language.
        val isNewlyAddedFavorite = prefs.addFavorite(v.tag as String)
        if (isNewlyAddedFavorite) {
            (v as ImageView).setImageResource(R.drawable.ic_star_black_24dp)
            analytics.logFavorite(instrument.name, tuning.name)
            Toasty.success(requireContext(), requireContext().getString(R.string.favorites_added, getInstrumentName(requireContext(), instrument.name, "en"), tuning.name), Toast.LENGTH_SHORT, false).show()
        } else {
            (v as ImageView).setImageResource(R.drawable.ic_star_border_black_24dp)
            Toasty.warning(requireContext(), requireContext().getString(R.string.favorites_removed, getInstrumentName(requireContext(), instrument.name, "en"), tuning.name), Toast.LENGTH_SHORT, false).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("DebugMic : onRequestPermissionsResult")
        // 714 is the request code passed by requestMicPermission. Only the first permission in the
        // result is checked, and the outcome is written to oldmicPermissionGranted, whose observer
        // starts the mic.
        if (requestCode == 714) {
            if (permissions.isNotEmpty() && permissions[0] == Manifest.permission.RECORD_AUDIO) {
                tunerViewModel.oldmicPermissionGranted.value =
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The observers below use viewLifecycleOwner, so each one is removed when this view is
        // destroyed and none can touch a stale binding.
        _binding = FragmentTunerBinding.inflate(inflater, container, false)
        // COMPOSE
        val rootView = binding.main.composeView
        rootView.apply {
            // Disposes the composition together with the view tree lifecycle. The composable is
            // emitted only when the version name contains "compose", so other builds get an empty
            // ComposeView.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                if (BuildConfig.VERSION_NAME.contains("compose")) {
                    T4AApp(
                        viewModel = tunerViewModel
                    )
                }
            }
        }

        // Every true emission replaces the AdView in the container with a new one. The unit id and
        // size are set only while unset, because an AdView accepts them once and both are needed
        // before loadAd.
        accountViewModel.showBannerAds.observe(viewLifecycleOwner) { enabled ->
            Timber.v("DebugAccountViewModel : showBannerAds observed to be $enabled")
            val gdprAdConsentGiven = accountViewModel.gdprAdConsentGiven.value
            val accountStatus = accountViewModel.accountStatus.value
            Timber.v("DebugAccountViewModel : gdprAdConsentGiven is $gdprAdConsentGiven, accountStatus is $accountStatus")

            if (enabled) {
                if (::adView.isInitialized) {
                    binding.main.adViewContainer.removeView(adView)
                    adView.destroy()
                }
                adView = AdView(requireContext())
                binding.main.adViewContainer.addView(adView)

                if (FLAVOR_WITH_LOCKED_FEATURES.contains(BuildConfig.FLAVOR)) {
                    // Show remove ads button for flavors with locked features
                    binding.main.removeAdsButtonTop.visibility = View.VISIBLE
                }

                binding.main.adViewContainer.visibility = View.VISIBLE
                adView.adListener = object : AdListener() {}

                Timber.d("TestingAds - Before: ${adView.adUnitId}, ${adView.adSize}")
                if (adView.adUnitId == null) {
                    adView.adUnitId = AD_ID_ADAPTIVE_BANNER
                    adView.adSize = adSize
                }
                Timber.d("TestingAds - After: ${adView.adUnitId}, ${adView.adSize}")
                val extras = Bundle()
                // When personalized ads are off, "npa"="1" is passed as an AdMob network extra,
                // which requests non-personalized ads. loadInterstitialAd builds its request the
                // same way.
                if (!prefs.showPersonalizedAds) extras.putString("npa", "1")
                val adRequest: AdRequest = AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    extras
                ).build()
                adView.loadAd(adRequest)
            } else {
                // Hide ads
                binding.main.removeAdsButtonTop.visibility = View.GONE
                binding.main.adViewContainer.visibility = View.GONE
            }
        }

        // Loads an interstitial ahead of time on every true emission. It is shown later, from the
        // interstitial counter observer.
        accountViewModel.showInterstitialAds.observe(viewLifecycleOwner) { enabled ->
            Timber.v("DebugAccountViewModel : showInterstitialAds observed to be $enabled")
            if (enabled) loadInterstitialAd()
        }

        // Work that depends on the splash screen runs only after it is gone. If the stored GDPR
        // version differs from the expected one, the code only logs. Otherwise it requests the
        // microphone and may offer the rate dialog.
        splashViewModel.showSplashScreen.observe(viewLifecycleOwner) { isShowing ->
            Timber.v("Startup : showSplashScreen observed in TunerFragment: $isShowing")
            if (!isShowing) {
                if (prefs.gdprCompletedVersion != 5) {
                    Timber.v("Startup : Need to show GDPR bottom sheet dialog")
                } else {
                    Timber.v("Startup : Need to check for mic permission")
                    requestMicPermission()

                    // Only show dialog once the splash screen is gone
                    if (prefs.shouldShowRateDialog
                        && !prefs.gracePeriod
                        && prefs.sessionNumber >= 5
                    ) {
                        // Shown only when the dialog is still wanted, there is no grace period and
                        // at least 5 sessions have been recorded.
                        showRateUsDialog()
                    }
                }
            }
        }

        // Every emission updates the frequency view's microphone state. A true value also rebuilds
        // the tuner through setupMic, which stops any earlier tuner first.
        tunerViewModel.oldmicPermissionGranted.observe(viewLifecycleOwner) { permissionGranted ->
            Timber.v("Startup : mic permission granted")
            binding.main.masterFrequencyView.setMicEnabled(permissionGranted)
            if (permissionGranted) {
                setupMic()
            }
        }

        tunerViewModel.gdprCanShowAds.observe(viewLifecycleOwner) { }

        // Hides only. When the value turns true again, the button comes back through the
        // canPurchase or showBannerAds observers.
        tunerViewModel.oldshowAds.observe(viewLifecycleOwner) { showAds ->
            Timber.d("Ads : oldshowAds value is $showAds")
            if (!showAds) binding.main.removeAdsButtonTop.visibility = View.GONE
        }

        tunerViewModel.oldunlockFeatures.observe(viewLifecycleOwner) { }

        // Compose builds always hide the top button. Otherwise the drawer's remove-ads button
        // shows only when a purchase is possible and the flavor is in FLAVOR_WITH_LOCKED_FEATURES.
        tunerViewModel.oldcanPurchase.observe(viewLifecycleOwner) { canPurchase ->
            if (BuildConfig.VERSION_NAME.contains("compose")) {
                binding.main.removeAdsButtonTop.visibility = View.GONE
            } else {
                if (canPurchase) {
                    if (FLAVOR_WITH_LOCKED_FEATURES.contains(BuildConfig.FLAVOR)) {
                        // Show remove ads button for flavors with locked features
                        showRemoveAdsButton()
                    } else {
                        hideRemoveAdsButton()
                    }
                } else {
                    hideRemoveAdsButton()
                }
            }
        }

        tunerViewModel.oldadsShown.observe(viewLifecycleOwner) { }

        // Past 8 the counter is reset first, then an interstitial is shown if they are enabled and
        // one has loaded. With no loaded ad the reset still happens and nothing is shown.
        tunerViewModel.oldinterstitialCounter.observe(viewLifecycleOwner) { counter: Int ->
            if (counter > 8) {
                // An interstitial ad needs to be shown
                tunerViewModel.oldresetInterstitialCounter()
                if (accountViewModel.showInterstitialAds.value == true) interstitialAd?.show(
                    requireActivity()
                )
            }
        }

        // Moves the highlight from the previous string to the new one. Both indexes are checked
        // against the button count because setTuning may have rebuilt fewer buttons; for example,
        // after changing from six strings to four, a stale selectedString of 5 is skipped.
        tunerViewModel.oldselectedString.observe(viewLifecycleOwner) { string: Int ->
            if (string < tunerKeyButtons.size) {
                if (selectedString < tunerKeyButtons.size) {
                    tunerKeyButtons[selectedString].isChecked = false
                    tunerKeyButtons[selectedString].stopAnimation()
                    tunerKeyButtons[selectedString].setTextColor(
                        color(
                            this,
                            R.color.tuner_btn_text
                        )
                    )
                }
                selectedString = string
                tunerKeyButtons[selectedString].isChecked = true
                tunerKeyButtons[selectedString].setTextColor(
                    color(
                        this,
                        R.color.tuner_dark_blue
                    )
                )
                // Positions the play button using the instrument's per-string x coordinate.
                // Left-handed mode mirrors it, so 0.2 becomes 0.8.
                if (tunerViewModel.oldleftHandedModeEnabled.value!!) {
                    setPlayButtonBias(1 - Constants.STRING_COORDINATES[(tunerViewModel.oldselectedInstrument.value!!).name]!![string])
                } else {
                    setPlayButtonBias(Constants.STRING_COORDINATES[(tunerViewModel.oldselectedInstrument.value!!).name]!![string])
                }
            }
        }

        // Silence and non-positive frequencies are ignored, so the views keep the last reading
        // instead of falling back to zero.
        tunerViewModel.oldtunerOutput.observe(viewLifecycleOwner) { output: TunerOutput ->
            if (output.status != FrequencyFilter.Status.SILENCE && output.frequency > 0.0) {
                binding.main.masterFrequencyView.setFrequency(output.frequency)
                binding.main.masterFrequencyView.contentDescription =
                    resources.getString(R.string.cd_master_frequency_view) + " : " + output.frequency

                binding.main.modernForegroundView.setCents(output.cents)
                binding.main.chromaticView.setCents(output.cents)

                // Change colour of the master view
                if (output.cents > -10.0 && output.cents < 10.0) {
                    // Green only strictly inside ±10 cents: 9.9 is green, 10.0 is not.
                    binding.main.masterFrequencyView.setGreenRange(true)
                } else {
                    binding.main.masterFrequencyView.setGreenRange(false)
                }

                // A fresh Note built from the detected name, which the modern and chromatic views
                // use as their target.
                val detectedNote = Note(output.note.name)

                binding.main.modernForegroundView.updateTargets(
                    detectedNote,
                    prefs.referenceTuning
                )

                binding.main.chromaticView.setNote(detectedNote)

                // Highlights every key button whose base note matches the detected note and clears
                // the rest, then moves the play button to that string. With repeated notes, the
                // last match decides the play button position.
                tunerKeyButtons.forEachIndexed { i, keyButton ->
                    if (keyButton.note.baseName == output.note.name) {
                        keyButton.isChecked = true
                        keyButton.setTextColor(
                            color(
                                this,
                                R.color.tuner_dark_blue
                            )
                        )
                        if (tunerViewModel.oldleftHandedModeEnabled.value!!) {
                            setPlayButtonBias(
                                1 - Constants.STRING_COORDINATES[(tunerViewModel.oldselectedInstrument.value!!).name]!![i]
                            )
                        } else {
                            setPlayButtonBias(
                                Constants.STRING_COORDINATES[(tunerViewModel.oldselectedInstrument.value!!).name]!![i]
                            )
                        }
                    } else {
                        keyButton.isChecked = false
                        keyButton.stopAnimation()
                        keyButton.setTextColor(
                            color(
                                this,
                                R.color.tuner_btn_text
                            )
                        )
                    }
                }
            }
        }

        // Persists every emission, including the one caused by
        // oldSetSensitivity(prefs.sensitivity) in onViewCreated. tuner is null until setupMic
        // succeeds, and setupMic hands the current value to each new tuner.
        tunerViewModel.oldsensitivity.observe(viewLifecycleOwner) { sensitivity: Int ->
            Timber.d("DebugSensitivity: New Sensitivity : $sensitivity")
            prefs.setSensitivity(sensitivity)
            tuner?.setSensitivity(sensitivity)
        }

        tunerViewModel.oldprobabilityThreshold.observe(viewLifecycleOwner) { }

        // Rebuilds the instrument and its buttons so the bitmaps are mirrored and the buttons
        // re-placed. In chromatic mode those views are hidden, so the rebuild is skipped and only
        // the preference is saved.
        tunerViewModel.oldleftHandedModeEnabled.observe(viewLifecycleOwner) { isLeftHanded ->
            prefs.setLeftHandedDisplay(isLeftHanded)
            if (tunerViewModel.oldchromaticModeEnabled.value != true) {
                setInstrument(tunerViewModel.oldselectedInstrument.value!!)
                setTuning(tunerViewModel.oldselectedTuning.value!!)
            }
        }

        tunerViewModel.oldshowAdditionalInfo.observe(viewLifecycleOwner) { showAdditionalInfo ->
            prefs.setShowAdditionalInfo(showAdditionalInfo)
            binding.main.modernBackgroundView.setAdditionalInfo(showAdditionalInfo)
            binding.main.modernForegroundView.setAdditionalInfo(showAdditionalInfo)
        }

        // A null value shows nothing. True and false each show their own success toast.
        tunerViewModel.oldshowStringDetectionPopup.observe(viewLifecycleOwner) { enabled ->
            enabled?.let {
                if (it) {
                    Toasty.success(requireContext(), requireContext().getString(R.string.toast_enable_string_detection), Toast.LENGTH_SHORT, false).show()
                } else {
                    Toasty.success(requireContext(), requireContext().getString(R.string.toast_disable_string_detection), Toast.LENGTH_SHORT, false).show()
                }
            }
        }

        tunerViewModel.oldstringDetectionEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.main.stringDetectionButton.isSelected = enabled
        }

        // Hide the tutorial button for flavors without a tutorial
        if (!Constants.FLAVOR_WITH_TUTORIAL.contains(BuildConfig.FLAVOR)) {
            binding.prefs.openTutorialButton.visibility = View.GONE
        }

        // Sets up the bottom sheet dialog
        _bottomSheetBinding = SnackbarGdprBinding.inflate(inflater, binding.drawerLayout, false)
        // The dialog is created here through the lazy property, with the GDPR snackbar layout as
        // its content.
        bottomSheetDialog.setContentView(bottomSheetBinding.root)
        return binding.root
    }

    /**
     * Runs after onCreateView has registered the observers. It attaches the click and change
     * listeners, restores the saved settings into the controls and view model, builds the family
     * tabs and draws either the chromatic view or the saved instrument and tuning.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Show and hide preferences
        binding.main.settingsBtn.setOnClickListener { openDrawer() }
        binding.main.removeAdsButtonTop.setOnClickListener(tuningProOnClickListener)

        binding.prefs.settingsMenuCloseButton.setOnClickListener {
            closeDrawer()
        }

        binding.main.stringDetectionButton.setOnClickListener {
            tunerViewModel.oldtoggleStringDetection()
        }

        binding.prefs.removeAdsButton.setOnClickListener {
            buyAdFreeVersion()
        }

        binding.main.removeAdsBannerView.setOnClickListener {
            buyAdFreeVersion()
        }

        binding.main.tuningSelectorButton.setOnClickListener { toggleTuningSelector() }

        binding.prefs.settingsPrivacyButton.setOnClickListener {
            UserMessagingPlatform.showPrivacyOptionsForm(requireActivity()) {}
        }

        // Tutorial
        binding.prefs.openTutorialButton.setOnClickListener {
            openTutorial()
        }

        // When master frequency view is clicked, it will ask for mic permission if it hasn't been granted yet
        binding.main.masterFrequencyView.setOnClickListener { requestMicPermission() }
        binding.main.playStringButton.setOnClickListener { playString() }

        binding.prefs.settingsAdditionalInfoLabel.setOnClickListener {
            binding.prefs.settingsAdditionalInfoCheckbox.toggle()
        }

        binding.prefs.settingsAdditionalInfoCheckbox.setOnCheckedChangeListener { _, isChecked ->
            tunerViewModel.oldsetAdditionalInfo(isChecked)
        }
        binding.prefs.stringDetectionLabel.setOnClickListener {
            binding.prefs.stringDetectionCheckbox.toggle()
        }
        binding.prefs.stringDetectionCheckbox.setOnCheckedChangeListener { _, isChecked ->
            prefs.setStringDetection(isChecked)
            tunerViewModel.oldsetStringDetection(isChecked)
        }
        binding.prefs.settingsLeftHandedLabel.setOnClickListener { binding.prefs.settingsLeftHandedCheckbox.toggle() }
        binding.prefs.settingsLeftHandedCheckbox.setOnCheckedChangeListener { _, isChecked ->
            tunerViewModel.oldsetLeftHandedMode(isChecked)
        }
        binding.prefs.settingsPitchStandardSeekbar.onProgressChangedListener = object :
            BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                // Reacts only to user drags. The stored value is applied explicitly further down,
                // so the programmatic setProgress calls do not write it back a second time.
                if (fromUser) setReferenceFrequency(progress)
            }

            override fun getProgressOnActionUp(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
            }

            override fun getProgressOnFinally(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }
        }
        binding.prefs.settingsSensitivitySeekbar.onProgressChangedListener = object :
            BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
                if (fromUser) tunerViewModel.oldSetSensitivity(progress)
            }

            override fun getProgressOnActionUp(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float
            ) {
            }

            override fun getProgressOnFinally(
                bubbleSeekBar: BubbleSeekBar?,
                progress: Int,
                progressFloat: Float,
                fromUser: Boolean
            ) {
            }
        }
        binding.prefs.settingsReferenceFrequencyHelpButton.setOnClickListener { showHelpDialog(requireActivity(), "reference_frequency") }
        binding.prefs.settingsSensitivityHelpButton.setOnClickListener { showHelpDialog(requireActivity(), "sensitivity") }
        // The listeners are already attached here, but the fromUser checks keep these calls from
        // reaching Prefs or the view model.
        binding.prefs.settingsPitchStandardSeekbar.setProgress(prefs.referenceTuning.toFloat())
        binding.prefs.settingsSensitivitySeekbar.setProgress(prefs.sensitivity.toFloat())
        // Applies the stored reference and resets fine tuning to 0, because setReferenceFrequency
        // defaults it. oldSetSensitivity then makes the sensitivity observer persist the value and
        // pass it to any running tuner.
        setReferenceFrequency(prefs.referenceTuning)
        tunerViewModel.oldSetSensitivity(prefs.sensitivity)
        binding.prefs.versionNumberTextView.text = BuildConfig.VERSION_NAME

        // Clears the tabs first, so a view created again does not stack a second set.
        binding.main.tuningSelector.tuningSelectorFamilyButtons.removeAllViews()

        for (family in tuningProvider.tuningCollection.tuningCollection) {
            // The current family gets the selected tab layout. The indexes of these tabs match
            // tuningCollection, which familyTabOnClickListener and buildUltimateTuningSelector
            // rely on.
            val layout = if (family == tunerViewModel.oldselectedFamily.value!!) {
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.tuning_selector_tab_selected,
                    binding.main.tuningSelector.tuningSelectorFamilyButtons,
                    false
                ) as LinearLayout
            } else {
                LayoutInflater.from(requireContext()).inflate(
                    R.layout.tuning_selector_tab,
                    binding.main.tuningSelector.tuningSelectorFamilyButtons,
                    false
                ) as LinearLayout
            }
            layout.setTag(R.id.tag_family_name, family.name)
            val icon = layout.findViewById<ImageView>(R.id.icon)
            // Icon chosen by family name; unknown names and "asian" get the empty drawable.
            val iconId = when (family.name) {
                "guitars" -> R.drawable.ic_guitar_family
                "bass" -> R.drawable.ic_bass_family
                "asian" -> R.drawable.ic_empty
                "hawaiian" -> R.drawable.ic_hawaiian_family
                "others" -> R.drawable.ic_other_family
                "chromatic" -> R.drawable.ic_chromatic
                "favorites" -> R.drawable.ic_favorite
                else -> R.drawable.ic_empty
            }
            icon.setImageResource(iconId)

            val familyName = layout.findViewById<TextView>(R.id.name)
            // The label comes from the string resource "family_<name>", looked up by name at
            // runtime.
            familyName.setText(layout.resources.getIdentifier("family_" + family.name, "string", requireActivity().packageName))

            layout.setOnClickListener(familyTabOnClickListener)
            binding.main.tuningSelector.tuningSelectorFamilyButtons.addView(layout)
        }
        // Restores both the toolbar button and the drawer checkbox. Setting the checkbox fires its
        // listener, which writes the same value to Prefs and the view model.
        if (prefs.stringDetection) {
            binding.main.stringDetectionButton.isSelected = true
            binding.prefs.stringDetectionCheckbox.isChecked = true
        } else {
            binding.main.stringDetectionButton.isSelected = false
            binding.prefs.stringDetectionCheckbox.isChecked = false
        }
        binding.prefs.settingsAdditionalInfoCheckbox.isChecked = prefs.showAdditionalInfo
        tunerViewModel.oldsetAdditionalInfo(prefs.showAdditionalInfo)
        binding.prefs.settingsLeftHandedCheckbox.isChecked = prefs.leftHandedDisplay

        // Language preferences
        val languageSpinnerData = LanguageUtils.getLanguageDataSource()
        val languageAdapter = LanguageSpinnerAdapter(requireContext(), R.layout.language_spinner_item_layout, languageSpinnerData)
        binding.prefs.settingsLanguageSpinner.adapter = languageAdapter
        // Selects the spinner entry whose code equals the saved language. Spinners also report
        // their initial selection to the listener, which is attached afterwards.
        languageSpinnerData.forEachIndexed { i, language ->
            if (prefs.language == language.code) binding.prefs.settingsLanguageSpinner.setSelection(i)
        }
        binding.prefs.settingsLanguageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                setLanguage(languageSpinnerData[i])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        // Note language preferences
        binding.prefs.settingsNoteLanguageSpinner.adapter = NoteLanguageSpinnerAdapter(
            requireContext(),
            R.layout.spinner_note_language_item_layout,
            NoteLanguages.entries.toTypedArray()
        )

        // prefs.noteLanguage must be the name of a NoteLanguages entry, or valueOf throws
        // IllegalArgumentException.
        binding.prefs.settingsNoteLanguageSpinner.setSelection(NoteLanguages.entries.toTypedArray().indexOf(NoteLanguages.valueOf(prefs.noteLanguage)))
        binding.prefs.settingsNoteLanguageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                setNoteLanguage(NoteLanguages.entries.toTypedArray()[i])
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // Key buttons are placed relative to the instrument's measured height, so they are
        // re-placed whenever the instrument view's bounds change.
        binding.main.instrumentView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                resizeButtons()
            }
        }

        val drawableDown = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.ic_arrow_drop_down_black_24dp, requireContext().theme)
        val drawableEmpty = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.ic_empty, requireContext().theme)
        drawableDown?.colorFilter = PorterDuffColorFilter(
            color(this, R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        // Puts an empty drawable on the left and a white drop-down arrow on the right of the
        // two-line selector label.
        binding.main.tuningSelectorButton.setCompoundDrawablesWithIntrinsicBounds(drawableEmpty, null, drawableDown, null)

        // The inSampleSize computed in the else branch is kept in bitmapOptions and reused by
        // every later setInstrument call.
        if (prefs.chromaticMode) {
            setChromaticMode()
        } else {
            // Gets the current instrument's image size for the buttons
            bitmapOptions.inJustDecodeBounds = true

            val resources: Resources = resources
            // With inJustDecodeBounds set, this reads only the image's dimensions into
            // bitmapOptions; no bitmap memory is allocated.
            BitmapFactory.decodeResource(
                resources,
                resources.getIdentifier(
                    (tunerViewModel.oldselectedInstrument.value!!).name,
                    "drawable",
                    requireContext().packageName
                ),
                bitmapOptions
            )

            // Integer arithmetic: screenWidth/18 is truncated before being multiplied by 10. For
            // example, a height of 2000, toPx(50) of 150 and a width of 1080 give 2000 - 150 - 600
            // = 1250.
            val maxButtonWidth: Int = getScreenHeight(view.context) - toPx(50) - (getScreenWidth(view.context) / 18) * 10
            // Continuing the example, 1250 / 12.7 * 10 ≈ 984.25, which rounds to 984.
            val maxButtonHeight: Int = (maxButtonWidth / 12.7 * 10).roundToInt()
            bitmapOptions.inSampleSize = calculateInSampleSize(
                bitmapOptions, maxButtonHeight, maxButtonWidth
            )
            // Switched back so later decodes produce real bitmaps at the computed sample size.
            bitmapOptions.inJustDecodeBounds = false

            setInstrument(tunerViewModel.oldselectedInstrument.value!!)
            setTuning(tunerViewModel.oldselectedTuning.value!!)
        }
        updateTuningSelectorButtonName()
    }

    /**
     * Restarts capture every time the screen resumes, balancing the stopAnalysing calls in onStop
     * and onDetach.
     */
    override fun onResume() {
        Timber.v("TunerFragment.onResume()")
        Timber.v("SplashScreen.onResume()")
        super.onResume()
        setupMic()
    }

    override fun onAttach(context: Context) {
        Timber.v("TunerFragment.onAttach()")
        super.onAttach(context)
    }

    /**
     * Stops the tuner and clears the keep-screen-on flag. onStop does the same, so the second call
     * only stops the tuner again.
     */
    override fun onDetach() {
        super.onDetach()
        stopAnalysing()
    }

    override fun onStop() {
        super.onStop()
        stopAnalysing()
    }

    /**
     * Frees the loaded samples once the fragment itself is destroyed rather than its view;
     * soundPool is created with the fragment and must not be used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    /**
     * Loads an interstitial asynchronously. The result lands in interstitialAd only on success,
     * and a failure clears it, so the counter observer shows nothing until the next load succeeds.
     */
    private fun loadInterstitialAd() {
        val extras = Bundle()
        if (!prefs.showPersonalizedAds) extras.putString("npa", "1")
        val adRequest: AdRequest = AdRequest.Builder().addNetworkExtrasBundle(
            AdMobAdapter::class.java,
            extras
        ).build()
        InterstitialAd.load(
            requireContext(),
            AD_ID_INTERSTITIAL,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }

                // Attaches the shared callback, which clears the reference and starts the next
                // load once this ad is shown.
                override fun onAdLoaded(newinterstitialAd: InterstitialAd) {
                    interstitialAd = newinterstitialAd
                    interstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                }
            })
    }

    /**
     * Places each key button on the instrument using buttonsCoordinates[i]. This assumes
     * buttonsCoordinates has at least as many rows as tunerKeyButtons, which setInstrument and
     * setTuning provide by using the same instrument.
     */
    private fun resizeButtons() {
        // Resize buttons
        val switchScale = 0.16f
        // The width unit is 16% of the instrument view's height; for example, 1000 px gives 160,
        // and a width factor of 0.5 gives an 80 px button.
        val instrumentHeight = binding.main.instrumentView.height * switchScale

        // Removes the helper views from the previous call, so repeated layout changes do not pile
        // them up in mainContainer.
        rotationViews.forEach { binding.main.mainContainer.removeView(it) }
        rotationViews.clear()
        val cs = ConstraintSet()
        cs.clone(binding.main.mainContainer)

        tunerKeyButtons.forEachIndexed { i, keyButton ->
            val rotationView = View(requireContext())
            rotationView.id = ViewCompat.generateViewId()
            // A one-pixel-tall helper stretched across the instrument. With its vertical bias it
            // marks a horizontal line, and the button's top and bottom constraints center the
            // button on it.
            rotationView.layoutParams = ConstraintLayout.LayoutParams(15000, 1)
            binding.main.mainContainer.addView(rotationView)
            rotationViews.add(rotationView)
            // Cloned again after addView, because a ConstraintSet knows only the children present
            // when it was cloned; without this the new helper's constraints would be missing.
            cs.clone(binding.main.mainContainer)
            cs.connect(rotationView.id, ConstraintSet.TOP, binding.main.instrumentView.id, ConstraintSet.TOP)
            cs.connect(rotationView.id, ConstraintSet.BOTTOM, binding.main.instrumentView.id, ConstraintSet.BOTTOM)
            cs.connect(rotationView.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.START)
            cs.connect(rotationView.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.END)
            cs.setVerticalBias(rotationView.id, buttonsCoordinates[i][1])
            cs.constrainWidth(keyButton.id, (buttonsCoordinates[i][2] * instrumentHeight).toInt())
            cs.connect(keyButton.id, ConstraintSet.TOP, rotationView.id, ConstraintSet.TOP)
            cs.connect(keyButton.id, ConstraintSet.BOTTOM, rotationView.id, ConstraintSet.BOTTOM)
            // An x of 0 or 1 centers the button on the instrument's left or right edge. Other
            // values bias it within the matching half, split at instrumentGuidelineV50.
            // Left-handed mode mirrors this: 0.3, which right-handed is bias 0.3 in the left half,
            // becomes bias 0.7 in the right half.
            if (tunerViewModel.oldleftHandedModeEnabled.value!!) {
                when {
                    buttonsCoordinates[i][0] == 0f -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.END)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.END)
                    }
                    buttonsCoordinates[i][0] == 1f -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.START)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.START)
                    }
                    0f <= buttonsCoordinates[i][0] && buttonsCoordinates[i][0] <= 0.5f -> {
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentGuidelineV50.id, ConstraintSet.END)
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.END)
                        cs.setHorizontalBias(keyButton.id, 1 - buttonsCoordinates[i][0])
                    }
                    else -> {
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.START)
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentGuidelineV50.id, ConstraintSet.START)
                        cs.setHorizontalBias(keyButton.id, 1 - buttonsCoordinates[i][0])
                    }
                }
            } else {
                when {
                    buttonsCoordinates[i][0] == 0f -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.START)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.START)
                    }
                    buttonsCoordinates[i][0] == 1f -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.END)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.END)
                    }
                    0f <= buttonsCoordinates[i][0] && buttonsCoordinates[i][0] <= 0.5f -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentGuidelineV50.id, ConstraintSet.START)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentView.id, ConstraintSet.START)
                        cs.setHorizontalBias(keyButton.id, buttonsCoordinates[i][0])
                    }
                    else -> {
                        cs.connect(keyButton.id, ConstraintSet.END, binding.main.instrumentView.id, ConstraintSet.END)
                        cs.connect(keyButton.id, ConstraintSet.START, binding.main.instrumentGuidelineV50.id, ConstraintSet.END)
                        cs.setHorizontalBias(keyButton.id, buttonsCoordinates[i][0])
                    }
                }
            }
            // Applied inside the loop, so the next iteration's clone already contains this
            // button's constraints and its new helper view.
            cs.applyTo(binding.main.mainContainer)
            binding.main.mainContainer.invalidate()
        }
    }

    /**
     * Switches to the chromatic display. It hides the instrument images, play button and key
     * buttons, and tells both the view model and the frequency view. setInstrument reverses each
     * of these.
     */
    private fun setChromaticMode() {
        tunerViewModel.oldsetChromaticModeEnabled(true)
        chromaticMode = true
        binding.main.chromaticView.visibility = View.VISIBLE
        binding.main.playStringButton.visibility = View.GONE
        binding.main.instrumentView.visibility = View.GONE
        binding.main.instrumentNeckView.visibility = View.GONE
        binding.main.masterFrequencyView.setChromaticMode(true)
        for (button in tunerKeyButtons) {
            button.visibility = View.GONE
        }
    }

    /**
     * Already granted writes true straight to the view model, and the observer then starts the
     * mic. Otherwise the system dialog is shown and onRequestPermissionsResult handles the answer.
     */
    private fun requestMicPermission() {
        // First ask for the permission to record audio
        val permission = (ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.RECORD_AUDIO
        )
                == PackageManager.PERMISSION_GRANTED)
        Timber.d("DebugMic : permission is $permission")
        if (!permission) {
            Timber.d("DebugMic : we're requesting the record_audio permission")
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 714)
        } else {
            tunerViewModel.oldmicPermissionGranted.value = true
        }
    }

    /**
     * A null configuration starts nothing and leaves tuner as it was. Otherwise the old tuner is
     * stopped, a new Tuner with the current sensitivity replaces the field and raw frequencies go
     * to the view model.
     */
    @SuppressLint("MissingPermission")
    private fun setupMic() {
        val micConfig = MicConfiguration.detectMicConfiguration(analytics)
        if (micConfig != null) {
            // start listening
            sampleRate = micConfig.sampleRate
            audioBufferSizeInBytes = micConfig.minAudioBufferSize
            // setupMic runs on every onResume and on every granted emission, so the previous tuner
            // is stopped before the field is replaced.
            tuner?.stop()
            tuner = Tuner(sampleRate, audioBufferSizeInBytes, analytics).apply {
                setOnNewRawFrequencyListener {
                    tunerViewModel.oldupdateTunerRawData(it)
                }
                tunerViewModel.oldsensitivity.value?.let { setSensitivity(it) }
            }
            startAnalysing()
        }
    }

    /**
     * Keeps the screen on while analysing. stopAnalysing clears the flag, and both calls do
     * nothing to the tuner when it is null.
     */
    private fun startAnalysing() {
        requireActivity().keepScreenOn()
        tuner?.start()
    }

    private fun stopAnalysing() {
        Timber.v("TunerDebug : stopAnalysing()")
        requireActivity().keepScreenOn(false)
        tuner?.stop()
    }

    /**
     * Passing null asks the view model to recompute its targets without a specific note, which
     * setReferenceFrequency does after a reference change.
     */
    private fun updateTargets(note: Note? = null) {
        tunerViewModel.oldupdateTargets(note)
    }

    /**
     * Moves R.id.dummyView horizontally within mainContainer through a cloned ConstraintSet.
     * Compose builds hide the play button again after each move.
     */
    private fun setPlayButtonBias(bias: Float) {
        val cs = ConstraintSet()
        cs.clone(binding.main.mainContainer)
        cs.setHorizontalBias(R.id.dummyView, bias)
        cs.applyTo(binding.main.mainContainer)

        // The play button is hidden in the compose version
        if (BuildConfig.VERSION_NAME.contains("compose")) {
            binding.main.playStringButton.visibility = View.GONE
        }
    }

    /**
     * Shows "chromatic mode" or a two-line label made of the selected tuning's name over its
     * notes, written in the saved note language.
     */
    private fun updateTuningSelectorButtonName() {
        // The tuning selector button is hidden in the compose version
        if (BuildConfig.VERSION_NAME.contains("compose")) {
            binding.main.tuningSelectorButton.visibility = View.GONE
        }

        if (chromaticMode) {
            binding.main.tuningSelectorButton.setText(R.string.misc_chromatic_mode)
        } else {
            val instrument = tunerViewModel.oldselectedTuning.value!!.name
            val tuning = tunerViewModel.oldselectedTuning.value!!.getNotesFormatted(NoteLanguages.valueOf(prefs.noteLanguage))
            val spText = instrument + " \n" + tuning
            val sp: Spannable = SpannableString(spText)
            sp.setSpan(CustomTypefaceSpan("", fontTypefaceSans), 0, sp.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // Ranges are split at the name's length. With the name "Standard", characters 0 to 8
            // get 16 dp text, and the rest, from the " \n" on, is drawn at 0.8 size in the button
            // text color.
            sp.setSpan(AbsoluteSizeSpan(16, true), 0, instrument.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            sp.setSpan(RelativeSizeSpan(0.8f), instrument.length, sp.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            sp.setSpan(ForegroundColorSpan(color(this, R.color.tuner_btn_text)), instrument.length, sp.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            binding.main.tuningSelectorButton.setText(sp)
        }
    }

    /**
     * Leaves chromatic mode and draws the instrument. It must run before setTuning, which reads
     * instrumentFolderName for samples and buttonsCoordinates for placement.
     */
    private fun setInstrument(selectedInstrument: Instrument) {
        instrumentFolderName = selectedInstrument.instrumentFolderName

        chromaticMode = false
        tunerViewModel.oldsetChromaticModeEnabled(false)

        binding.main.chromaticView.visibility = View.GONE
        binding.main.playStringButton.visibility = View.VISIBLE
        if (BuildConfig.VERSION_NAME.contains("compose")) {
            binding.main.playStringButton.visibility = View.GONE
        } else {
            binding.main.playStringButton.visibility = View.VISIBLE
        }
        binding.main.instrumentView.visibility = View.VISIBLE
        binding.main.instrumentNeckView.visibility = View.VISIBLE

        // A horizontal scale of -1 mirrors the bitmaps for left-handed mode; 1 leaves them
        // unchanged.
        val matrix = Matrix()
        if (tunerViewModel.oldleftHandedModeEnabled.value!!) {
            matrix.preScale(-1f, 1f)
        } else {
            matrix.preScale(1f, 1f)
        }

        // The drawable is found by the instrument's name, and the neck below by that name plus
        // "_neck". Both are decoded with the sample size set in onViewCreated.
        val instrumentBmp = BitmapFactory.decodeResource(
            resources,
            resources.getIdentifier(
                selectedInstrument.name,
                "drawable",
                requireContext().packageName
            ),
            bitmapOptions
        )

        val flippedInstrumentBmp = Bitmap.createBitmap(
            instrumentBmp,
            0,
            0,
            instrumentBmp.width,
            instrumentBmp.height,
            matrix,
            true
        )
        binding.main.instrumentView.setImageBitmap(flippedInstrumentBmp)

        val instrumentNeckBmp = BitmapFactory.decodeResource(
            resources,
            resources.getIdentifier(
                selectedInstrument.name + "_neck",
                "drawable",
                requireContext().packageName
            ),
            bitmapOptions
        )

        val flippedInstrumentNeckBmp = Bitmap.createBitmap(
            instrumentNeckBmp,
            0,
            0,
            instrumentNeckBmp.width,
            instrumentNeckBmp.height,
            matrix,
            true
        )

        binding.main.instrumentNeckView.setImageBitmap(flippedInstrumentNeckBmp)
        for (button in tunerKeyButtons) {
            // Makes the ImageViews for the keys visible again
            button.visibility = View.VISIBLE
        }
        // The !! requires an entry for every instrument name that can be selected.
        buttonsCoordinates = Constants.BUTTON_COORDINATES[selectedInstrument.name]!!

        binding.main.masterFrequencyView.setChromaticMode(false)
    }

    /**
     * Rebuilds the samples and key buttons for a tuning. The old SoundPool ids are unloaded,
     * skipping the -1 markers, and the old buttons are removed from the container before new ones
     * are added in notesArray order.
     */
    private fun setTuning(selectedTuning: Tuning) {
        stringSamples.filter { it != -1 }.forEach { soundPool.unload(it) }
        stringSamples.clear()
        for (button in tunerKeyButtons) {
            binding.main.mainContainer.removeView(button)
        }
        tunerKeyButtons.clear()
        selectedTuning.notesArray.forEachIndexed { i, note ->
            // Samples
            try {
                // Loads "samples/<folder>/<sampleName>" from the assets. use closes the file
                // descriptor once SoundPool has taken it, and a missing file is recorded as -1 so
                // indexes stay aligned with the strings.
                val descriptor = requireActivity().assets.openFd(
                    "samples/" +
                            instrumentFolderName + "/" + note.sampleName
                )
                stringSamples.add(
                    descriptor.use { soundPool.load(
                        it,
                        0
                    ) }
                )
            } catch (e: FileNotFoundException) {
                stringSamples.add(-1)
            }
            // Key buttons
            val keyButton = TunerKeyButton(requireContext()).apply {
                id = ViewCompat.generateViewId()
                stringNumber = i
                this.note = note
                setOnClickListener { v: View ->
                    onTuningHeadClicked(v as TunerKeyButton) // Should always be a TunerKeyButton
                }
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // Set the elevation
                    elevation = 6.0f
                }
            }
            // Key buttons are only tracked outside the compose version
            if (!BuildConfig.VERSION_NAME.contains("compose")) {
                tunerKeyButtons.add(keyButton)
            }
            binding.main.mainContainer.addView(keyButton)
        }
        // Places the new buttons right away instead of waiting for a layout change on the
        // instrument view.
        resizeButtons()

        // We need to show tuning_selector_buttons otherwise it may be hidden behind instrument_view
        binding.main.tuningSelector.tuningSelector.bringToFront()

        // Select the first one
        tunerViewModel.oldsetSelectedString(0)
        // Makes the first string the selected one, which also sends its note to the view model as
        // the target.
        tunerViewModel.setTargetNote(selectedTuning.getNote(0))
    }

    /**
     * Implements TunerViewEventHandler, called from each key button's click listener; the view
     * model decides what a press on a tuning head does.
     */
    override fun onTuningHeadClicked(button: TunerKeyButton) {
        Timber.d("KeyButtonDebug : clicked on button ${button.stringNumber}")
        tunerViewModel.oldonTuningHeadClicked(button)
    }

    /**
     * changeLocale applies the locale and returns the code that is then stored in Prefs.
     */
    private fun setLanguage(l: LanguageSpinnerItem) { prefs.setLanguage(changeLocale(l.code, requireContext())) }

    /**
     * Saves the note language, switches the shared NoteTranslator and redraws the label and
     * chromatic view. Then it reassigns each key button's note by index from the selected tuning,
     * relying on setTuning having added the buttons in notesArray order.
     */
    private fun setNoteLanguage(n: NoteLanguages) {
        prefs.setNoteLanguage(n.name)
        NoteTranslator.getInstance().setLanguage(n)
        updateTuningSelectorButtonName()
        binding.main.chromaticView.updateLanguage()
        tunerKeyButtons.forEachIndexed { i, keyButton ->
            keyButton.note = tunerViewModel.oldselectedTuning.value!!.notesArray[i]
        }
    }

    /**
     * Shows the selector for the selected family. The tab at the family's index is highlighted,
     * and the list is filled with every instrument of that family through addTuningList.
     */
    private fun buildUltimateTuningSelector() {
        displayedFamilyIndex = tuningProvider.getSelectedFamilyIndex(tunerViewModel.oldselectedFamily.value!!)

        // The view may already be gone. Then binding must not be read, so nothing is built.
        if (view != null) {
            val count = binding.main.tuningSelector.tuningSelectorFamilyButtons.childCount
            for (i in 0 until count) {
                val button =
                    binding.main.tuningSelector.tuningSelectorFamilyButtons.getChildAt(i) as LinearLayout
                if (i == displayedFamilyIndex) {
                    button.setBackgroundColor(color(this, R.color.tuner_active_color))
                    ImageViewCompat.setImageTintList(
                        button.getChildAt(0) as ImageView,
                        ColorStateList.valueOf(color(this, R.color.tuner_dark_blue))
                    )
                } else {
                    button.setBackground(null)
                    ImageViewCompat.setImageTintList(
                        button.getChildAt(0) as ImageView,
                        ColorStateList.valueOf(color(this, R.color.tuner_light_blue_grey))
                    )
                }
            }
            val tuningSelector = binding.main.tuningSelector.tuningSelector
            show(tuningSelector)
            binding.main.tuningSelector.tuningSelectorList.removeAllViews()
            tunerViewModel.oldselectedFamily.value!!.instruments.forEach { instrument ->
                addTuningList(binding.main.tuningSelector.tuningSelectorList, instrument)
            }
        }
    }

    /**
     * Lists only instruments named after the flavor with at most one trailing digit: for "banjo",
     * "banjo" and "banjo2" match, "banjo10" does not. Headers appear only when more than one
     * matches.
     */
    private fun buildBasicTuningSelector() {
        if (view != null) {
            val tuningSelector = binding.main.tuningSelector.tuningSelector
            show(tuningSelector)

            // Close the tuner menu if a click outside the list has been done
            binding.main.tuningSelector.tuningSelector.setOnClickListener { v -> hide(v) }
            binding.main.tuningSelector.tuningSelectorList.removeAllViews()
            addChromaticList(binding.main.tuningSelector.tuningSelectorList)
            // The flavor name is used as a regex with an optional single digit, so the same
            // pattern both counts and filters the instruments.
            val countFreeInstruments = (tunerViewModel.oldselectedFamily.value!!).instruments
                .filter { i -> i.name.matches("${BuildConfig.FLAVOR}\\d?".toRegex()) }.size
            val showInstrumentsNames = countFreeInstruments > 1
            tunerViewModel.oldselectedFamily.value!!.instruments.forEach { instrument ->
                if (instrument.name.matches("${BuildConfig.FLAVOR}\\d?".toRegex())) {
                    if (showInstrumentsNames) {
                        val instrumentTitle =
                            LayoutInflater.from(activity).inflate(R.layout.tuning_selector_list_header, binding.main.tuningSelector.tuningSelectorList, false) as TextView
                        instrumentTitle.text = getInstrumentName(requireContext(), instrument.name, prefs.language)
                        binding.main.tuningSelector.tuningSelectorList.addView(instrumentTitle)
                    }
                    instrument.tunings.forEach { tuning ->
                        Timber.d("DebugTuningClick : about to create tag with family being " + tunerViewModel.oldselectedFamily.value!!.name)
                        val currentTuningTag = getCurrentTuningTag(tunerViewModel.oldselectedFamily.value!!, instrument, tuning)
                        Timber.d("DebugTuningClick : created a new tag $currentTuningTag")
                        binding.main.tuningSelector.tuningSelectorList.addView(createTuningListView(tuning, currentTuningTag))
                    }
                }
            }
        }
    }

    /**
     * Adds the chromatic entry. With unlocked features it reuses familyTabOnClickListener under
     * the "chromatic" tag, and without them it is shown locked and struck through and opens the
     * pro dialog.
     */
    private fun addChromaticList(tuningSelectorList: LinearLayout) {
        val chromaticItem =
            if (prefs.chromaticMode) {
                LayoutInflater.from(activity)
                    .inflate(R.layout.tuning_selector_list_item_selected, tuningSelectorList, false) as ConstraintLayout
            } else {
                LayoutInflater.from(activity)
                    .inflate(R.layout.tuning_selector_list_item, tuningSelectorList, false) as ConstraintLayout
            }
        val icon = chromaticItem.getChildAt(0) as ImageView
        val layoutTitle = chromaticItem.getChildAt(1) as TextView
        val layoutDescription = chromaticItem.getChildAt(2) as TextView
        layoutTitle.text = getString(R.string.family_chromatic)
        chromaticItem.setTag(R.id.tag_family_name, "chromatic")
        // Children are read by position, so the list item layouts must keep icon, title and
        // description as their first three children.
        if (tunerViewModel.oldunlockFeatures.value == true) {

            // This is a pro version
            icon.visibility = View.GONE
            layoutDescription.visibility = View.GONE
            chromaticItem.setOnClickListener(familyTabOnClickListener)
        } else {

            // This is a free version
            icon.setImageResource(R.drawable.ic_baseline_lock_24)
            icon.setColorFilter(color(chromaticItem, R.color.tuner_medium_grey))
            layoutTitle.setPaintFlags(layoutTitle.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            layoutDescription.text = getString(R.string.pro_version_only)
            chromaticItem.setOnClickListener(tuningProOnClickListener)
        }
        tuningSelectorList.addView(chromaticItem)
    }

    /**
     * One header plus one row per tuning, with tags built against the selected family, so this
     * must only be called for instruments of that family.
     */
    private fun addTuningList(tuningSelectorList: LinearLayout, instrument: Instrument) {
        val instrumentTitle = LayoutInflater.from(activity).inflate(R.layout.tuning_selector_list_header, null) as TextView
        instrumentTitle.text = getInstrumentName(requireContext(), instrument.name, prefs.language)
        tuningSelectorList.addView(instrumentTitle)
        instrument.tunings.forEach { tuning ->
            tuningSelectorList.addView(
                createTuningListView(
                    tuning,
                    getCurrentTuningTag(tunerViewModel.oldselectedFamily.value!!, instrument, tuning)
                )
            )
        }
    }

    /**
     * Builds one selector row tagged with its index string. The selected tuning, found by
     * reference identity, gets the highlighted layout. Locked pro tunings open the pro dialog, and
     * all others select the tuning on click and toggle a favorite from the star.
     */
    private fun createTuningListView(tuning: Tuning, tag: String): ConstraintLayout {
        val tuningItem = if (tuning === tunerViewModel.oldselectedTuning.value!!) LayoutInflater.from(activity)
                .inflate(R.layout.tuning_selector_list_item_selected, binding.main.tuningSelector.tuningSelectorList, false) as ConstraintLayout else LayoutInflater.from(activity)
                .inflate(R.layout.tuning_selector_list_item, binding.main.tuningSelector.tuningSelectorList, false) as ConstraintLayout
        val icon = tuningItem.findViewById<ImageView>(R.id.icon)
        val name = tuningItem.findViewById<TextView>(R.id.tuningName)
        val notes = tuningItem.findViewById<TextView>(R.id.tuningDescription)
        tuningItem.tag = tag
        icon.tag = tag
        icon.contentDescription = "Add to favorite"
        notes.setTypeface(fontTypefaceSans, Typeface.ITALIC)
        name.text = tuning.name
        // Locked rows get no click listener on the icon, so their lock cannot toggle a favorite.
        if (tuning.pro && tunerViewModel.oldunlockFeatures.value != true) {
            icon.setImageResource(R.drawable.ic_baseline_lock_24)
            icon.setColorFilter(color(tuningItem, R.color.tuner_medium_grey))
            name.setPaintFlags(name.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            name.setTextColor(color(this, R.color.tuner_medium_grey))
            notes.text = getString(R.string.pro_version_only)
            tuningItem.setOnClickListener(tuningProOnClickListener)
        } else {
            icon.setOnClickListener(favoriteOnClickListener)
            // Favorites are compared as plain strings, so they must use the exact
            // "family,instrument,tuning" format returned by getCurrentTuningTag.
            if (prefs.favorites.contains(tag)) {
                icon.setImageResource(R.drawable.ic_star_black_24dp)
            } else {
                icon.setImageResource(R.drawable.ic_star_border_black_24dp)
            }
            notes.text = tuning.getNotesFormatted(NoteLanguages.valueOf(prefs.noteLanguage))
            tuningItem.setOnClickListener(tuningOnClickListener)
        }
        return tuningItem
    }

    /**
     * Builds "familyIndex,instrumentIndex,tuningIndex", for example "0,2,1". indexOf gives -1 for
     * an object not found in its list, and that -1 ends up in the tag.
     */
    private fun getCurrentTuningTag(family: Family, instrument: Instrument, tuning: Tuning): String {
        val familyIndex = tuningProvider.getSelectedFamilyIndex(family)
        Timber.d("DebugTuningClick : family index is $familyIndex")
        return tuningProvider.getSelectedFamilyIndex(family)
            .toString() + "," + family.instruments.indexOf(instrument) + "," + instrument.tunings.indexOf(tuning)
    }

    private fun showTuningSelector() {
        buildUltimateTuningSelector()
    }

    /**
     * Every call stores fineTuning, so a caller that omits it resets fine tuning to 0. The view
     * model targets are then recomputed.
     */
    private fun setReferenceFrequency(referenceFrequency: Int, fineTuning: Int = 0) {
        stringPlaybackRate = referenceFrequency / 440f
        prefs.setReferenceTuning(referenceFrequency)
        prefs.setFineTuning(fineTuning)
        updateTargets()
    }

    /**
     * Does nothing for a string whose sample was not found. Otherwise any sample still sounding is
     * stopped, the new one plays once at the reference-adjusted rate, and the button is unchecked
     * 2823 ms later.
     */
    private fun playString(string: Int = selectedString) {
        // Don't do anything if the sample could not be found
        if (stringSamples[string] != -1) {
            binding.main.playStringButton.isChecked = true
            soundPool.stop(stringSamplePlaying)
            stringSamplePlaying = soundPool.play(stringSamples[string], 1f, 1f, 1, 0, stringPlaybackRate)
            // Drops the reset posted by an earlier press, so a quick second press is not unchecked
            // early.
            playButtonHandler.removeCallbacksAndMessages(null)
            playButtonHandler.postDelayed({
                binding.main.playStringButton.isChecked = false
                stringSamplePlaying = -1
            }, 2823)
        }
    }

    private fun openTutorial() {
        closeDrawer()
        findNavController().navigate(R.id.tutorialFragment)
    }

    private fun openPrivacySettings() {
        closeDrawer()
        findNavController().navigate(R.id.gdprFragment)
    }

    /**
     * Opens the selector when it is hidden, first clearing any warning snackbars. When it is
     * visible, the selector is closed and the label refreshed.
     */
    private fun toggleTuningSelector() {
        if (binding.main.tuningSelector.tuningSelector.visibility != View.VISIBLE) {
            warningManager.hideWarnings()
            showTuningSelector()
        } else {
            updateTuningSelectorButtonName()
            val tuningSelector = binding.main.tuningSelector.tuningSelector
            hide(tuningSelector)
        }
    }

    /**
     * Opens the pro dialog, then closes the drawer and the tuning selector behind it.
     */
    private fun buyAdFreeVersion() {
        findNavController().navigate(R.id.proDialogFragment)
        closeDrawer()
        val tuningSelector = binding.main.tuningSelector.tuningSelector
        hide(tuningSelector)
    }

    private fun openDrawer() { binding.drawerLayout.openDrawer(binding.prefs.leftDrawer) }

    private fun closeDrawer() { binding.drawerLayout.closeDrawers() }

    private fun hideRemoveAdsButton() { hide(binding.prefs.removeAdsButton) }

    private fun showRemoveAdsButton() {
        // Returns early when the fragment is not attached, because the resources and getString
        // used below need a host.
        if (!isAdded) return
        binding.prefs.removeAdsButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(resources, R.drawable.ic_shopping_cart_black_24dp, null), null, null, null)
        binding.prefs.removeAdsButton.visibility = View.VISIBLE
        // Both !! operators require values: the view model must have a value for
        // oldunlockFeatures, and EARLY_ADOPTER_DATE must have an entry for the current flavor. The
        // label changes to "buy pro" only after that flavor's time has passed.
        if (!tunerViewModel.oldunlockFeatures.value!! && System.currentTimeMillis() > EARLY_ADOPTER_DATE[BuildConfig.FLAVOR]!!) {
            binding.prefs.removeAdsButton.text = getString(R.string.buy_pro)
        }
    }

    /**
     * Built from Prefs and analytics and shown at once. The splash observer calls it only when its
     * session conditions are met.
     */
    private fun showRateUsDialog() {
        MultiRateDialog.Builder(requireContext(), prefs, analytics).build().show()
    }
}
