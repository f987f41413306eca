/*
 * Decides whether to show the paywall at app start and records when it was shown, keeping both
 * times in a private SharedPreferences file. Callers ask shouldShowPaywall with the current user
 * and call recordPaywallShown once it is displayed, since the next decision depends on that stored
 * time.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.purchase.PurchaseSettings
import java.util.concurrent.TimeUnit

class PaywallAppStart(private val context: Context) {

    companion object {
        private const val PREFS_FILE = "paywall_appstart_preferences"
        private const val KEY_PAYWALL_SHOWN_LAST_TIME = "paywall_shown_last_time"
        private const val KEY_APP_INSTALL_TIME = "paywall_app_install_time"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun shouldShowPaywall(user: User): Boolean {
        // Developer mode, a different package name, disabled purchases or a Pro user each suppress
        // the paywall before any stored time is read.
        if (OAApplication.getDeveloperSettings(context)?.isDeveloperMode() == true) return false
        if (context.packageName != context.getString(R.string.oa_app_package_name)) return false
        if (!PurchaseSettings.isPurchasesEnabled(context)) return false
        if (MembershipGate.isProUser(user)) return false

        // -1 marks a value that was never stored.
        val lastShown = preferences.getLong(KEY_PAYWALL_SHOWN_LAST_TIME, -1L)
        val appInstallTime = preferences.getLong(KEY_APP_INSTALL_TIME, -1L)

        // With no recorded showing, the current time is stored as the install time and the paywall
        // is shown.
        if (lastShown == -1L) {
            preferences.edit().putLong(KEY_APP_INSTALL_TIME, System.currentTimeMillis()).apply()
            return true
        }

        // The paywall shows if the last showing was within 14 days of the install time or more
        // than 7 days ago. E.g. installed day 0, shown day 20, checked day 25: 20 > 14 and 5 ≤ 7,
        // so false.
        val isNewInstall = (lastShown - appInstallTime) <= TimeUnit.DAYS.toMillis(14)
        val enoughTimePassed = System.currentTimeMillis() - lastShown > TimeUnit.DAYS.toMillis(7)

        return isNewInstall || enoughTimePassed
    }

    fun recordPaywallShown() {
        preferences.edit()
            .putLong(KEY_PAYWALL_SHOWN_LAST_TIME, System.currentTimeMillis())
            .apply()
    }
}
