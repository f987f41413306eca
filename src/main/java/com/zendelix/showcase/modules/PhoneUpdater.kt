/*
 * Sets the phone number on the user's contact to the Editable's text as read at invoke time,
 * rebuilding the contact from the current user's contact through orNewBuilder.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class PhoneUpdater(private val text: Editable) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.contact(
            currentData.contact
                .orNewBuilder()
                .phone(text.toString())
                .build()
        )
    }
}
