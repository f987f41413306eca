/*
 * Checks that the paywall experiment takes its assignment from the default shared preferences:
 * with nothing stored under the PAYWALL slot's key, it is off and has no variant, and a stored
 * variant value turns it on and comes back unchanged.
 */
package com.zendelix.showcase

import android.content.Context
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaywallExperimentTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutAssignmentTheDefaultPaywallIsUsed() {
        assertFalse(PaywallExperiment.isEnabled(context))
        assertNull(PaywallExperiment(context).getVariant(PaywallExperiment.Slot.PAYWALL))
    }

    @Test
    fun anAssignedVariantTakesPart() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PaywallExperiment.Slot.PAYWALL.key, PaywallExperiment.Variant.CAROUSEL.value)
            .commit()

        assertTrue(PaywallExperiment.isEnabled(context))
        assertEquals("carousel", PaywallExperiment(context).getVariant(PaywallExperiment.Slot.PAYWALL))
    }
}
