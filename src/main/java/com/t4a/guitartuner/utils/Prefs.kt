/*
 * Keeps the app's settings and account state in one SharedPreferences file, and decides from the
 * build flavor and an AccountStatus whether ads, locked features and the purchase button apply.
 * Prefs is obtained through getInstance, which builds one object on the first call and returns
 * that same object afterwards. Its first init block binds the companion's preferences and editor,
 * which the property initializers below read, so that block must stay above them. Most properties
 * cache the stored value in a field at construction and write it to the file on every set; those
 * with custom getters read the file on each access instead. The closing init block moves older
 * settings from the default preferences file into this one and then works out isFirstLaunch.
 */
package com.t4a.guitartuner.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.android.ump.ConsentInformation
import com.t4a.guitartuner.BuildConfig
import java.util.SortedSet

/**
 * Each purchase state maps to ad, feature and buy-button decisions; UNKNOWN is handled exactly
 * like FREE by all three checks.
 */
enum class AccountStatus {
    FREE,
    NO_ADS,
    PREMIUM,
    EARLY_ADOPTER,
    EARLY_BUYER,
    TRIAL,
    UNKNOWN;

    /**
     * Only FREE, EARLY_ADOPTER and UNKNOWN show ads, so NO_ADS, PREMIUM, EARLY_BUYER and TRIAL all
     * hide them.
     */
    fun shouldShowAds() = listOf(FREE, EARLY_ADOPTER, UNKNOWN).contains(this)

    /**
     * Flavors listed in FLAVOR_WITH_LOCKED_FEATURES unlock pro features only for these statuses.
     */
    fun shouldUnlockFeatures() = BuildConfig.FLAVOR !in FLAVOR_WITH_LOCKED_FEATURES ||
            listOf(PREMIUM, EARLY_ADOPTER, EARLY_BUYER, TRIAL).contains(this)

    /**
     * Whether a purchase is still possible for this status.
     */
    fun showBuyProButton() = if (BuildConfig.FLAVOR in FLAVOR_WITH_LOCKED_FEATURES)
        /**
         * In locked-feature flavors NO_ADS keeps the button, matching shouldUnlockFeatures, which
         * does not unlock NO_ADS there; in other flavors NO_ADS, PREMIUM and EARLY_BUYER get no
         * button.
         */
        listOf(FREE, EARLY_ADOPTER, NO_ADS, TRIAL, UNKNOWN).contains(this)
    else
        listOf(FREE, EARLY_ADOPTER, TRIAL, UNKNOWN).contains(this)
}

/**
 * Constructing a second Prefs rebinds the companion's preferences and editor, which the
 * write-through setters of every instance use.
 */
class Prefs(context: Context) {

    
    /**
     * Opens the same file as the companion's preferences; the save helpers and the getter-backed
     * properties use this handle, and each save opens its own editor.
     */
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /**
     * Must run before the property initializers below, which read preferences and editor; a
     * lateinit field read before this point throws UninitializedPropertyAccessException.
     */
    init {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // One editor is kept and reused by every write-through setter; each apply() writes
        // whatever has been put on it so far.
        editor = preferences.edit()
    }

