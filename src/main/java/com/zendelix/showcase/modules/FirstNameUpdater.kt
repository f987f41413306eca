/*
 * Sets the user's first name to the Editable's text as read at invoke time, whatever the current
 * user's first name is.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.User

internal class FirstNameUpdater(private val text: Editable) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.firstName(text.toString())
    }
}
