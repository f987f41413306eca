package com.zendelix.showcase.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Helper to build intents for the Huawei startup manager and the Samsung battery settings and to check whether they can be resolved on this device.
 */
@Suppress("MemberVisibilityCanBePrivate")
object BatterySaverHelper {

    /**
     * The startup manager activity class depends on the OS level: P and later use the startupmgr
     * screen, earlier versions use appcontrol.
     */
    private fun buildHuaweiStartupIntent(): Intent {
        return Intent("android.intent.action.MAIN").apply {
            addCategory("android.intent.category.LAUNCHER")
            component = ComponentName("com.huawei.systemmanager",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" else
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
        }
    }

    @JvmStatic
    fun canOpenHuaweiStartup(context: Context): Boolean {
        val intent = buildHuaweiStartupIntent()
        return canResolveIntent(context, intent)
    }

    @JvmStatic
    fun huaweiStartupIntent(context: Context): Intent? {
        val intent = buildHuaweiStartupIntent()
        // Null when this device has no matching activity.
        return if (canResolveIntent(context, intent)) intent else null
    }

    @JvmStatic
    fun isSamsung(): Boolean = Build.MANUFACTURER == "samsung"

    @JvmStatic
    fun samsungBatteryIntent(context: Context): Intent? {
        if (!isSamsung()) {
            return null
        }

        val intent = Intent()
        // Above N the battery screen lives in the lool package. Above LOLLIPOP up to N it is in
        // the sm package. At or below LOLLIPOP no component is set and only the resolve check
        // decides.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            intent.component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            intent.component = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
        }

        return if (canResolveIntent(context, intent)) intent else null
    }

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent?): Boolean {
        // A null intent counts as unresolvable. MATCH_DEFAULT_ONLY limits matches to activities
        // accepting CATEGORY_DEFAULT.
        return intent != null && context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
    }

    /** Huawei and Samsung devices have their own battery saver screens. */
    @JvmStatic
    fun hasCustomBatterySaverSettings(): Boolean = isSamsung() || Build.MANUFACTURER.equals("huawei", ignoreCase = true)

    /** The vendor's battery saver screen, or null when this device has none that resolves. */
    @JvmStatic
    fun getBatterySaverSettingsIntent(context: Context): Intent? = samsungBatteryIntent(context) ?: huaweiStartupIntent(context)

    /** Whether the recorder's Huawei help page applies: the startup manager exists here. */
    @JvmStatic
    fun isHuaweiTrackingHelpNeeded(context: Context?): Boolean = context != null && canOpenHuaweiStartup(context)
}
