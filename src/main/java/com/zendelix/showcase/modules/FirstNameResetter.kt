/*
 * Keeps the current first name, or writes a single space when it is null or blank, so "" or "  "
 * becomes " ".
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User

internal object FirstNameResetter : ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.firstName(if (currentData.firstName.isNullOrBlank()) " " else currentData.firstName)
    }
}
