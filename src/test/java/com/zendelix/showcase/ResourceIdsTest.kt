/*
 * Checks with Robolectric that the styleable arrays in ResourceIds list attributes at the indices
 * the custom views read. Each test builds an attribute set, resolves it against one styleable
 * through the application context, reads values by position and recycles the typed array.
 */
package com.zendelix.showcase

import android.content.Context
import com.zendelix.erzgebirge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The custom views read their attributes by position; the styleables must keep that order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourceIdsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun headerDescriptionReadsDescriptionHeaderAndShortTextByPosition() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.headerDescription, "long")
            .addAttribute(R.attr.headerTitle, "title")
            .addAttribute(R.attr.headerShortDescription, "short")
            .build()
        // Typed array indices follow the styleable array's order, not the order the attributes
        // were added above.
        val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.styleable.HeaderDescriptionView)
        assertEquals("long", typedArray.getString(0))
        assertEquals("title", typedArray.getString(1))
        assertEquals("short", typedArray.getString(2))
        // Recycle only after the last read from the typed array.
        typedArray.recycle()
    }

    @Test
    fun elevationProfileFlagsSitAtTheIndicesTheViewReads() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.gridAlpha, "128")
            .addAttribute(R.attr.isStatic, "true")
            .addAttribute(R.attr.simplificationEnabled, "false")
            .build()
        val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ElevationProfileView)
        // A default of -1 makes a missing attribute at index 0 fail.
        assertEquals(128, typedArray.getInt(0, -1))
        assertTrue(typedArray.getBoolean(3, false))
        // A default of true means only a stored false at index 7 passes.
        assertEquals(false, typedArray.getBoolean(7, true))
        typedArray.recycle()
    }
}
