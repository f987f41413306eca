/*
 * Applies profile updaters, each a function taking a User.Builder and the current User, to a copy
 * made by newBuilder, then checks the built result. Each test shows what one updater changes and
 * what it leaves alone.
 */
package com.zendelix.showcase.modules

import android.text.SpannableStringBuilder
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.verbose.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile editor (job H5) writes each edited field through these updates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserProfileUpdatesTest {

    /**
     * The updater writes into a builder copied from current and also receives current itself, so
     * it can read fields it has to carry over.
     */
    private fun apply(update: (User.Builder, User) -> Unit, current: User): User =
        current.newBuilder().also { update(it, current) }.build()

    @Test
    fun editingThePhoneKeepsTheOtherContactFields() {
        val current = User.builder().id("u1")
            .contact(Contact.builder().email("ann@example.org").phone("1").build())
            .build()

        val updated = apply(PhoneUpdater(SpannableStringBuilder("0371 123")), current)

        assertEquals("0371 123", updated.contact.phone)
        assertEquals("ann@example.org", updated.contact.email)
    }

    @Test
    fun aBlankFirstNameIsResetToASpaceAndANameIsKept() {
        val blank = User.builder().id("u1").firstName("").build()
        val named = User.builder().id("u1").firstName("Ann").build()

        // An empty first name becomes a single space, while a non-empty one passes through
        // unchanged.
        assertEquals(" ", apply(FirstNameResetter, blank).firstName)
        assertEquals("Ann", apply(FirstNameResetter, named).firstName)
    }
}
