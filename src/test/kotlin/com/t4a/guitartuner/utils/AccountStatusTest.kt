/*
 * Fixes, for every AccountStatus, which of three flags it sets: showing ads, unlocking features
 * and showing the buy-pro button. Each expected set is compared with a filter over all entries, so
 * a new entry that sets any flag fails the test until it is listed. EARLY_ADOPTER is the one entry
 * in all three sets.
 */
package com.t4a.guitartuner.utils

import com.t4a.guitartuner.utils.AccountStatus.EARLY_ADOPTER
import com.t4a.guitartuner.utils.AccountStatus.EARLY_BUYER
import com.t4a.guitartuner.utils.AccountStatus.FREE
import com.t4a.guitartuner.utils.AccountStatus.NO_ADS
import com.t4a.guitartuner.utils.AccountStatus.PREMIUM
import com.t4a.guitartuner.utils.AccountStatus.TRIAL
import com.t4a.guitartuner.utils.AccountStatus.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountStatusTest {
    @Test
    fun adsFeaturesAndPurchasesFollowTheAccountInTheUltimateFlavor() {
        assertEquals(setOf(FREE, EARLY_ADOPTER, UNKNOWN), AccountStatus.entries.filter { it.shouldShowAds() }.toSet())
        // PREMIUM and EARLY_BUYER unlock features without the buy button.
        assertEquals(setOf(PREMIUM, EARLY_ADOPTER, EARLY_BUYER, TRIAL), AccountStatus.entries.filter { it.shouldUnlockFeatures() }.toSet())
        assertEquals(setOf(FREE, EARLY_ADOPTER, NO_ADS, TRIAL, UNKNOWN), AccountStatus.entries.filter { it.showBuyProButton() }.toSet())
    }
}
