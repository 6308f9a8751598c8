/*
 * Starts an in-app purchase on click. If the billing client is ready, it asks asynchronously for
 * details of the SKUs listed under "ultimate", and SkuDetailsListener launches the purchase from
 * the reply. Otherwise it shows a purchase-unavailable warning toast.
 */
package com.t4a.guitartuner.controllers

import android.view.View
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.t4a.guitartuner.R
import com.t4a.guitartuner.utils.Constants
import es.dmoral.toasty.Toasty

internal class PurchaseClickListener(val controller: TunerController) : View.OnClickListener {
    override fun onClick(view: View) {
        if (controller.billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(Constants.SKU_LIST["ultimate"])
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
            controller.billingClient.querySkuDetailsAsync(params, SkuDetailsListener(this))
        } else {
            Toasty.warning(controller.act, (controller.act.getString(R.string.purchase_unavailable)), Toast.LENGTH_LONG, false).show()
        }
    }
}
