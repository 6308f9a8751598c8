/*
 * Runs the tuner screen as a Conductor controller: it binds the layout, ties the settings controls
 * to Preferences, records from the microphone while attached and shows the detected pitch. A
 * chosen Tuning from TuningProvider goes through setInstrument (bitmaps and button coordinates),
 * then setTuning (string samples and one TunerKeyButton per note), then resizeButtons (constraint
 * placement), then setSelectedString, which hands the target note to the meter views through
 * updateTargets. Analysis runs on a TarsosDSP dispatcher thread that is started in onAttach and
 * stopped in onDetach. Pitch results are shown by update, which posts them to the UI thread.
 * setInstrument must run before setTuning and resizeButtons, because they read
 * instrumentFolderName and buttonsCoordinates, which it sets.
 */
package com.t4a.guitartuner.controllers

import android.Manifest
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatSpinner
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.pitch.PitchDetectionHandler
import be.tarsos.dsp.pitch.PitchProcessor

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.appodeal.ads.Appodeal
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.google.android.flexbox.FlexboxLayout
import com.t4a.guitartuner.BuildConfig
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.R
import com.t4a.guitartuner.adapter.LanguageSpinnerAdapter
import com.t4a.guitartuner.eventHandlers.TunerViewEventHandler
import com.t4a.guitartuner.models.TuningProvider
import com.t4a.guitartuner.models.tunings.Instrument
import com.t4a.guitartuner.models.tunings.Tuning
import com.t4a.guitartuner.utils.AnalyticsManager
import com.t4a.guitartuner.utils.Constants
import com.t4a.guitartuner.utils.CustomTypefaceSpan
import com.t4a.guitartuner.utils.LanguageUtils
import com.t4a.guitartuner.utils.Preferences
import com.t4a.guitartuner.utils.WarningManager
import com.t4a.guitartuner.utils.calculateInSampleSize
import com.t4a.guitartuner.utils.changeLocale
import com.t4a.guitartuner.utils.color
import com.t4a.guitartuner.utils.font
import com.t4a.guitartuner.utils.getInstrumentName
import com.t4a.guitartuner.utils.getScreenHeight
import com.t4a.guitartuner.utils.getScreenWidth
import com.t4a.guitartuner.utils.setKeepScreenOn
import com.t4a.guitartuner.utils.toPx
import com.t4a.guitartuner.views.TunerKeyButton
import com.t4a.guitartuner.views.tuner.ChromaticView
import com.t4a.guitartuner.views.tuner.FrequencyView
import com.t4a.guitartuner.views.tuner.ModernBackgroundView
import com.t4a.guitartuner.views.tuner.ModernForegroundView
import com.xw.repo.BubbleSeekBar

import es.dmoral.toasty.Toasty

import java.io.FileNotFoundException
import java.util.Hashtable

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * Key-button taps land in onTuningHeadClicked, the TunerViewEventHandler callback. setTuning wires
 * each button to it directly.
 */
class TunerController : Controller(), TunerViewEventHandler {

    /**
     * Resolved on each use, so a view recreated after a configuration change gets the new
     * activity. The cast throws if the controller is not attached or the host is not MainActivity.
     */
    internal val act get() = activity as MainActivity
    /**
     * These lazy singletons are built through act on first access, so that first access must
     * happen while the controller is attached to a MainActivity.
     */
    private val warningManager by lazy { WarningManager.getInstance(act) }
    /**
     * Created in onCreateView and used in onAttach, so onAttach depends on a view having been
     * created first.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private val tuningProvider by lazy { TuningProvider.getInstance(act) }
    internal val preferences by lazy { Preferences.getInstance(act) }
    /**
     * Position of the family tab that is highlighted in the selector. Tab clicks set it to the
     * clicked child index, and showTuningSelector resets it to the provider's selected family.
     */
    private var displayedFamilyIndex: Int = 1

    /**
     * Derived by setSensitivity as 0.99 - sensitivity / 500. For example, sensitivity 50 gives
     * 0.89.
     */
    var probabilityThreshold = 0.9f
    /**
     * Derived by setSensitivity as 0.01 - sensitivity / 10000. For example, sensitivity 50 gives
     * 0.005.
     */
    private var silenceThreshold = 0.005f
    /**
     * Keyed by the warning text. An entry means that warning has already been shown once by this
     * controller instance.
     */
    private var warningShowed = HashMap<String, Boolean>()
    /**
     * Thread and dispatcher are both null until startAnalysing runs with the microphone enabled.
     */
    private var audioThread: Thread? = null
    private var audioDispatcher: AudioDispatcher? = null
    private var additionalInfo: Boolean = false
    /**
     * Counts key-button taps by non-ad-free users. It resets when it passes 6.
     */
    private var interstitialCounter: Int = 0
    private var chromaticMode = false

    /**
     * Up to 256 simultaneous streams. The pool lives as long as the controller, across view
     * recreation, and is released only in onDestroy.
     */
    private val soundPool = SoundPool(256, AudioManager.STREAM_MUSIC, 0)
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the controller.
     * Its only job is to reset the play button after a sample finishes.
     */
    private var playButtonHandler = Handler()
    /**
     * Stream id returned by SoundPool.play, or -1 when no sample is playing.
     */
    private var stringSamplePlaying: Int = -1
    /**
     * Parallel to tunerKeyButtons by index: each entry is a SoundPool sample id, or -1 when no
     * asset exists for that note.
     */
    private val stringSamples = ArrayList<Int>()

    /**
     * Index into tunerKeyButtons and stringSamples. setSelectedString changes it only to an index
     * that is in range.
     */
    private var selectedString = 0
    /**
     * Flag toggled by enableStringDetection and disableAutoTuning. Tapping a key button turns it
     * off.
     */
    private var stringDetection = false
    /**
     * Set by setReferenceFrequency as reference / 440, so samples play transposed to the chosen
     * pitch standard. For example, 432 Hz gives about 0.982.
     */
    private var stringPlaybackRate = 1f
    /**
     * Asset subfolder under samples/ that setTuning loads notes from. setInstrument sets it.
     */
    private var instrumentFolderName = ""
    /**
     * Shared by the bounds pass in onAttach and every later decode in setInstrument. Those later
     * decodes therefore inherit the inSampleSize chosen in onAttach.
     */
    private val bitmapOptions: BitmapFactory.Options = BitmapFactory.Options()

    var iteratorTime = 0L
    var frequenciesSum = 0.0
    var numberOfFrequencies = 0
    var averageFrequency = 0.0
    var averageProbability = 0.0
    var averageVolume = 0.0
    var currentTime = 0L

    /**
     * Note the meter views aim at. updateTargets writes it and pushes it to modernForegroundView
     * and chromaticView.
     */
    var targetNote = "A4"
    var currentNote = "A4"

    /**
     * One FloatArray per key button, taken from Constants.BUTTON_COORDINATES. resizeButtons reads
     * [0] as the horizontal position from 0 to 1, [1] as the vertical bias along the instrument
     * and [2] as a width factor times buttonSize.
     */
    private var buttonsCoordinates = arrayOf<FloatArray>()
    /**
     * Rebuilt by setTuning with one button per note. Each button is also a child of mainContainer.
     */
    private val tunerKeyButtons = ArrayList<TunerKeyButton>()
    private var fontTypefaceSans: Typeface? = null
    /**
     * A new client is built and connected in each onCreateView, and its connection is ended in
     * onDestroyView.
     */
    private lateinit var billingClient : BillingClient

    private lateinit var removeAdsButton: AppCompatButton

    private lateinit var mainContainer: ConstraintLayout
    private lateinit var chromaticView: ChromaticView

    /**
     * Inner horizontal anchor for key buttons whose position lies strictly between the
     * instrument's two edges (see resizeButtons).
     */
    private lateinit var instrumentGuidelineV50View: View
    private lateinit var instrumentView: AppCompatImageView
    private lateinit var instrumentNeckView: AppCompatImageView
    private lateinit var instrumentButtonContainer: RelativeLayout
    private lateinit var tuningSelector: ConstraintLayout
    private lateinit var tuningSelectorButton: Button
    private lateinit var tuningSelectorFamilyButtons: FlexboxLayout
    private lateinit var stringDetectionButton: ImageView
    private lateinit var playStringButton: ToggleButton

