/*
 * Sets the country code on the user's contact address and, in the same call, replaces the client
 * edit with one carrying the country id.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.UserClientEdit
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class CountryUpdater(private val countryCode: String, private val countryId: String?) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.contact(
            currentData.contact.orNewBuilder().address(
                currentData.contact?.address.orNewBuilder().country(countryCode).build()
            ).build()
        )
        // The client edit is built fresh rather than from currentData, so a null countryId is
        // passed on as null.
        builder.clientEdit(UserClientEdit.builder().countryId(countryId).build())
    }
}
