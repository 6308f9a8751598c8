/*
 * Exposes the account status as LiveData, seeded once from the status stored in Prefs.
 */
package com.t4a.guitartuner.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.Prefs

/**
 * The account status of the activity.
 */
class AccountViewModel(prefs: Prefs) : ViewModel() {
    private val _accountStatus = MutableLiveData(prefs.accountType)
    val accountStatus: LiveData<AccountStatus> get() = _accountStatus

    /**
     * Changes only the LiveData; the status stored in Prefs is left as it is.
     */
    fun setAccountStatus(status: AccountStatus) {
        _accountStatus.value = status
    }
}
