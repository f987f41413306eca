/*
 * Writes the Editable's text as the street of the user's contact address, rebuilding both the
 * address and the contact that holds it.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class StreetUpdater(private val text: Editable) :
    ((User.Builder, User) -> Unit) {
    override
    fun invoke(builder: User.Builder, currentData: User) {
        // The inner safe call yields null when the user has no contact, and orNewBuilder is then
        // called on that null address.
        builder.contact(
            currentData.contact
                .orNewBuilder()
                .address(
                    currentData.contact?.address
                        .orNewBuilder()
                        .street(text.toString())
                        .build()
                )
                .build()
        )
    }
}
