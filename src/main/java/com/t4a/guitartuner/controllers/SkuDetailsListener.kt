/*
 * Handles the reply to the SKU details query made by PurchaseClickListener. On an OK response it
 * launches the billing flow in the activity for each returned entry whose SKU matches. Any other
 * response code shows the purchase-unavailable warning toast.
 */
package com.t4a.guitartuner.controllers

import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.Constants
import es.dmoral.toasty.Toasty

internal class SkuDetailsListener(val purchase: PurchaseClickListener) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (details in skuDetailsList!!) {
                // Only the first SKU listed under "ultimate" is matched, so other listed SKUs
                // never start a flow.
                if (details.sku == Constants.SKU_LIST["ultimate"]!!.first()) {
                    val params = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build()
                    purchase.controller.billingClient.launchBillingFlow(purchase.controller.act, params)
                }
            }
        } else
            Toasty.warning(purchase.controller.act, (purchase.controller.act.getString(R.string.purchase_unavailable)), Toast.LENGTH_LONG, false).show()
    }
}
