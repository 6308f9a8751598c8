package com.t4a.guitartuner.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import java.text.NumberFormat
import java.util.Currency
import kotlin.random.Random

/** The app-open ad unit (the ads SDK's published test unit). */
const val AD_ID_APP_OPEN = "ca-app-pub-3940256099942544/9257395921"

/** The banner ad unit (the ads SDK's published test unit). */
const val AD_ID_ADAPTIVE_BANNER = "ca-app-pub-3940256099942544/9214589741"

/** Per flavor, the time in ms before which a first launch or a no-ads purchase counts as early. */
val EARLY_ADOPTER_DATE: Map<String, Long> = mapOf("ultimate" to 1_546_300_800_000L) // January 1st, 2019

/** The in-app products of the store. */
val SKU_IN_APP_LIST: List<String> = listOf("tuner_ultimate_premium_1", "tuner_ultimate_upgrade_1", "tuner_ultimate_noads_1")

/** The flavors whose pro features need a purchase. */
val FLAVOR_WITH_LOCKED_FEATURES: Collection<String> = listOf("ultimate")

/** amount in currencyCode, in the device's locale: 2.29 and "EUR" give "€2.29" in English. */
fun formatPrice(amount: Double, currencyCode: String): String =
    NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(currencyCode) }.format(amount)

fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    throw IllegalStateException("No activity in this context")
}

fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

/** dp in pixels on this device. */
fun toPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

/** Opens the app's page in the store. */
fun openPlayStore(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** true with the given probability, 0 to 1. */
fun Random.nextBooleanWeighted(probability: Float): Boolean = nextFloat() < probability
