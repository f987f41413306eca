/*
 * Drives CoordinatesView with one decimal-degree item and one UTM item, then reads back each row's
 * text views. This shows when the coordinate system's label appears, and that tapping a row puts
 * that row's value on the system clipboard.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The coordinates rows of the getting-there and directions sections. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoordinatesViewTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private val items = listOf(
        CoordinatesItem.Builder().title("DD").type(CoordinatesItem.Type.DD).value("50.4289, 12.9542").build(),
        CoordinatesItem.Builder().title("UTM").type(CoordinatesItem.Type.UTM).value("33U 355183 5587766").build(),
    )

    /**
     * Relies on the view's child order, where index 2 is the container holding one LinearLayout
     * per item, so reordering the view's children breaks this helper.
     */
    private fun rows(view: CoordinatesView): List<LinearLayout> {
        // divider, header, rows
        val rows = view.getChildAt(2) as ViewGroup
        return (0 until rows.childCount).map { rows.getChildAt(it) as LinearLayout }
    }

    private fun texts(row: LinearLayout) = (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }

    @Test
    fun rowsShowTheSystemOnlyWithLabelsAndATapCopiesTheValue() {
        val view = CoordinatesView(context)
        // Before setShowLabels is called, each row holds only its value text, so the first row
        // yields a single-element list.
        view.setItems(items, Fragment())
        assertEquals(listOf("50.4289, 12.9542"), texts(rows(view)[0]))

        view.setShowLabels(true, true)
        assertEquals(listOf("UTM", "33U 355183 5587766"), texts(rows(view)[1]))

        // performClick runs the row's click listener synchronously, so the clipboard is read right
        // after without idling anything.
        rows(view)[1].performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("33U 355183 5587766", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
