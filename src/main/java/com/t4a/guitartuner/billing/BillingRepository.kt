/*
 * Connects to Google Play Billing, loads the in-app product details and turns the user's owned
 * purchases into a stored account status. Construction builds the client and starts connecting;
 * the setup callback then loads product details into the skus map and stored prices, and queries
 * existing purchases. Purchase results, from a query or from a finished purchase flow, all go
 * through handlePurchases. That method acknowledges new purchases, picks one AccountStatus, writes
 * it to prefs and asks MainActivity to refresh. A single shared instance is kept in the companion
 * object until endConnection clears it.
 */
package com.t4a.guitartuner.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.t4a.guitartuner.MainActivity
import com.t4a.guitartuner.utils.AccountStatus
import com.t4a.guitartuner.utils.EARLY_ADOPTER_DATE
import com.t4a.guitartuner.utils.SKU_IN_APP_LIST
import com.t4a.guitartuner.utils.Prefs
import com.t4a.guitartuner.utils.formatPrice
import timber.log.Timber

class BillingRepository private constructor(private val activity : Activity, val prefs: Prefs) : PurchasesUpdatedListener,
    BillingClientStateListener,PurchasesResponseListener {

    /**
     * Built once in init with this object as the purchases listener; public, so callers reach the
     * same client that the connection callbacks manage.
     */
    val billingClient : BillingClient
    /**
     * Keyed by product id and filled only by the product-details callback, so buySku finds nothing
     * until that callback has run after a successful setup.
     */
    private var skus = HashMap<String, SkuDetails>()
    private var resetPurchases = false

    // init block of the BillingRepository construct
    init {
        // Pending purchases are enabled, so purchases can arrive in a non-PURCHASED state, which
        // handlePurchases skips.
        billingClient = BillingClient
            .newBuilder(activity.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Connection starts at construction; the rest of the setup waits for
        // onBillingSetupFinished.
        connectBillingClient()
    }


    override fun onBillingSetupFinished(result: BillingResult) {
        Timber.d("BillingTesting : BillingRepository.onBillingSetupFinished")
        // On any non-OK code nothing is loaded and no retry is scheduled here; retries happen only
        // after a disconnect.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Billing client is ready
                Timber.d("BillingTesting : BillingClient is OK, calling queryInAppProducts() and queryPurchases()")

                // Both queries are started together and finish in no fixed order; each writes
                // different prefs, so neither depends on the other.
                queryInAppProducts()

                queryPurchases()



            }
            else -> {
                Timber.d("BillingTesting : BillingClient is not OK, responseCode is "+result.responseCode)
            }
        }
    }

    private fun queryInAppProducts() {

        Timber.d("BillingTesting : BillingRepository.queryInAppProducts()")

        // Only product ids in SKU_IN_APP_LIST are requested, as one-time in-app products.
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(SKU_IN_APP_LIST)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        // The callback result is a list of sku details that can be used for further operations.
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsMutableList ->
            Timber.d("BillingTesting : BillingRepository.querySkuDetailsAsync callback")
            // Process the result.
            if (skuDetailsMutableList != null) {
                for (item in skuDetailsMutableList) {
                        // prices are precomputed and stored in case they are needed
                        // price example : €2.29
                        // priceAmountMicros example : 2290000
                        // priceCurrencyCode example : EUR
                    Timber.d("BillingTesting : getting details for sku " + item.sku)
                    // Ids not named here are neither stored in skus nor priced, so buySku cannot
                    // launch them.
                    when (item.sku) {
                        "tuner_ultimate_premium_1" -> {
                            skus["tuner_ultimate_premium_1"] = item
                            // log code that can be useful when analysing data coming from the billing library
                            Timber.d("BillingTesting : priceCurrencyCode is " + item.priceCurrencyCode)
                            Timber.d("BillingTesting : price is " + item.price)
                            Timber.d("BillingTesting : priceAmountMicros is " + item.priceAmountMicros)
                            // The premium price is stored as the store's own formatted string,
                            // while the other two are rebuilt with formatPrice.
                            prefs.priceLocalizedPremium = item.price


                        }
                        "tuner_ultimate_upgrade_1" -> {
                            skus["tuner_ultimate_upgrade_1"] = item
                            // Micros are divided by one million, so 2290000 becomes 2.29 before it
                            // is formatted with the currency code.
                            prefs.priceLocalizedUpgrade = formatPrice(item.priceAmountMicros.toDouble() / 1000000.0, item.priceCurrencyCode)
                        }
                        "tuner_ultimate_noads_1" -> {
                            skus["tuner_ultimate_noads_1"] = item
                            prefs.priceLocalizedNoAds = formatPrice(item.priceAmountMicros.toDouble() / 1000000.0, item.priceCurrencyCode)
                        }
                    }

                }

            }
        }
    }

    /**
     * Nothing is queued when the client is not ready; the status stays as it was until a later
     * call.
     */
    fun queryPurchases() {
        // This method can be used to trigger a check for existing purchases.

        Timber.d("BillingTesting : BillingRepository.queryPurchases()")
        if (billingClient.isReady) {
            Timber.d("BillingTesting : billingClient is ready")
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build()

            // The billing result is not checked, and the list is handed straight to
            // handlePurchases, so an empty list leads to the non-buyer branch.
            billingClient.queryPurchasesAsync(params) {
                    billingResult,
                    mutableListPurchases ->
                handlePurchases(mutableListPurchases)
            }

        } else {
            Timber.d("BillingTesting : billingClient isn't ready : "+billingClient.connectionState)
        }
    }

    private fun launchPurchaseFlow(skuDetails: SkuDetails) {
        Timber.d("BillingTesting : BillingRepository.launchPurchaseFlow()")
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The outcome arrives later in onPurchasesUpdated, not as a return value here.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    // Triggers a purchase flow through the billing lib
    fun buySku(sku: String) {
        Timber.d("BillingTesting : buying sku "+sku)
        // Unknown or not-yet-loaded ids only log, so a purchase attempt made before product
        // details arrive does nothing.
        if (skus[sku] != null) {
            Timber.d("BillingTesting : sku "+sku+" exists, calling launchPurchaseFlow()")
            launchPurchaseFlow(skus[sku]!!)
        } else {
            Timber.d("BillingTesting : sku "+sku+" doesn't exists, that shouldn't happen")
        }
    }

    /**
     * Rebuilds the account status from the full list each time, so the result depends only on this
     * list and the first-launch time, not on the previous status.
     */
    private fun handlePurchases(purchases: List<Purchase>) {

        Timber.d("BillingTesting : BillingRepository.handlePurchases()")

        // initialize required vars
        var noAds = false
        var premium = false
        // Only read when a no-ads product was found, and in that case it has already been replaced
        // by that purchase's time.
        var purchaseTimeStamp = System.currentTimeMillis()

        Timber.d("BillingTesting : checking each purchase one by one")
        // Flags are ORed over all purchases, so duplicates change nothing; with several no-ads
        // purchases the last one's time is kept.
        for(purchase in purchases) { // each purchase in purchases

            Timber.d("BillingTesting : checking purchase ${purchase.products.joinToString(",")}")

            // check the state of that purchase
            // if it has actually been purchased then verify that it has been acknowledged, then
            // process the purchase
            // if it hasn't actually been purchased we just move to the next purchase
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                Timber.d("BillingTesting : that purchase was actually purchased")

                if (purchase.isAcknowledged) {
                    Timber.d("BillingTesting : that purchase was already acknowledged")
                } else {
                    Timber.d("BillingTesting : that purchase wasn't acknowledged, call acknowledgePurchase now")
                    // Acknowledgement runs in the background and its result is not awaited; the
                    // purchase counts toward the status right away.
                    acknowledgePurchase(purchase)
                }

                Timber.d("BillingTesting : checking each product in that purchase")
                // check what are the products in that purchase
                for(product in purchase.products) { // each product in products

                    Timber.d("BillingTesting : checking product $product")

                    // Upgrade and premium both count as premium; any other product id is ignored.
                    when (product) {
                        "tuner_ultimate_noads_1" -> {
                            Timber.d("BillingTesting : sku is no_ads, set noAds to true and store the purchase time "+purchase.purchaseTime)
                            noAds = true
                            // the purchase timestamp is compared to the early adopter date
                            // to identify early buyers
                            purchaseTimeStamp = purchase.purchaseTime
                        }
                        "tuner_ultimate_premium_1" -> {
                            Timber.d("BillingTesting : sku is either upgrade or premium, set the premium variable to true")
                            premium = true
                        }
                        "tuner_ultimate_upgrade_1" -> {
                            Timber.d("BillingTesting : sku is either upgrade or premium, set the premium variable to true")
                            premium = true
                        }
                    }
                }
            } else {
                Timber.d("BillingTesting : that purchase wasn't purchased, state is "+purchase.purchaseState)
            }
        }

        // set account status once we know which type it is

        if (premium) {
            // Premium wins over no-ads, so a list holding both no-ads and upgrade gives PREMIUM.
            Timber.d("BillingTesting : account type is premium")
            prefs.accountType = AccountStatus.PREMIUM
        } else if (noAds) {
            Timber.d("BillingTesting : account type is no_ads")
            // The no-ads purchase time, in the milliseconds the billing library reports, is
            // compared against the ultimate cutoff, which must be present in EARLY_ADOPTER_DATE or
            // the !! throws.
            if (purchaseTimeStamp < EARLY_ADOPTER_DATE["ultimate"]!!) {
                Timber.d("BillingTesting : account type is an early_buyer")
                //  user bought no_ads before the early adopter date
                prefs.accountType = AccountStatus.EARLY_BUYER
            } else {
                Timber.d("BillingTesting : account type is standard no_ads")
                prefs.accountType = AccountStatus.NO_ADS
            }
        } else {
            // checking if user is early adopter or not
            if ((prefs.firstLaunchTimestamp*1000) < EARLY_ADOPTER_DATE["ultimate"]!!) {
                // Reached when the first-launch timestamp, multiplied by 1000 before the
                // comparison, is below the same cutoff used for purchase times.
                Timber.d("BillingTesting : account type is early_adopter")
                //  user is an early_adopter
                prefs.accountType = AccountStatus.EARLY_ADOPTER
            } else {
                Timber.d("BillingTesting : account type is free")
                // user isn't an early_adopter
                prefs.accountType = AccountStatus.FREE
            }
        }

        // The activity must be a MainActivity, or this cast throws; callbacks can land here after
        // the activity has gone.
        Timber.d("BillingTesting : calling MainActivity.refreshAccountStatus()")
        (activity as MainActivity).refreshAccountStatus()
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        Timber.d("BillingTesting : BillingRepository.acknowledgePurchase")
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The result is only logged.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, { billingResult ->
            Timber.d("BillingTesting : acknowledgePurchase listener : " + billingResult.responseCode)
            // No use of the acknowledgement result in the app.
        })
    }

    /**
     * Takes the same path as the lambda used in queryPurchases.
     */
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>
    ) {
        Timber.d("BillingTesting : BillingRepository.onQueryPurchasesResponse, calling handlePurchases")
        handlePurchases(purchases)
    }


    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Timber.d("BillingTesting : BillingRepository.onPurchasesUpdated")
        // A null list with an OK code falls through to the final else and is only logged.
        if (result.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            Timber.d("BillingTesting : responseCode = OK && purchases != null, calling handlePurchases")
            handlePurchases(purchases)
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Timber.d("BillingTesting : user canceled")
        } else if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Timber.d("BillingTesting : item already owned, calling queryPurchases()")
            // The store says the item is owned, so owned purchases are re-queried to bring the
            // stored status up to date.
            queryPurchases()
        } else if (result.responseCode == BillingClient.BillingResponseCode.ERROR) {
            Timber.d("BillingTesting : error")
        } else {
            // Handle any other error codes.
            Timber.d("BillingTesting : else")
        }
    }

    override fun onBillingServiceDisconnected() {
        Timber.d("BillingTesting : BillingRepository calling connectBillingClient() from onBillingServiceDisconnected")
        // Reconnection repeats after every disconnect, each time one second later on the main
        // thread, with no limit on attempts.
        retryConnectBillingClient()
    }

    private fun retryConnectBillingClient() {
        Handler(Looper.getMainLooper())
            .postDelayed({
                             connectBillingClient()
                 },
                1000)
    }


    private fun connectBillingClient() {
        connectBillingClient(billingClient)
    }

    private fun connectBillingClient(billingClient: BillingClient) {
        Timber.d("BillingTesting : BillingRepository connectBillingClient()")
        // The result comes back through onBillingSetupFinished or onBillingServiceDisconnected on
        // this object.
        billingClient.startConnection(this)
    }

    fun endConnection(){
        // Pending retries posted to the main looper are not cancelled, so one can still call
        // startConnection on this ended client.
        billingClient.endConnection()
        // The next activity gets a repository of its own, with a new connection.
        INSTANCE = null
    }


    companion object {

        /**
         * Volatile so a thread that skips the lock still sees an instance published by another
         * thread.
         */
        @Volatile
        private var INSTANCE: BillingRepository? = null

        /**
         * Later calls return the existing instance and ignore their activity and prefs until
         * endConnection clears it; the lock and second null check keep concurrent first calls from
         * building two clients.
         */
        fun getInstance(activity: Activity, prefs: Prefs): BillingRepository {
            return INSTANCE ?: synchronized(this) {
                Timber.d("BillingTesting : creating BillingRepository instance")
                INSTANCE ?: BillingRepository(
                    activity = activity,
                    prefs = prefs
                ).also { INSTANCE = it }
            }
        }

    }
}