    private lateinit var frequencyView: FrequencyView
    private lateinit var modernBackgroundView: ModernBackgroundView
    private lateinit var modernForegroundView: ModernForegroundView
    private lateinit var settingsPitchStandardSeekBar: BubbleSeekBar
    private var lp : ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(0,0)

    val frequenciesBuffer: Hashtable<Long, Array<Double>> = Hashtable()
    val frequencyBufferWindow = 550
    val octaveRange = 0.2f

    /**
     * Inflates the layout, binds the views, wires every listener, applies the saved settings and
     * builds the family tabs. Decisions that depend on the instrument and tuning are left to
     * onAttach.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        Timber.d("onCreateView Start")
        val v = inflater.inflate(R.layout.controller_tuner, container, false)
        // With RETAIN_DETACH, Conductor keeps this view while the controller is detached, so
        // pushing and popping other controllers does not re-run this method.
        retainViewMode = RetainViewMode.RETAIN_DETACH

        mainContainer = v.findViewById(R.id.mainContainer)
        chromaticView = v.findViewById(R.id.chromaticView)
        instrumentGuidelineV50View = v.findViewById(R.id.instrumentGuidelineV50)
        instrumentView = v.findViewById(R.id.instrumentView)
        instrumentNeckView = v.findViewById(R.id.instrumentNeckView)
        frequencyView = v.findViewById(R.id.masterFrequencyView)
        modernBackgroundView = v.findViewById(R.id.modernBackgroundView)
        modernForegroundView = v.findViewById(R.id.modernForegroundView)
        playStringButton = v.findViewById(R.id.playStringButton)
        stringDetectionButton = v.findViewById(R.id.autoTuneBtn)
        tuningSelector = v.findViewById(R.id.tuningSelector)
        removeAdsButton = v.findViewById(R.id.removeAdsButton)
        tuningSelectorButton = v.findViewById(R.id.tuningSelectorButton)
        settingsPitchStandardSeekBar = v.findViewById(R.id.settings_pitch_standard_seekbar)
        tuningSelectorFamilyButtons = v.findViewById(R.id.tuningSelectorFamilyButtons)

        // Hide the tutorial button on flavors without tutorial
        if (BuildConfig.FLAVOR !in Constants.FLAVOR_WITH_TUTORIAL) {
            // Only hidden here. The click listener below is still attached to the button.
            v.findViewById<AppCompatButton>(R.id.openTutorialButton).visibility = View.GONE
        }

        // <Billing>
        billingClient = BillingClient.newBuilder(act).setListener(act).build()
        // The connection is asynchronous. Purchases are queried only once setup reports OK, and
        // any purchase whose sku is in the ultimate list marks the user ad-free. The remove-ads
        // button appears only when setup succeeded and the user is still not ad-free.
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(resultCode: Int) {
                if (resultCode == BillingClient.BillingResponse.OK) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    if (result.responseCode == BillingClient.BillingResponse.OK && result.purchasesList.size > 0) {
                        for (p in result.purchasesList) {
                            // The !! throws if Constants.SKU_LIST has no "ultimate" entry.
                            if (Constants.SKU_LIST["ultimate"]!!.contains(p.sku)) {
                                // Premium purchase found: no ads
                                preferences.setAdFree(true)
                            }
                        }
                    }

                    if (!preferences.isAdFree()) {
                        showRemoveAdsButton()
                    }
                }
            }

            // After a disconnect the button stays hidden until a later view creates a new
            // connection.
            override fun onBillingServiceDisconnected() {
                hideRemoveAdsButton()
            }

        })
        // </Billing>

        bottomSheetDialog = BottomSheetDialog(act)
        // The drawer layout is passed only so the sheet's root gets proper layout params. With
        // attachToRoot false, the sheet is not added to it.
        bottomSheetDialog.setContentView(inflater.inflate(R.layout.snackbar_gdpr, v.findViewById<DrawerLayout>(R.id.drawer_layout), false))

        v.findViewById<ImageButton>(R.id.settingsBtn).setOnClickListener {
            openDrawer()
        }

        v.findViewById<ImageButton>(R.id.settingsMenuCloseButton).setOnClickListener {
            closeDrawer()
        }

        stringDetectionButton.setOnClickListener {
            toggleStringDetection()
        }

        // The click handler receives this controller rather than a lambda.
        v.findViewById<AppCompatButton>(R.id.removeAdsButton).setOnClickListener(RemoveAdsClickListener(this))

        tuningSelectorButton.setOnClickListener {
            toggleTuningSelector()
        }

        v.findViewById<AppCompatButton>(R.id.settings_privacy_button).setOnClickListener {
            openPrivacySettings()
        }

        v.findViewById<AppCompatButton>(R.id.openTutorialButton).setOnClickListener {
            openTutorial()
        }

        // A tap on the frequency display asks for the microphone only while
        // MainActivity.isMicEnabled is false.
        v.findViewById<FrequencyView>(R.id.masterFrequencyView).setOnClickListener {
            requestMicPermission()
        }

        v.findViewById<ToggleButton>(R.id.playStringButton).setOnClickListener {
            playString()
        }

        // Stores the choice, keeps the field in step and updates both meter views.
        v.findViewById<AppCompatCheckBox>(R.id.settings_additional_info_checkbox).setOnClickListener {
            preferences.setAdditionalInfo((it as AppCompatCheckBox).isChecked)
            additionalInfo = it.isChecked
            setAdditions(it.isChecked)
        }

        // Unlike the toolbar button (toggleStringDetection), this checkbox also saves the choice
        // in Preferences.
        v.findViewById<AppCompatCheckBox>(R.id.settings_string_detection_checkbox).setOnClickListener {
            if ((it as AppCompatCheckBox).isChecked) {
                enableStringDetection()
                preferences.setAutoTuning(true)
            } else {
                disableAutoTuning()
                preferences.setAutoTuning(false)
            }
        }

        v.findViewById<AppCompatCheckBox>(R.id.settingsLeftHandedCheckbox).setOnClickListener {
            setLeftHandedMode((it as AppCompatCheckBox).isChecked)
        }

        v.findViewById<BubbleSeekBar>(R.id.settings_pitch_standard_seekbar).apply {
            setOnProgressChangedListener(object: BubbleSeekBar.OnProgressChangedListener {
                override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                    // Only changes made by the user are applied. Progress set from code does not
                    // write the pitch standard back.
                    if (fromUser) {
                        setReferenceFrequency(progress)
                    }
                }

                override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) { }
                override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) { }
            })
        }


        // Loaded once per view. It is used for tuning note lists and the selector button label.
        fontTypefaceSans = font(act, "DejaVuSans.ttf")

        // <settings>
        setReferenceFrequency(preferences.getReferenceTuning())

        // Writes the stored value back and derives both detection thresholds from it.
        setSensitivity(preferences.getSensitivity())
        // </settings>

        // <Tuning Selector>
        tuningSelectorFamilyButtons.removeAllViews()

        // Family tabs are only built for the ultimate flavor
        if (BuildConfig.FLAVOR == "ultimate") {
            // One tab per family. The tab for the provider's selected family uses the selected
            // layout. Child 0 is the icon and child 1 is the label, whose string resource is
            // looked up as "family_" plus the family name.
            for (f in tuningProvider.tuningCollection.tuningCollection) {
                val familyButtonItem: LinearLayout
                if (f == tuningProvider.selectedFamily) {
                    familyButtonItem = LayoutInflater.from(act) .inflate(R.layout.tuning_selector_tab_selected, tuningSelectorFamilyButtons, false) as LinearLayout
                } else {
                    familyButtonItem = LayoutInflater.from(act) .inflate(R.layout.tuning_selector_tab, tuningSelectorFamilyButtons, false) as LinearLayout
                }

                // familyTabOnClickListener takes the tab's position among its siblings instead.
                // That matches this index only because every family gets a tab, in collection
                // order.
                familyButtonItem.setTag(tuningProvider.tuningCollection.tuningCollection.indexOf(f)) // Family index
                familyButtonItem.setTag(R.id.tag_family_name, f.name)

                // Names with no branch here, including "asian", keep the icon defined in the tab
                // layout.
                when (f.name) {
                    "guitars" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_guitar_family)
                    "hawaiian" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_hawaiian_family)
                    "asian" -> { }
                    "bass" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_bass_family)
                    "chromatic" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_chromatic)
                    "others" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_other_family)
                    "favorites" -> (familyButtonItem.getChildAt(0) as ImageView).setImageResource(R.drawable.ic_favorite)
                }

                (familyButtonItem.getChildAt(1) as TextView).setText(act.resources.getIdentifier("family_" + f.name, "string", act.packageName))

                familyButtonItem.setOnClickListener(familyTabOnClickListener)

                tuningSelectorFamilyButtons.addView(familyButtonItem)
            }
        }



        // Restores the saved string-detection state on both the toolbar button and the settings
        // checkbox, so the two start out in agreement.
        if (preferences.isAutoTuning()) {
            v.findViewById<ImageButton>(R.id.autoTuneBtn).isSelected = true
            v.findViewById<AppCompatCheckBox>(R.id.settings_string_detection_checkbox).isChecked = true
            enableStringDetection()
        } else {
            v.findViewById<ImageButton>(R.id.autoTuneBtn).isSelected = false
            v.findViewById<AppCompatCheckBox>(R.id.settings_string_detection_checkbox).isChecked = false
            disableAutoTuning()
        }

        v.findViewById<AppCompatCheckBox>(R.id.settings_additional_info_checkbox).isChecked = preferences.isAdditionalInfo()
        setAdditions(preferences.isAdditionalInfo())


        v.findViewById<AppCompatCheckBox>(R.id.settingsLeftHandedCheckbox).isChecked = preferences.isLeftHandedMode()

        // <langSpinner>
        val languageDataSource = LanguageUtils.languageDataSource
        val languageSelectorAdapter = LanguageSpinnerAdapter(act,
            R.layout.language_spinner_item_layout, languageDataSource)
        v.findViewById<AppCompatSpinner>(R.id.settings_language_spinner).adapter = languageSelectorAdapter
        // Selects the spinner row whose code equals the saved language. If no row matches, the
        // spinner keeps its default position.
        for ((index,item) in languageDataSource.withIndex()) {
            if (preferences.getLanguage() == item.code) {
                v.findViewById<AppCompatSpinner>(R.id.settings_language_spinner).setSelection(index)
            }
        }

        v.findViewById<AppCompatSpinner>(R.id.settings_language_spinner).onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The !! throws if that language entry has no code.
                val selectedLanguageCode = languageDataSource[position].code!!
                Timber.d("Selected language " + selectedLanguageCode)
                // The value returned by changeLocale, not the raw selection, is what gets stored.
                preferences.setLanguage(changeLocale(selectedLanguageCode, act))
            }
            override fun onNothingSelected(parent: AdapterView<*>) { } // empty
        }
        // </langSpinner>

        // The instrument view is only measured after layout, so the key buttons are
        // placed again whenever its bounds change.
        instrumentView.addOnLayoutChangeListener(
            View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    Timber.d("ButtonResize : instrumentView.addOnLayoutChangeListener")
                    // resizeButtons sizes buttons from instrumentView.height, so it has to run
                    // again after each layout that changes the bounds.
                    resizeButtons()
                }
            }
            )

        return v
    }

    /**
     * Chooses between chromatic and instrument display, refreshes the selector label, shows the
     * consent sheet if needed, then shows the banner and starts listening. It runs on every
     * attach, so all of these steps repeat after each return to this screen.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        if (preferences.isChromaticMode()) {
            setChromaticMode()
        } else {
            // Decode only the bounds first to pick a sample size fitting the screen
            bitmapOptions.inJustDecodeBounds = true
            // With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills outWidth
            // and outHeight, which calculateInSampleSize then reads.
            BitmapFactory.decodeResource(resources, resources!!.getIdentifier(tuningProvider.selectedInstrument.name, "drawable", act.packageName), bitmapOptions)
            // Target height is the screen height minus 50 converted by toPx, minus ten eighteenths
            // of the screen width. For example, a 1920 by 1080 screen where 50 converts to 150
            // gives 1920 - 150 - 600 = 1170.
            val instrumentHeight = view.context.getScreenHeight() - 50.toPx() - view.context.getScreenWidth() / 18 * 10
            // Width follows a 12.7 to 10 height-to-width ratio. For example, a height of 1170
            // gives 1170 / 12.7 * 10 ≈ 921.26, which rounds to 921.
            val instrumentWidth = (instrumentHeight.toDouble() / 12.7 * 10).roundToInt()
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, instrumentWidth, instrumentHeight)
            // Must be cleared before setInstrument decodes, or those calls would return no pixels.
            bitmapOptions.inJustDecodeBounds = false
            // setInstrument has to run first: setTuning reads the instrumentFolderName it sets,
            // and resizeButtons reads its buttonsCoordinates.
            setInstrument(tuningProvider.selectedInstrument)
            setTuning(tuningProvider.selectedTuning)
        }
        updateTuningSelectorButtonName()

        // The sheet keeps appearing on each attach until the completed consent version is 4.
        // "Agree" grants all three consents and records version 4. "Options" opens GdprController
        // and only dismisses the sheet.
        if (preferences.gdprCompletedVersion() != 4) {
            bottomSheetDialog.findViewById<AppCompatButton>(R.id.snackbar_gdpr_agree)!!.setOnClickListener {
                preferences.setGdprCrashReports(true)
                preferences.setGdprAnalytics(true)
                preferences.setGdprPersonalizedAds(true)
                preferences.setGdprCompleted(4)
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.findViewById<AppCompatButton>(R.id.snackbar_gdpr_options)!!.setOnClickListener {
                router.pushController(RouterTransaction.with(GdprController())
                    .pushChangeHandler(FadeChangeHandler()))
                bottomSheetDialog.dismiss()
            }
            // Not cancelable, so one of the two buttons is the only way to close it.
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.show()
        }

        // Binds the banner view id before loadAds asks to show the banner.
        Appodeal.setBannerViewId(R.id.appodealBannerView)
        loadAds()
        // startAnalysing stops any running analysis first, so repeated attaches do not stack audio
        // threads.
        startAnalysing()
    }

    override fun onDetach(view: View) {
        // Stopped before super, so the microphone is released as soon as the view leaves the
        // window.
        stopAnalysing()
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Each new view opens its own billing connection.
        billingClient.endConnection()
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        // The pool is shared across views, so it is released only when the controller itself is
        // destroyed.
        soundPool.release()
        super.onDestroy()
    }

    /**
     * Highlights the clicked tab, then rebuilds tuningSelectorList for that family. "chromatic"
     * switches mode and closes the selector, "favorites" lists the saved entries, and any other
     * family lists every instrument and tuning it holds.
     */
    private val familyTabOnClickListener = View.OnClickListener { v ->
        val tabIndex = (v.parent as ViewGroup).indexOfChild(v)
        val tabGroup = tuningSelectorFamilyButtons

        for (i in 0 until tabGroup.childCount) {
            var familyButton = tabGroup.getChildAt(i) as LinearLayout

            if (i == tabIndex) {
                familyButton.setBackgroundColor(ContextCompat.getColor(act, R.color.tuner_active_color))
                ImageViewCompat.setImageTintList(
                    familyButton.getChildAt(0) as ImageView,
                    ColorStateList.valueOf(ContextCompat.getColor(act, R.color.tuner_dark_blue)))
            } else {
                familyButton.background = null
                ImageViewCompat.setImageTintList(familyButton.getChildAt(0) as ImageView,
                    ColorStateList.valueOf(ContextCompat.getColor(act, R.color.tuner_light_blue_grey)))
            }
        }

        // Read from the tag set when the tab was built in onCreateView.
        val familyName = v.getTag(R.id.tag_family_name) as String

        // Taken from the view's position in the tab row, not from its index tag.
        displayedFamilyIndex = tabIndex

        // view is null when the controller has no view, in which case nothing is cleared or added
        // below.
        view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.removeAllViews()


        // Handle "chromatic" custom family
        if (familyName == "chromatic") {
            // Persists chromatic mode so the next onAttach restores it, and logs the switch.
            chromaticMode = true
            setChromaticMode()
            preferences.setChromaticMode(true)
            updateTuningSelectorButtonName()
            hideTuningSelector()
            AnalyticsManager.getInstance(activity!!).logTuning(true)
            return@OnClickListener
        }

        // Handle "favorites" custom family
        if (familyName == "favorites") {
            // Each favorite is a "family,instrument,tuning" index string. A header is inserted
            // whenever the instrument changes, and a change of family resets currentInstrument to
            // -1 so the same instrument index in a new family still gets a header. For example,
            // "0,1,0", "0,1,3", "2,1,0" gives a header, two items, then a new header for family 2
            // before its item.
            if (!preferences.getFavorites()!!.isEmpty()) {
                var currentFamily = -1
                var currentInstrument = -1
                var currentTuning = -1

                for (favorite in preferences.getFavorites()!!) {
                    // Trailing empty tokens are dropped, so "0,1,3," yields the three indexes. A
                    // non-numeric token makes toInt throw.
                    val indexes = favorite.split(",").dropLastWhile { it.isEmpty() }
                    // Groups are merged only across consecutive entries, so the order in which the
                    // favorites are returned decides the grouping.
                    if (indexes[0].toInt() != currentFamily) {
                        currentFamily = indexes[0].toInt()
                        currentInstrument = -1
                    }
                    if (indexes[1].toInt() != currentInstrument) {
                        currentInstrument = indexes[1].toInt()
                        // Group title
                        val groupTitle = LayoutInflater.from(act).inflate(R.layout.tuning_selector_list_header, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as TextView
                        groupTitle.setText(act.getInstrumentName(tuningProvider.tuningCollection.tuningCollection[currentFamily].instruments[currentInstrument].name, preferences.getLanguage()))
                        view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.addView(groupTitle)
                    }
                    // Each index string is used to look up the collection directly, so an entry
                    // pointing past the current collection throws.
                    currentTuning = indexes[2].toInt()

                    val currentTuningFavoriteIndex = "$currentFamily,$currentInstrument,$currentTuning"

                    val list: LinearLayout
                    // Identity comparison (===) marks only the exact Tuning object that the
                    // provider holds as selected.
                    if (tuningProvider.tuningCollection.tuningCollection[currentFamily].instruments[currentInstrument].tunings[currentTuning] === tuningProvider.selectedTuning) {
                        list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item_selected, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                    } else {
                        list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                    }

                    val favoriteIcon = list.getChildAt(0) as ImageView
                    if (preferences.getFavorites()!!.contains(currentTuningFavoriteIndex)) {
                        favoriteIcon.setImageResource(R.drawable.ic_star_black_24dp)
                    } else {
                        favoriteIcon.setImageResource(R.drawable.ic_star_border_black_24dp)
                    }

                    favoriteIcon.setTag(currentTuningFavoriteIndex)
                    favoriteIcon.setOnClickListener(favoriteOnClickListener)

                    val tuningName = list.getChildAt(1) as TextView
                    val tuningNotes = list.getChildAt(2) as TextView

                    tuningName.text = tuningProvider.tuningCollection.tuningCollection[currentFamily].instruments[currentInstrument].tunings[currentTuning].name
                    // Favorites use getNotesFormatted, while the family lists below format notes
                    // inline.
                    tuningNotes.text = tuningProvider.tuningCollection.tuningCollection[currentFamily].instruments[currentInstrument].tunings[currentTuning].getNotesFormatted()
                    tuningNotes.setTypeface(fontTypefaceSans)
                    list.setTag(currentTuningFavoriteIndex)
                    list.setOnClickListener(tuningOnClickListener)
                    view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.addView(list)
                }
            } else {
                val emptyFavorites = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_empty_favorites, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as TextView
                view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.addView(emptyFavorites)
            }
            return@OnClickListener
        }

        // Families are matched by name, so the list is built for every family that carries the
        // clicked tab's name.
        for (f in tuningProvider.tuningCollection.tuningCollection) {
            if (f.name == familyName) {
                // <availableFamily>
                for (i in f.instruments) {
                    val groupTitle = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_header, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as TextView
                    groupTitle.setText(act.getInstrumentName(i.name, preferences.getLanguage()))
                    view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.addView(groupTitle)
                    for (t in i.tunings) {
                        // The id has the same "family,instrument,tuning" form that favorites
                        // store. indexOf returns the first equal element, so equal duplicates
                        // would share one id.
                        val id = "" + tuningProvider.tuningCollection.tuningCollection.indexOf(f) + "," + f.instruments.indexOf(i) + "," + i.tunings.indexOf(t)

                        val list: LinearLayout
                        // The row for the currently selected tuning gets the highlighted layout.
                        if (t === tuningProvider.selectedTuning) {
                            list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item_selected, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                        } else {
                            list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item, view?.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                        }

                        val favoriteIcon = list.getChildAt(0) as ImageView
                        if (preferences.getFavorites()!!.contains(id)) {
                            favoriteIcon.setImageResource(R.drawable.ic_star_black_24dp)
                        } else {
                            favoriteIcon.setImageResource(R.drawable.ic_star_border_black_24dp)
                        }

                        favoriteIcon.setTag(id)
                        favoriteIcon.setOnClickListener(favoriteOnClickListener)

                        val tuningName = list.getChildAt(1) as TextView
                        val tuningNotes = list.getChildAt(2) as TextView

                        tuningName.text = t.name
                        // Drops digits and turns commas into spaces. For example, "E2,A2,D3" shows
                        // as "E A D".
                        tuningNotes.text = t.notes.replace(Regex("\\d"), "").replace(",", " ")
                        tuningNotes.setTypeface(fontTypefaceSans)
                        list.setTag(id)
                        list.setOnClickListener(tuningOnClickListener)
                        view?.findViewById<LinearLayout>(R.id.tuningSelectorList)?.addView(list)
                    }
                }
                // </availableFamily>
            }
        }
    }

    /**
     * Toggles a favorite from the star icon. A true result from addFavorite counts as an addition
     * (filled star, analytics event, success toast); any other result counts as a removal. Both
     * toasts use the English instrument name.
     */
    private val favoriteOnClickListener = View.OnClickListener { v ->
        val tuningId = v.getTag() as String

        val idTokens = tuningId.split(",").dropLastWhile { it.isEmpty() }
        val instrument = tuningProvider.tuningCollection.tuningCollection[idTokens[0].toInt()].instruments[idTokens[1].toInt()]
        val tuning = instrument.tunings[idTokens[2].toInt()]

        // addFavorite takes the same id string that the lists use as tags.
        if (preferences.addFavorite(tuningId)) {
            (v as ImageView).setImageResource(R.drawable.ic_star_black_24dp)
            AnalyticsManager.getInstance(act).logFavorite(instrument.name, tuning.name)
            Toasty.success(act,
                act.getString(R.string.favorites_added,
                    act.getInstrumentName(instrument.name, "en"), tuning.name ),
                Toast.LENGTH_SHORT, false).show()
        } else {
            (v as ImageView).setImageResource(R.drawable.ic_star_border_black_24dp)
            Toasty.warning(act, act.getString(R.string.favorites_removed, act.getInstrumentName(instrument.name, "en"), tuning.name), Toast.LENGTH_SHORT, false).show()
        }
    }

    /**
     * Applies the tapped tuning: it closes the selector, updates the provider's selection, saves
     * the three indexes, leaves chromatic mode, rebuilds the instrument and tuning, then shows the
     * tuning's warning once.
     */
    private val tuningOnClickListener = View.OnClickListener { v ->
        hideTuningSelector()
        val idTokens = (v.getTag() as String).split(",").dropLastWhile { it.isEmpty() }
        val selectedFamily = tuningProvider.tuningCollection.tuningCollection[idTokens[0].toInt()]
        val selectedInstrument = selectedFamily.instruments[idTokens[1].toInt()]
        val selectedTuning = selectedInstrument.tunings[idTokens[2].toInt()]

        // Family and instrument are set too, so showTuningSelector and onAttach reopen on this
        // tuning's family.
        tuningProvider.selectedFamily = selectedFamily
        tuningProvider.selectedInstrument = selectedInstrument
        tuningProvider.selectedTuning = selectedTuning

        val familyIndex = tuningProvider.tuningCollection.tuningCollection.indexOf(selectedFamily)
        val instrumentIndex = tuningProvider.selectedFamily.instruments.indexOf(selectedInstrument)
        val tuningIndex = tuningProvider.selectedInstrument.tunings.indexOf(selectedTuning)
        // Indexes are recomputed from the objects with indexOf, so they match the tag values
        // unless equal duplicates exist.
        preferences.setLastFamilySelected(familyIndex)
        preferences.setLastInstrumentSelected(instrumentIndex)
        preferences.setLastTuningSelected(tuningIndex)
        Timber.d("LastTuningSelected : storing $familyIndex - $instrumentIndex - $tuningIndex")

        // setInstrument below resets the in-memory chromaticMode flag, and this line persists the
        // same choice.
        preferences.setChromaticMode(false)
        setInstrument(tuningProvider.selectedInstrument)
        setTuning(tuningProvider.selectedTuning)

        // A warning shows only when the tuning has non-empty warning text and the microphone is
        // enabled. warningShowed limits each distinct text to one showing per controller.
        if (tuningProvider.selectedTuning.warning != "" && MainActivity.isMicEnabled) {
            val warning = tuningProvider.selectedTuning.warning
            if (!warningShowed.containsKey(warning)) {
                warningManager.showWarning(warning)
                warningShowed[warning] = true
            }
        }

        updateTuningSelectorButtonName()
        // Re-applies the detection flag and its toolbar button state after the buttons were
        // rebuilt.
        if (stringDetection) {
            enableStringDetection()
        }
        AnalyticsManager.getInstance(activity!!).logTuning()
    }

    /**
     * Only the in-memory flag and the toolbar button change. The saved preference and the settings
     * checkbox are left as they were.
     */
    private fun toggleStringDetection() {
        if (stringDetection) {
            disableAutoTuning()
        } else {
            enableStringDetection()
        }
    }

    /**
     * Visibility is read from the current view. If there is no view, the selector is opened.
     */
    private fun toggleTuningSelector() {
        if (view?.findViewById<ConstraintLayout>(R.id.tuningSelector)?.visibility == View.VISIBLE) {
            updateTuningSelectorButtonName()
            hideTuningSelector()
        } else {
            warningManager.hideWarnings()
            showTuningSelector()
        }
    }

    private fun hideRemoveAdsButton() {
        removeAdsButton.visibility = View.GONE
    }

    private fun showRemoveAdsButton() {
        // resources is null when the controller is detached. The icon is then skipped, but the
        // button is still made visible.
        resources?.let {
            removeAdsButton.setCompoundDrawablesWithIntrinsicBounds(
                it.getDrawable(R.drawable.ic_shopping_cart_black_24dp), null, null, null)
        }
        removeAdsButton.visibility = View.VISIBLE
    }

    private fun openTutorial() {
        router.pushController(RouterTransaction.with(TutorialController())
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler()))
        closeDrawer()

    }

