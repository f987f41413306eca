package com.zendelix.showcase

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The paywall experiment: a slot holds the variant assigned to this install. Variants are only
 * read here; an install without an assignment takes no part, and the default paywall is used.
 */
class PaywallExperiment(context: Context) {

    enum class Slot(val key: String) {
        PAYWALL("paywall_experiment_paywall")
    }

    enum class Variant(val value: String) {
        CAROUSEL("carousel")
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    fun getVariant(slot: Slot): String? = preferences.getString(slot.key, null)

    companion object {
        @JvmStatic
        fun isEnabled(context: Context): Boolean = PaywallExperiment(context).getVariant(Slot.PAYWALL) != null
    }
}
