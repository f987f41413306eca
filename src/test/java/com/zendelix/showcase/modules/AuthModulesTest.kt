package com.zendelix.showcase.modules

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The registration and password pages (job H3) hand the typed user name and password to the app as the page's JSON answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthModulesTest {

    @Test
    fun thePasswordIsReadAsTyped() {
        val page = WebView(RuntimeEnvironment.getApplication())
        var read: Pair<String?, String?>? = null
        AuthModules.fetchUsername(page) { user, password -> read = user to password }
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("\"ann@erzgebirge.example\"")
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("\"Erz\\\"gebirge\\\\2024\"")

        assertEquals("ann@erzgebirge.example" to "Erz\"gebirge\\2024", read)
    }
}
