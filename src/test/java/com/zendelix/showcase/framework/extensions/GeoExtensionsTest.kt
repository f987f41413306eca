/*
 * Converts two points through the ApiLocation grid extensions and compares the formatted values
 * exactly, including the British grid letters and spacing and the Swiss apostrophe separators with
 * E and N suffixes.
 */
package com.zendelix.showcase.framework.extensions

import android.app.Application
import com.zendelix.sdk.objects.ApiLocation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The national grid items that location snippets add for points in Great Britain and Switzerland. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GeoExtensionsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pointsInsideTheirCountryGetTheirGridItem() {
        // Because of the safe call, a null item fails as a mismatch with the expected string
        // rather than as a NullPointerException.
        assertEquals("TQ 30269 79640", ApiLocation(51.5007, -0.1246).toBritishGridItem(context)?.value)
        assertEquals("2'600'667E 1'199'657N", ApiLocation(46.948, 7.4474).toSwissGridItem(context)?.value)
    }
}
