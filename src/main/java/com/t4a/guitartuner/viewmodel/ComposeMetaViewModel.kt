/*
 * Keeps MetaState in one StateFlow seeded from Prefs. Each setter swaps in a copy through update,
 * and the should* queries read the current value. setAccountStatus also re-reads the consent
 * status, the premium price and the grace period from Prefs. The price goes only into
 * priceLocalizedPremiumPrefs, so priceLocalizedPremium keeps the price read at construction.
 */
package com.t4a.guitartuner.viewmodel

import androidx.lifecycle.ViewModel
import com.t4a.guitartuner.T4Application
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the app knows about the account, the consent and the microphone. The screens share the
 * activity's instance.
 */
data class MetaState(
    val accountStatus: AccountStatus,
    val micPermissionGranted: Boolean = false,
    val isBetaVersion: Boolean = T4Application.isBeta,
    val gdprAdConsent: Int?,
    val priceLocalizedPremium: String,
    val priceLocalizedPremiumPrefs: String,
    val gracePeriod: Boolean
)

class ComposeMetaViewModel(private val prefs: Prefs) : ViewModel() {
    /**
     * micPermissionGranted starts false and isBetaVersion comes from T4Application, both through
     * the MetaState defaults.
     */
    private val _metaState = MutableStateFlow(
        MetaState(
            accountStatus = prefs.accountType,
            gdprAdConsent = prefs.umpConsentStatus,
            priceLocalizedPremium = prefs.priceLocalizedPremium,
            priceLocalizedPremiumPrefs = prefs.priceLocalizedPremium,
            gracePeriod = prefs.gracePeriod
        )
    )
    val metaState: StateFlow<MetaState> = _metaState.asStateFlow()

    /**
     * update applies the copy atomically, so setters racing on different threads do not drop each
     * other's fields.
     */
    fun setMicPermissionGranted(granted: Boolean) = _metaState.update { it.copy(micPermissionGranted = granted) }

    /** Also takes the prices and the consent that billing and the consent flow stored meanwhile. */
    fun setAccountStatus(status: AccountStatus) = _metaState.update {
        it.copy(
            accountStatus = status,
            gdprAdConsent = prefs.umpConsentStatus,
            priceLocalizedPremiumPrefs = prefs.priceLocalizedPremium,
            gracePeriod = prefs.gracePeriod
        )
    }

    fun shouldShowBannerAds() = metaState.value.accountStatus.shouldShowAds()

    /**
     * Prefs reports gracePeriod as true when nothing is stored. Interstitials therefore stay off
     * until false is stored and read in at construction or by setAccountStatus.
     */
    fun shouldShowInterstitialAds() = metaState.value.accountStatus.shouldShowAds() && !metaState.value.gracePeriod

    fun shouldUnlockFeatures() = metaState.value.accountStatus.shouldUnlockFeatures()
}