    private fun openPrivacySettings() {
        router.pushController(RouterTransaction.with(GdprController())
            .pushChangeHandler(VerticalChangeHandler())
            .popChangeHandler(VerticalChangeHandler()))
        closeDrawer()
    }

    private fun requestMicPermission() {
        if (!MainActivity.isMicEnabled) {
            activity?.let {
                // The result is delivered to the host activity's permission callback with request
                // code 714.
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), 714)
            }
        }
    }

    private fun openDrawer() {
        // Does nothing when the controller has no view.
        val v = view ?: return

        v.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(v.findViewById<ConstraintLayout>(R.id.left_drawer))
    }

    private fun closeDrawer() {
        val drawerLayout = view?.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout?.closeDrawers()
    }


    /**
     * Built once with this controller. startAnalysing reuses it for every new PitchProcessor.
     */
    private val pitchDetectionHandlerFFTYin: PitchDetectionHandler = TunerPitchDetectionHandler(this)

    /**
     * Starts pitch detection only when the microphone is enabled. Consecutive buffers overlap by
     * half their size, so with 44100 Hz and 2048 samples the analysis advances 1024 samples, about
     * 23 ms, per frame.
     */
    fun startAnalysing() {
        stopAnalysing()
        if (MainActivity.isMicEnabled) {
            // Sample rate and buffer size come from Preferences at each start, so changes apply
            // the next time analysis starts.
            audioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(
                preferences.getSampleRate(),
                preferences.getAudioBufferSize(),
                preferences.getAudioBufferSize() / 2)
            // The processor's buffer size must equal the dispatcher's buffer size, which is why
            // both read the same preference.
            audioDispatcher!!.addAudioProcessor(PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN,
                preferences.getSampleRate().toFloat(),
                preferences.getAudioBufferSize(), pitchDetectionHandlerFFTYin))
            // The dispatcher runs its loop on this thread, away from the UI thread. That is why
            // update and updateTargets post their view changes back.
            audioThread = Thread(audioDispatcher, "Audio Dispatcher")
            audioThread!!.start()
            act.setKeepScreenOn()
            frequencyView.invalidate()
        }
    }

    /**
     * Interrupts the audio thread, stops the dispatcher and lets the screen sleep again. A thread
     * that has already ended, or a dispatcher that is already stopped, keeps its reference until
     * startAnalysing replaces it.
     */
    private fun stopAnalysing() {
        if (audioThread != null) {
            if (audioThread!!.isAlive) {
                audioThread!!.interrupt()
                audioThread = null
            }
        }

        if (audioDispatcher != null) {
            if (!audioDispatcher!!.isStopped) {
                audioDispatcher!!.stop()
                audioDispatcher = null
            }
        }
        // Uses act, so this needs an attached MainActivity. onDetach calls it before
        // super.onDetach.
        act.setKeepScreenOn(false)
    }

    private fun loadAds() {
        // The banner shows only outside pre-launch runs, for users who are not ad-free, and when
        // MainActivity.showAds allows it.
        if (!MainActivity.isPreLaunch && !preferences.isAdFree() && MainActivity.showAds) {
            Appodeal.show(activity!!, Appodeal.BANNER_VIEW)
        }
    }

    /**
     * Public entry point for hiding the banner and the remove-ads button. The !! throws if the
     * current view has no such button.
     */
    fun removeAds() {
        Appodeal.hide(activity!!, Appodeal.BANNER_VIEW)
        view?.let { view -> view.findViewById<AppCompatButton>(R.id.removeAdsButton)!!.visibility = View.GONE }
    }


    private fun hideAds() {
        Appodeal.hide(activity!!, Appodeal.BANNER_VIEW)
    }

    /**
     * Changes only the flag and the toolbar button. Callers persist the choice when needed.
     */
    private fun enableStringDetection() {
        stringDetection = true
        stringDetectionButton.isSelected = true
    }

    /**
     * Counterpart of enableStringDetection. It also changes only the flag and the toolbar button.
     */
    private fun disableAutoTuning() {
        stringDetection = false
        stringDetectionButton.isSelected = false
    }

    /**
     * The ultimate flavor shows family tabs and the selected family's instruments with favorite
     * stars. Other flavors list only instruments whose names match the flavor, without stars.
     */
    private fun showTuningSelector() {
        if (BuildConfig.FLAVOR == "ultimate") {
            // Opening the selector always returns the highlight to the provider's selected family,
            // whatever tab was last clicked.
            displayedFamilyIndex = tuningProvider.selectedFamilyIndex

            view?.let { view ->
                // Reset all tabs
                for (i in 0 until view.findViewById<FlexboxLayout>(R.id.tuningSelectorFamilyButtons).childCount) {
                    var familyButton = view.findViewById<FlexboxLayout>(R.id.tuningSelectorFamilyButtons).getChildAt(i) as LinearLayout

                    if (i == displayedFamilyIndex) {
                        familyButton.setBackgroundColor(ContextCompat.getColor(act, R.color.tuner_active_color))
                        ImageViewCompat.setImageTintList(
                            familyButton.getChildAt(0) as ImageView,
                            ColorStateList.valueOf(ContextCompat.getColor(act, R.color.tuner_dark_blue)))
                    } else {
                        familyButton.background = null
                        ImageViewCompat.setImageTintList(familyButton.getChildAt(0) as ImageView,
                            ColorStateList.valueOf(ContextCompat.getColor(act, R.color.tuner_light_blue_grey)))
                    }
                }

                // The selector becomes visible before the list is filled, and the custom-family
                // returns below leave it open with an empty list.
                view.findViewById<ConstraintLayout>(R.id.tuningSelector).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.tuningSelectorList).removeAllViews()

                // Custom families have no instrument list here
                if (tuningProvider.selectedFamily.name == "favorites") return
                // Returns from showTuningSelector itself, not only from the let block.
                if (tuningProvider.selectedFamily.name == "chromatic") return

                for (i in tuningProvider.selectedFamily.instruments) {
                    // Inflated with a null parent, so the XML root's layout attributes are not
                    // turned into layout params. The other list builders pass the list as parent.
                    val tuningSelectorHeader = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_header, null) as TextView
                    tuningSelectorHeader.setText(act.getInstrumentName(i.name, preferences.getLanguage()))
                    view.findViewById<LinearLayout>(R.id.tuningSelectorList).addView(tuningSelectorHeader)
                    for (t in i.tunings) {
                        val id = "" + tuningProvider.tuningCollection.tuningCollection.indexOf(tuningProvider.selectedFamily) + "," + tuningProvider.selectedFamily.instruments.indexOf(i) + "," + i.tunings.indexOf(t)

                        val list: LinearLayout
                        if (t === tuningProvider.selectedTuning) {
                            list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item_selected, null) as LinearLayout
                        } else {
                            list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item, null) as LinearLayout
                        }

                        val favoriteIcon = list.getChildAt(0) as ImageView
                        if (preferences.getFavorites()!!.contains(id)) {
                            favoriteIcon.setImageResource(R.drawable.ic_star_black_24dp)
                        } else {
                            favoriteIcon.setImageResource(R.drawable.ic_star_border_black_24dp)
                        }

                        favoriteIcon.setTag(id)
                        favoriteIcon.setOnClickListener(favoriteOnClickListener)

                        val tuningName = list.getChildAt(1) as TextView
                        val tuningNotes = list.getChildAt(2) as TextView

                        tuningName.text = t.name
                        tuningNotes.text = t.notes.replace(Regex("\\d"), "").replace(",", " ")
                        tuningNotes.setTypeface(fontTypefaceSans)
                        list.setTag(id)
                        list.setOnClickListener(tuningOnClickListener)
                        view.findViewById<LinearLayout>(R.id.tuningSelectorList).addView(list)
                    }
                }
            }
        } else {
            view?.let { view ->
                view.findViewById<ConstraintLayout>(R.id.tuningSelector).visibility = View.VISIBLE
                // Gives the selector a click handler that does nothing, so taps on its empty area
                // stop there.
                view.findViewById<ConstraintLayout>(R.id.tuningSelector).setOnClickListener(GenericClickOnTuningSelectorListener())
                view.findViewById<LinearLayout>(R.id.tuningSelectorList).removeAllViews()
                // Matches the flavor's name alone or plus one digit, such as "banjo2", but not
                // "banjo12".
                val maxInstruments = tuningProvider.selectedFamily.instruments.filter { it.name.matches(Regex("""${BuildConfig.FLAVOR}[\d]?""")) }.size > 1

                // Instruments of the family whose names do not match the pattern are skipped
                // entirely.
                for (i in tuningProvider.selectedFamily.instruments) {
                    if (i.name.matches(Regex("""${BuildConfig.FLAVOR}[\d]?"""))) {
                        Timber.d("Available instrument : " + i.name)
                        // Show group headers only when several instruments are available
                        if (maxInstruments) {
                            val groupTitle = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_header, view.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as TextView
                            groupTitle.setText(act.getInstrumentName(i.name, preferences.getLanguage()))
                            view.findViewById<LinearLayout>(R.id.tuningSelectorList).addView(groupTitle)
                        }
                        for (t in i.tunings) {
                            val id = "" + tuningProvider.tuningCollection.tuningCollection.indexOf(tuningProvider.selectedFamily) + "," + tuningProvider.selectedFamily.instruments.indexOf(i) + "," + i.tunings.indexOf(t)

                            val list: LinearLayout
                            if (t === tuningProvider.selectedTuning) {
                                list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item_selected, view.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                            } else {
                                list = LayoutInflater.from(activity) .inflate(R.layout.tuning_selector_list_item, view.findViewById<LinearLayout>(R.id.tuningSelectorList), false) as LinearLayout
                            }

                            (list.getChildAt(0) as ImageView).visibility = View.GONE

                            // Hidden star aside, the rows carry the same tag and click handler as
                            // in the ultimate flavor, so selection works the same way.
                            val tuningName = list.getChildAt(1) as TextView
                            val tuningNotes = list.getChildAt(2) as TextView

                            tuningName.text = t.name
                            tuningNotes.text = t.notes.replace(Regex("\\d"), "").replace(",", " ")
                            tuningNotes.setTypeface(fontTypefaceSans)
                            list.setTag(id)
                            list.setOnClickListener(tuningOnClickListener)
                            view.findViewById<LinearLayout>(R.id.tuningSelectorList).addView(list)
                        }
                    }
                }
            }
        }
    }

    private fun hideTuningSelector() {
        // Uses the field bound in onCreateView, while toggleTuningSelector checks visibility
        // through view lookup. Both refer to the same R.id.tuningSelector view.
        tuningSelector.visibility = View.GONE
    }

    /**
     * In chromatic mode the label is a fixed string. Otherwise it is the name plus its raw notes
     * in angle brackets on a second line. For example, "Standard" with "E2,A2,D3" becomes
     * "Standard \n<E2,A2,D3>".
     */
    private fun updateTuningSelectorButtonName() {
        if (chromaticMode) tuningSelectorButton.setText(R.string.misc_chromatic_mode)
        else {
            val name = tuningProvider.selectedTuning.name
            // Span offsets below rely on the name occupying characters 0 to name.length and
            // everything after that belonging to the notes part.
            val sb = SpannableString(name + " \n<" + tuningProvider.selectedTuning.notes + ">")
            fontTypefaceSans?.let { sb.setSpan(CustomTypefaceSpan("", it), 0, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE) }
            // The name is 16 dp. From the space after the name to the end, text is 0.8 times the
            // button size and uses the button text color.
            sb.setSpan(AbsoluteSizeSpan(16, true), 0, name.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            sb.setSpan(RelativeSizeSpan(0.8f), name.length, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            sb.setSpan(ForegroundColorSpan(color(act, R.color.tuner_btn_text)), name.length, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            tuningSelectorButton.text = sb
        }
    }


    inner class GenericClickOnTuningSelectorListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Consumes clicks so they do not reach the views below the selector
        }
    }

    /**
     * Saves the pitch standard and re-sends the current target note to the views. For example, 442
     * Hz gives a sample playback rate of 442 / 440 ≈ 1.0045.
     */
    private fun setReferenceFrequency(referenceFrequency: Int, fineTuning: Int = 0) {
        // Float division keeps the fraction. With an Int divisor, 432 / 440 would be 0.
        stringPlaybackRate = referenceFrequency / 440.0f
        preferences.setPitchStandard(referenceFrequency)
        updateTargets()
    }

    /**
     * Both thresholds fall linearly as sensitivity rises. For example, 20 gives 0.95 and 0.008,
     * and 50 gives 0.89 and 0.005.
     */
    private fun setSensitivity(sensitivity: Int) {
        preferences.setSensitivity(sensitivity)
        probabilityThreshold = 0.99f - sensitivity / 500f
        // This reaches 0 at sensitivity 100 and goes negative above it.
        silenceThreshold = 0.01f - sensitivity / 10000f
    }

    /**
     * An interstitial is tried on every seventh call. Calls 1 to 6 only count, and the seventh
     * resets the counter to 0 and shows an ad if one is loaded, this is not a pre-launch run and
     * the user is not ad-free.
     */
    private fun countInterstitial() {
        interstitialCounter++
        if (interstitialCounter > 6) {
            // Reset happens whether or not an ad is shown, so counting always restarts after the
            // seventh call.
            interstitialCounter = 0
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL) && !MainActivity.isPreLaunch && !preferences.isAdFree()) {
                Appodeal.show(activity!!, Appodeal.INTERSTITIAL)
            }
        }
    }

    /**
     * A manual key tap takes priority over string detection and makes the tapped string the
     * target.
     */
    override fun onTuningHeadClicked(button: TunerKeyButton) {
        Timber.d("clicked on " + button.note + " " + button.stringNumber)
        // Interstitial counting is skipped for ad-free users.
        if (!preferences.isAdFree()) countInterstitial()
        // Manual selection turns detection off without saving that to Preferences.
        if (stringDetection) disableAutoTuning()
        button.resetAnimation()

        // Moves the checked state and text color to this button and updates targets with its note.
        setSelectedString(button.stringNumber)

        // Send the note to target analyser
        updateTargets(button.note)
    }

    /**
     * Shows only chromaticView and switches frequencyView to chromatic display. Callers decide
     * whether to persist the mode.
     */
    private fun setChromaticMode() {
        Timber.d("setChromaticMode")
        chromaticMode = true
        chromaticView.visibility = View.VISIBLE
        playStringButton.visibility = View.GONE
        instrumentView.visibility = View.GONE
        instrumentNeckView.visibility = View.GONE
        for (tunerKeyButton in tunerKeyButtons) {
            tunerKeyButton.visibility = View.GONE
        }
        frequencyView.setChromaticMode(true)
    }

    private fun setPlayButtonBias(bias: Float) {
    }

    /**
     * Loads the instrument and neck images, mirrored in left-handed mode, and sets
     * instrumentFolderName and buttonsCoordinates. setTuning and resizeButtons depend on these
     * values.
     */
    private fun setInstrument(selectedInstrument: Instrument) {
        instrumentFolderName = selectedInstrument.instrumentFolderName
        // Any switch to an instrument leaves chromatic mode in memory.
        chromaticMode = false
        chromaticView.visibility = View.GONE
        playStringButton.visibility = View.VISIBLE
        instrumentView.visibility = View.VISIBLE
        instrumentNeckView.visibility = View.VISIBLE
        Timber.d("ButtonResize : instrumentView is visible : " + (instrumentView.getVisibility() == View.VISIBLE))
        Timber.d("ButtonResize : instrumentView has size : " + instrumentView.getWidth())

        var instrumentBitmap: Bitmap
        var matrix: Matrix

        // mirror instrument
        matrix = Matrix()
        // Scaling x by -1 flips the image horizontally for left-handed players. The 1, 1 scale
        // leaves it unchanged.
        if (preferences.isLeftHandedMode()) matrix.preScale(-1.0f, 1.0f) else matrix.preScale(1.0f, 1.0f)
        // Drawables are looked up by instrument name, and the neck uses the same name plus
        // "_neck". Both decodes use the sample size picked in onAttach.
        instrumentBitmap = BitmapFactory.decodeResource(resources, resources!!.getIdentifier(selectedInstrument.name, "drawable", act.packageName), bitmapOptions)
        val instrumentBitmap2 = Bitmap.createBitmap(instrumentBitmap, 0, 0, instrumentBitmap.width, instrumentBitmap.height, matrix, true)
        instrumentView.setImageBitmap(instrumentBitmap2)
        // The same matrix is reused, so the neck is mirrored exactly like the body.
        instrumentBitmap = BitmapFactory.decodeResource(resources, resources!!.getIdentifier(selectedInstrument.name + "_neck", "drawable", act.packageName), bitmapOptions)
        val instrumentBitmap3 = Bitmap.createBitmap(instrumentBitmap, 0, 0, instrumentBitmap.width, instrumentBitmap.height, matrix, true)
        instrumentNeckView.setImageBitmap(instrumentBitmap3)

        for (tunerKeyButton in tunerKeyButtons) {
            tunerKeyButton.visibility = View.VISIBLE
        }
        // The !! throws if Constants.BUTTON_COORDINATES has no entry for this instrument name.
        buttonsCoordinates = Constants.BUTTON_COORDINATES[selectedInstrument.name]!! as Array<FloatArray>

        frequencyView.setChromaticMode(false)
    }

    /**
     * Replaces all samples and key buttons for the new tuning, then places the buttons and selects
     * the first string.
     */
    private fun setTuning(selectedTuning: Tuning) {
        // <adapt to new tuning>
        stringSamples.filter { it != -1 }.forEach { soundPool.unload(it) }
        // Old sample ids are unloaded first, except -1 placeholders, before the list is rebuilt.
        stringSamples.clear()

        for (tunerKeyButton in tunerKeyButtons) {
            Timber.d("ButtonResized: Clearing existing buttons")
            mainContainer.removeView(tunerKeyButton)
        }
        tunerKeyButtons.clear()

        for ((index, note) in selectedTuning.getNotesArray().withIndex()) {
            // Asset names replace "♯" with "s". For example, "F♯3" loads
            // "samples/<folder>/Fs3.mp3".
            val sanitizedNote = note.replace("♯", "s") + ".mp3"
            try {
                // The folder comes from the last setInstrument call, so setInstrument must run
                // before this method.
                val afd = activity!!.assets.openFd("samples/" + instrumentFolderName + "/" + sanitizedNote)
                // The descriptor is closed by use once load has been called on it.
                stringSamples.add(afd.use { soundPool.load(it, 0) })
            } catch (e: FileNotFoundException) {
                // A -1 placeholder keeps stringSamples aligned with the buttons by index.
                // playString skips such strings.
                stringSamples.add(-1)
            }

            val tunerKeyButton = TunerKeyButton(act)
            tunerKeyButton.id = ViewCompat.generateViewId()
            tunerKeyButton.stringNumber = index
            tunerKeyButton.note = note
            tunerKeyButton.setOnClickListener { v -> onTuningHeadClicked(v as TunerKeyButton) }

            // The condition is strictly greater than Lollipop, so elevation applies from API 22
            // upward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                tunerKeyButton.elevation = 6f
            }
            tunerKeyButtons.add(tunerKeyButton)
            mainContainer.addView(tunerKeyButton)
        }
        Timber.d("ButtonResized: TunerController.setTuning")
        // If instrumentView has not been laid out yet, its height is 0 and the buttons get zero
        // width until the layout listener calls this again.
        resizeButtons()
        // Newly added buttons are drawn above earlier children, so the selector is raised above
        // them again.
        tuningSelector.bringToFront()

        // Every new tuning starts on string 0.
        setSelectedString(0)
        // </adapt to new tuning>
    }

    /**
     * Both meter views receive the flag, so they always show or hide the extra info together.
     */
    private fun setAdditions(checked: Boolean) {
        modernBackgroundView.setAdditionalInfo(checked)
        modernForegroundView.setAdditionalInfo(checked)
    }

    /**
     * Mirroring and button sides depend on the preference, so both are rebuilt right away. In
     * chromatic mode, the change applies the next time setInstrument runs.
     */
    private fun setLeftHandedMode(leftHandedMode: Boolean) {
        preferences.setLeftHandedMode(leftHandedMode)
        // The preference is saved first, because setInstrument and resizeButtons read it back from
        // Preferences.
        if (!chromaticMode) {
            setInstrument(tuningProvider.selectedInstrument)
            setTuning(tuningProvider.selectedTuning)
        }
    }

    /**
     * Places each key button relative to instrumentView. A thin helper line sets its vertical
     * position, and the horizontal coordinate sets its side and bias. Button width is 16% of the
     * instrument height times the coordinate's width factor.
     */
    private fun resizeButtons() {
        // For example, an instrument 1170 px tall gives 187.2, and a width factor of 1.2 then
        // gives a 224 px button.
        val buttonSize = instrumentView.height * 0.16f
        Timber.d("ButtonResized - buttonSize $buttonSize, ready to add ${tunerKeyButtons.size} buttons")
        val lc = ConstraintSet()
        lc.clone(mainContainer)
        for ((index, tunerKeyButton) in tunerKeyButtons.withIndex()) {
            // Each button gets its own line view. Only the line's vertical position matters, and
            // the button is centered on it.
            val line = View(act)
            line.id = ViewCompat.generateViewId()
            // 15000 px wide and 1 px tall. Being wider than the container, it only serves as a
            // horizontal reference.
            line.layoutParams = ConstraintLayout.LayoutParams(15000, 1)
            mainContainer.addView(line)
            // Cloned again after adding the line, so the set also holds the new child's current
            // params.
            lc.clone(mainContainer)
            lc.connect(line.id, ConstraintSet.TOP, instrumentView.id, ConstraintSet.TOP)
            lc.connect(line.id, ConstraintSet.BOTTOM, instrumentView.id, ConstraintSet.BOTTOM)
            lc.connect(line.id, ConstraintSet.START, instrumentView.id, ConstraintSet.START)
            lc.connect(line.id, ConstraintSet.END, instrumentView.id, ConstraintSet.END)
            // Vertical bias between the instrument's top and bottom. For example, 0.25 puts the
            // line a quarter of the way down.
            lc.setVerticalBias(line.id, buttonsCoordinates[index][1])
            // The coordinate's [2] value scales buttonSize to this button's width.
            lc.constrainWidth(tunerKeyButton.id, (buttonsCoordinates[index][2] * buttonSize).toInt())
            lc.connect(tunerKeyButton.id, ConstraintSet.TOP, line.id, ConstraintSet.TOP)
            lc.connect(tunerKeyButton.id, ConstraintSet.BOTTOM, line.id, ConstraintSet.BOTTOM)
            // Left-handed placement mirrors right-handed placement: edge positions 0 and 1 swap
            // sides, and mid positions move to the other half with bias 1 - x. For example, x =
            // 0.3 sits between the guideline and the end with bias 0.7.
            if (preferences.isLeftHandedMode()) {
                // Both ends tied to the instrument's end center the button on that edge.
                if (buttonsCoordinates[index][0] == 0.0f) {
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.END)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.END)
                } else if (buttonsCoordinates[index][0] == 1.0f) {
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.START)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.START)
                } else if (buttonsCoordinates[index][0] >= 0.0f && buttonsCoordinates[index][0] <= 0.5f) {
                    // Between the guideline and the instrument end, mirroring the right-handed
                    // left-half case.
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentGuidelineV50View.id, ConstraintSet.END)
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.END)
                    lc.setHorizontalBias(tunerKeyButton.id, 1 - buttonsCoordinates[index][0])
                } else {
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.START)
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentGuidelineV50View.id, ConstraintSet.START)
                    lc.setHorizontalBias(tunerKeyButton.id, 1 - buttonsCoordinates[index][0])
                }
            } else {
                // Right-handed, x = 0 centers the button on the instrument's start edge by tying
                // both of its ends to that edge.
                if (buttonsCoordinates[index][0] == 0.0f) {
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.START)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.START)
                } else if (buttonsCoordinates[index][0] == 1.0f) {
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.END)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.END)
                } else if (buttonsCoordinates[index][0] >= 0.0f && buttonsCoordinates[index][0] <= 0.5f) {
                    // Positions up to 0.5 lie between the instrument start and the guideline, with
                    // bias x. For example, 0.3 sits 30% of the way across that span.
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentGuidelineV50View.id, ConstraintSet.START)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentView.id, ConstraintSet.START)
                    lc.setHorizontalBias(tunerKeyButton.id, buttonsCoordinates[index][0])
                } else {
                    lc.connect(tunerKeyButton.id, ConstraintSet.END, instrumentView.id, ConstraintSet.END)
                    lc.connect(tunerKeyButton.id, ConstraintSet.START, instrumentGuidelineV50View.id, ConstraintSet.END)
                    lc.setHorizontalBias(tunerKeyButton.id, buttonsCoordinates[index][0])
                }
            }
            // Applied once per button, so each pass's constraints are in place before the next
            // clone.
            lc.applyTo(mainContainer)
            mainContainer.invalidate()
        }
    }

    /**
     * A non-empty note argument wins. Otherwise the selected button's note is used. If there is no
     * such button, targetNote keeps its previous value.
     */
    internal fun updateTargets(note: String? = null) {
        if (note != null && note != "") {
            targetNote = note
        } else {
            // getOrNull covers an empty button list, as when this runs from onCreateView before
            // any tuning is set.
            tunerKeyButtons.getOrNull(selectedString)?.let { targetNote = it.note }
        }

        // runOnUiThread runs right away on the UI thread and posts from any other thread, so this
        // is callable from the audio path.
        act.runOnUiThread {
            modernForegroundView.updateTargets(targetNote)
            chromaticView.note = targetNote
        }
    }

    /**
     * Unchecks the previous button and checks the new one, then derives a horizontal play-button
     * position from the instrument's share of the screen width.
     */
    internal fun setSelectedString(stringNumber: Int) {
        // Guards against a stale index after setTuning shrinks the button list.
        if (selectedString < tunerKeyButtons.size) {
            tunerKeyButtons[selectedString].isChecked = false
            tunerKeyButtons[selectedString].stopAnimation()
            tunerKeyButtons[selectedString].setTextColor(color(act, R.color.tuner_btn_text))
        }

        // An out-of-range stringNumber leaves selectedString and the targets unchanged.
        if (stringNumber < tunerKeyButtons.size) {
            selectedString = stringNumber
            tunerKeyButtons[selectedString].isChecked = true
            tunerKeyButtons[selectedString].setTextColor(color(act, R.color.tuner_dark_blue))

            updateTargets(tunerKeyButtons[selectedString].note)
        }

        // measuredWidth is 0 before the first layout pass, and then the fixed value 0.5 is used
        // instead.
        if (instrumentView.measuredWidth != 0) {
            // Instrument width as a fraction of the screen, with the margin split evenly on both
            // sides. For example, 900 px on a 1080 px screen gives 0.833 and an offset of 0.083,
            // so a string coordinate of 0.5 maps to 0.5.
            var instrumentWidth = instrumentView.measuredWidth.toFloat() / applicationContext!!.getScreenWidth()
            // The !! on STRING_COORDINATES throws if the instrument has no entry.
            var instrumentOffset = (1.0f - instrumentWidth) / 2
            Timber.d("DEBUGBIAS - screen width : " + applicationContext!!.getScreenWidth() + " - instrument width : " + instrumentWidth + " - instrument offset : " + instrumentOffset)
            Timber.d("DEBUGBIAS - final offset: " +(instrumentWidth * (Constants.STRING_COORDINATES[tuningProvider.selectedInstrument.name]!! as Array<Float>)[stringNumber] + instrumentOffset))

            setPlayButtonBias(instrumentOffset + instrumentWidth * (Constants.STRING_COORDINATES[tuningProvider.selectedInstrument.name]!! as Array<Float>)[stringNumber])
        } else {
            setPlayButtonBias(0.5f)
        }
    }

    /**
     * Plays the sample for a string, the selected one by default, and keeps the play toggle
     * checked for 2823 ms after the latest start.
     */
    private fun playString(string: Int = selectedString) {
        // Strings without a loaded sample (-1) produce no sound and leave the toggle as it is.
        if (stringSamples[string] != -1) {
            playStringButton.isChecked = true
            // Stops any earlier stream first, so at most one string sample sounds at a time.
            soundPool.stop(stringSamplePlaying)
            // Full volume on both channels, no loop, rate stringPlaybackRate. At 432 Hz a sample
            // plays at about 0.982 speed and lower pitch.
            stringSamplePlaying = soundPool.play(stringSamples[string], 1f, 1f, 1, 0, stringPlaybackRate)
            // Clearing pending callbacks makes the toggle reset 2823 ms after the most recent
            // play, not after an earlier one.
            playButtonHandler.removeCallbacksAndMessages(null)
            playButtonHandler.postDelayed({
                playStringButton.isChecked = false
                stringSamplePlaying = -1
            }, 2823)
        }
    }

    /**
     * Public display entry for pitch results. Invalid results change nothing, and valid ones are
     * posted to the UI thread.
     */
    fun update(valid: Boolean, frequency: Double, cents: Double, magnitudes: FloatArray, volume: Double) {
        if (valid) {
            Timber.d("Pitch DEBUG2 - Frequency to be displayed: $frequency")
            act.runOnUiThread {
                // Green only strictly inside ±10 cents. For example, 9.9 is green and exactly 10
                // is not.
                if (cents > -10 && cents < 10) {
                    frequencyView.setGreenRange(true)
                } else {
                    frequencyView.setGreenRange(false)
                }
                frequencyView.setFrequency(frequency)
                modernForegroundView.setCents(cents)
                chromaticView.cents = cents
            }
        }
    }

    /**
     * Stops an active string sample when the host activity pauses.
     */
    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        // The stream id is not cleared here. The pending handler callback from playString resets
        // it.
        if (stringSamplePlaying != -1) {
            soundPool.stop(stringSamplePlaying)
        }
    }

}