    /**
     * apply() updates the in-memory values at once and writes to disk asynchronously, so a getter
     * that reads prefs right after a save sees the new value.
     */
    private fun save(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    private fun save(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    private fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()
    private fun save(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    private fun save(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    /**
     * Stored by enum name. The fallback covers both a missing key and a null string, but a stored
     * string that names no constant makes valueOf throw IllegalArgumentException.
     */
    var accountType: AccountStatus
        get() = AccountStatus.valueOf(prefs.getString(ACCOUNT_TYPE, AccountStatus.UNKNOWN.toString())
                ?: AccountStatus.UNKNOWN.toString())
        set(value) {
            save(ACCOUNT_TYPE, value.name)
        }
    
    /**
     * Reads true until a value has been saved.
     */
    var gracePeriod: Boolean
        get() = prefs.getBoolean(GRACE_PERIOD, true)
        set(value) = save(GRACE_PERIOD, value)
    
    /**
     * All three prices read "N/A" until a localized price has been saved.
     */
    var priceLocalizedNoAds: String
        get() = prefs.getString(PRICE_LOCALIZED_NO_ADS, "N/A") ?: "N/A"
        set(value) = save(PRICE_LOCALIZED_NO_ADS, value)
    
    var priceLocalizedPremium: String
        get() = prefs.getString(PRICE_LOCALIZED_PREMIUM, "N/A") ?: "N/A"
        set(value) = save(PRICE_LOCALIZED_PREMIUM, value)
    
    var priceLocalizedUpgrade: String
        get() = prefs.getString(PRICE_LOCALIZED_UPGRADE, "N/A") ?: "N/A"
        set(value) = save(PRICE_LOCALIZED_UPGRADE, value)

    /**
     * Assigned only at the end of the last init block, after the migration may have set
     * firstLaunchTimestamp.
     */
    val isFirstLaunch: Boolean

    /**
     * In seconds. When the file holds a "firstStart" key, the fixed timestamp is used whatever
     * "firstLaunch" holds; otherwise 0 means no launch time has been stored yet. The setter
     * updates the field and the file together.
     */
    var firstLaunchTimestamp = if (preferences.contains("firstStart"))
        1_514_764_800L // January 1st, 2018
    else
        preferences.getLong("firstLaunch", 0L)
        set(value) {
            field = value
            editor.putLong("firstLaunch", value)
            editor.apply()
        }

    var isPresumablyUsingAdblock = preferences.getBoolean("presumablyUsingAdblock", false)
        set(value) {
            field = value
            editor.putBoolean("presumablyUsingAdblock", value)
            editor.apply()
        }

    /**
     * Cached at construction; setGdprCompleted is the only code that changes it, and it updates
     * the field and the file together.
     */
    private var gdprCompletedVersion = preferences.getInt("gdprCompletedVersion", 0)

    fun gdprCompletedVersion(): Int = gdprCompletedVersion

    fun setGdprCompleted(gdprCompleted: Int) {
        gdprCompletedVersion = gdprCompleted
        editor.putInt("gdprCompletedVersion", gdprCompletedVersion)
        editor.apply()
    }

    var isGdprAnalytics = preferences.getBoolean("gdprAnalytics", false)
        set(value) {
            field = value
            editor.putBoolean("gdprAnalytics", value)
            editor.apply()
        }

    var isGdprCrashReports = preferences.getBoolean("gdprCrashReports", false)
        set(value) {
            field = value
            editor.putBoolean("gdprCrashReports", value)
            editor.apply()
        }

    var isGdprPersonalizedAds = preferences.getBoolean("gdprPersonalizedAds", false)
        set(value) {
            field = value
            editor.putBoolean("gdprPersonalizedAds", value)
            editor.apply()
        }

    var isAutoTuning = preferences.getBoolean("autoTuning", true) // Previously "prefAutoTuning"
        set(value) {
            field = value
            editor.putBoolean("autoTuning", value)
            editor.apply()
        }
    
    var isAdditionalInfo = preferences.getBoolean("additionalInfo", false) // Previously "prefAdditionalInfo"
        set(value) {
            field = value
            editor.putBoolean("additionalInfo", value)
            editor.apply()
        }

    var isLeftHandedMode = preferences.getBoolean("leftHandedMode", false)
        set(value) {
            field = value
            editor.putBoolean("leftHandedMode", value)
            editor.apply()
        }

    /**
     * Starts at 0 only until the last init block, which reads the stored rate (44100 if absent)
     * and sets it through this setter, so the default is also written to the file.
     */
    var sampleRate = 0
        set(value) {
            field = value
            editor.putInt("sampleRate", value)
            editor.apply()
        }
    
    /**
     * Setting the buffer size also sets bufferOverlap to half of it, so 2048 gives 1024, and both
     * values are written to the file.
     */
    var audioBufferSize = preferences.getInt("audioBufferSize", 1024)
        set(value) {
            field = value
            this.bufferOverlap = value / 2
            editor.putInt("audioBufferSize", value)
            editor.apply()
        }

    /**
     * Declared after audioBufferSize so that its default can use that value: with nothing stored
     * and a 1024 buffer, the overlap starts at 512.
     */
    private var bufferOverlap = preferences.getInt("bufferOverlap", audioBufferSize / 2)
        set(value) {
            field = value
            editor.putInt("bufferOverlap", value)
            editor.apply()
        }

    var sensitivity = preferences.getInt("sensitivity", 50) // Previously "prefSensitivity"
        set(value) {
            field = value
            editor.putInt("sensitivity", value)
            editor.apply()
        }

    /**
     * Changed only through setPitchStandard, which stores it under "pitchStandard"; it reads 440
     * when nothing is stored.
     */
    var referenceTuning = preferences.getInt("pitchStandard", 440) // Previously "prefTuning"
        private set

    fun setPitchStandard(pitchStandard: Int) {
        referenceTuning = pitchStandard
        editor.putInt("pitchStandard", pitchStandard)
        editor.apply()
    }

    var sessionNumber = preferences.getInt("sessionNumber", 0)
        set(value) {
            field = value
            editor.putInt("sessionNumber", value)
            editor.apply()
        }

    var isChromaticMode = preferences.getBoolean("chromaticMode", false)
        set(value) {
            field = value
            editor.putBoolean("chromaticMode", value)
            editor.apply()
        }

    var shouldShowRateDialog = preferences.getBoolean("showRateDialog", true)
        set(value) {
            field = value
            editor.putBoolean("showRateDialog", value)
            editor.apply()
        }

    var isAdFree = preferences.getBoolean("isAdFree", false)
        set(value) {
            field = value
            editor.putBoolean("isAdFree", value)
            editor.apply()
        }

    var language = preferences.getString("language", "en").toString()
        set(value) {
            field = value
            editor.putString("language", value)
            editor.apply()
        }

    /**
     * Like sampleRate, replaced in the last init block by the stored name; this setter saves
     * through prefs rather than through the shared editor.
     */
    var noteLanguage = "Standard"
        set(value) {
            field = value
            save("noteLanguage", value)
        }

    /**
     * The User Messaging Platform's ConsentInformation.ConsentStatus, UNKNOWN until a consent
     * flow stores it.
     */
    var umpConsentStatus: Int
        get() = prefs.getInt(UMP_CONSENT_STATUS, ConsentInformation.ConsentStatus.UNKNOWN)
        set(value) = save(UMP_CONSENT_STATUS, value)

    /**
     * Analytics data may be kept once the consent flow has obtained consent or found none needed.
     */
    val analyticsEnabled: Boolean
        get() = umpConsentStatus == ConsentInformation.ConsentStatus.OBTAINED ||
                umpConsentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED

    // The tuner screen's instrument, string count and tuning, by the names of the tuning data.
    var selectedInstrument: String
        get() = prefs.getString(SELECTED_INSTRUMENT, "guitar") ?: "guitar"
        set(value) = save(SELECTED_INSTRUMENT, value)

    /**
     * Reads six when nothing has been saved.
     */
    var selectedStrings: Int
        get() = prefs.getInt(SELECTED_STRINGS, 6)
        set(value) = save(SELECTED_STRINGS, value)

    var selectedTuning: String
        get() = prefs.getString(SELECTED_TUNING, "Standard") ?: "Standard"
        set(value) = save(SELECTED_TUNING, value)

    /**
     * Loaded once as a sorted copy of the stored set; later changes go through addFavorite, which
     * stores this same set object back.
     */
    val favorites: SortedSet<String> = preferences.getStringSet("favorites", HashSet<String>())!!.toSortedSet()

    /**
     * Toggles a tag: a new tag is added and true is returned, while an existing one is removed and
     * false is returned. With {"a"}, addFavorite("a") leaves {} and returns false; the set is
     * saved in both cases.
     */
    fun addFavorite(tag: String): Boolean {
        val isAdded = if (favorites.add(tag)) {
            true
        } else {
            favorites.remove(tag)
            false
        }
        editor.putStringSet("favorites", favorites)
        editor.apply()
        return isAdded
    }

    /**
     * Maps a consent key to its flag; any other key counts as consented and returns true.
     */
    fun getGdprConsent(key: String) =
            when (key) {
                "gdprAnalytics" -> isGdprAnalytics
                "gdprCrashReports" -> isGdprCrashReports
                "gdprPersonalizedAds" -> isGdprPersonalizedAds
                else -> true
            }

    /**
     * Keys other than the three GDPR ones are ignored, and nothing is saved for them.
     */
    fun setGdprConsent(key: String, value: Boolean) {
        when (key) {
            "gdprAnalytics" -> isGdprAnalytics = value
            "gdprCrashReports" -> isGdprCrashReports = value
            "gdprPersonalizedAds" -> isGdprPersonalizedAds = value
        }
    }

    var lastUpdate = preferences.getInt("lastUpdate", 0)
        set(value) {
            field = value
            editor.putInt("lastUpdate", value)
            editor.apply()
        }

    /**
     * -1 means no selection is stored; setDefaultInstrument or the migration fills in all three
     * indices.
     */
    var lastFamilySelected = preferences.getInt("lastFamilySelected", -1)
        set(value) {
            field = value
            editor.putInt("lastFamilySelected", value)
            editor.apply()
        }

    var lastInstrumentSelected = preferences.getInt("lastInstrumentSelected", -1)
        set(value) {
            field = value
            editor.putInt("lastInstrumentSelected", value)
            editor.apply()
        }

    var lastTuningSelected = preferences.getInt("lastTuningSelected", -1)
        set(value) {
            field = value
            editor.putInt("lastTuningSelected", value)
            editor.apply()
        }

    /**
     * Writes family, instrument and tuning indices for the build flavor, each through its setter,
     * so all three are saved. Any flavor not listed gets 2, 0, 0, the same as ultimate, which also
     * matches the migration's defaults.
     */
    fun setDefaultInstrument() {
        if (BuildConfig.FLAVOR == "banjo") {
            lastFamilySelected = 5
            lastInstrumentSelected = 0
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "balalaika") {
            lastFamilySelected = 5
            lastInstrumentSelected = 5
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "bass") {
            lastFamilySelected = 3
            lastInstrumentSelected = 0
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "charango") {
            lastFamilySelected = 5
            lastInstrumentSelected = 3
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "mandolin") {
            lastFamilySelected = 5
            lastInstrumentSelected = 2
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "ukulele") {
            lastFamilySelected = 4
            lastInstrumentSelected = 0
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "violin") {
            lastFamilySelected = 5
            lastInstrumentSelected = 4
            lastTuningSelected = 0
        } else if (BuildConfig.FLAVOR == "ultimate") {
            lastFamilySelected = 2
            lastInstrumentSelected = 0
            lastTuningSelected = 0
        } else {
            lastFamilySelected = 2
            lastInstrumentSelected = 0
            lastTuningSelected = 0
        }
    }

    /**
     * The setter saves every change, so the count survives restarts; incrementSessionNumber adds
     * to the cached field, not to a fresh read of the file.
     */
    fun resetSessionNumber() {
        sessionNumber = 0
    }

    fun incrementSessionNumber() {
        sessionNumber += 1
    }

    val numberOfDaysSinceFirstInstall: Int
        get() {
            val now: Long = System.currentTimeMillis() / 1000
            // The timestamp is in seconds, matching `now`. Integer division drops partial days, so
            // a difference of 172,800 s or 259,199 s both give 2. If firstLaunchTimestamp is still
            // 0, this counts days since the Unix epoch.
            return ((now - firstLaunchTimestamp) / (24 * 3600)).toInt()
        }

    companion object {

        /**
         * Keys for the properties whose getters read the file on each access.
         */
        const val ACCOUNT_TYPE = "account_type"
        const val GRACE_PERIOD = "grace_period"
        const val TRIAL_END_DATE = "trial_end_date"
        const val PRICE_LOCALIZED_NO_ADS = "price_localized_no_ads"
        const val PRICE_LOCALIZED_PREMIUM = "price_localized_premium"
        const val PRICE_LOCALIZED_UPGRADE = "price_localized_upgrade"
        const val UMP_CONSENT_STATUS = "ump_consent_status"
        const val SELECTED_INSTRUMENT = "selected_instrument"
        const val SELECTED_STRINGS = "selected_strings"
        const val SELECTED_TUNING = "selected_tuning"

        private var instance : Prefs? = null

        /**
         * Set by the first init block of the most recently constructed Prefs; the cached
         * properties' initializers and setters use these.
         */
        private lateinit var preferences: SharedPreferences
        private lateinit var editor: SharedPreferences.Editor

        /**
         * Creates the instance on the first call; later calls return it and ignore their context.
         */
        fun getInstance(context: Context) : Prefs {
            if (instance == null) {
                instance = Prefs(context)
            }
            return instance!!
        }
    }

    /**
     * Runs after all property initializers, so values set here replace their initial values and
     * are saved through the write-through setters.
     */
    init {
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A "prefFirstStart" key in the default preferences file marks settings that are to be
        // moved into this file.
        val hasOldPreferences = defaultPreferences.contains("prefFirstStart")

        sampleRate = preferences.getInt("sampleRate", 44100)
        noteLanguage = preferences.getString("noteLanguage", "Standard").toString()

        if (hasOldPreferences) {
            // Migrated users get the fixed timestamp, so isFirstLaunch below is false for them.
            firstLaunchTimestamp = 1_514_764_800L // January 1st, 2018

            // Old keys are copied through the setters, which write them into the new file under
            // their new names.
            isAutoTuning = defaultPreferences.getBoolean("prefAutoTuning", true)
            isAdditionalInfo = defaultPreferences.getBoolean("prefAdditionalInfo", false)

            sensitivity = defaultPreferences.getInt("prefSensitivity", 50)
            setPitchStandard(defaultPreferences.getInt("prefTuning", 440))
            sessionNumber = defaultPreferences.getInt("sessionNumber", 0)

            lastFamilySelected = defaultPreferences.getInt("lastFamilySelected", 2)
            lastInstrumentSelected = defaultPreferences.getInt("lastInstrumentSelected", 0)
            lastTuningSelected = defaultPreferences.getInt("lastTuningSelected", 0)

            isChromaticMode = defaultPreferences.getBoolean("chromaticMode", false)
            shouldShowRateDialog = defaultPreferences.getBoolean("showRateDialog", true)
            isAdFree = defaultPreferences.getBoolean("isAdFree", false)
            language = defaultPreferences.getString("language", "en").toString()

            // Clearing the default file removes "prefFirstStart", so the migration runs at most
            // once.
            defaultPreferences.edit().clear().apply()
        }

        // True only when the timestamp is still 0, that is, when no "firstStart" key, no stored
        // "firstLaunch" and no migration supplied one.
        isFirstLaunch = firstLaunchTimestamp == 0L
    }

}
