/*
 * Decides whether purchases and pro-account upgrades are offered, and caches the server's
 * point-of-sale flags. Each flag is true when a developer override enables it or the cached server
 * flag is set, and only if the build resource also allows it. The cached flag defaults to true
 * before any refresh. refreshFromServer overwrites both cached flags from the CMS project
 * settings, and the companion helpers build a fresh instance for each call.
 */
package com.zendelix.showcase.purchase

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

class PurchaseSettings(private val context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE)

    val isPurchasesEnabled: Boolean
        get() {
            val developerSettings = OAApplication.getDeveloperSettings(context)
            // Example: with no developer settings and no stored flag this gives true || true, so
            // the result equals the in_app_purchases__enabled resource.
            return (developerSettings?.isPremiumPointOfSale == true || preferences.getBoolean(
                purchasesActivated,
                true
            ))
                    && context.resources.getBoolean(R.bool.in_app_purchases__enabled)
        }

    val isProUpgradeEnabled: Boolean
        get() {
            val developerSettings = OAApplication.getDeveloperSettings(context)
            return (developerSettings?.isProPointOfSale == true || preferences.getBoolean(
                pointOfSaleProAccount,
                true
            ))
                    && context.resources.getBoolean(R.bool.in_app_purchases__enable_pro_account_upgrades)
        }

    fun refreshFromServer(completion: ((Boolean) -> Unit)?) {
        // With purchases disabled in the build, no request is made, the cached flags stay as they
        // are and the callback gets false.
        if (!context.resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            completion?.invoke(false)
            return
        }
        OAX(context)
            .projectX()
            .cmsProjectSettings()
            .async { result ->
                if (result != null) {
                    // Both flags are written in one edit; apply saves to disk asynchronously but
                    // updates the in-memory values before completion runs.
                    preferences
                        .edit()
                        .putBoolean(
                            purchasesActivated,
                            result.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM)
                        )
                        .putBoolean(
                            pointOfSaleProAccount,
                            result.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO)
                        )
                        .apply()
                    completion?.invoke(true)
                } else {
                    // A null result keeps the flags that were stored before.
                    completion?.invoke(false)
                }
            }
    }

    companion object PurchaseSettingsHelper {

        private const val purchasesActivated = "purchases_activated"
        private const val pointOfSaleProAccount = "pro_account_upgrades_activated"

        /**
         * The helper under the name some callers use (PurchaseSettings.helper).
         */
        val helper: PurchaseSettingsHelper
            get() = this

        @JvmStatic
        fun isPurchasesEnabled(context: Context) = PurchaseSettings(context).isPurchasesEnabled

        @JvmStatic
        fun isProUpgradeEnabled(context: Context) = PurchaseSettings(context).isProUpgradeEnabled

        @JvmStatic
        @JvmOverloads
        fun refreshFromServer(context: Context, completion: ((Boolean) -> Unit)? = null) {
            PurchaseSettings(context).refreshFromServer(completion)
        }

    }
}
