/*
 * Keeps the current last name, or writes a single space when it is null or blank, so "" or "  "
 * becomes " ".
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User

internal object LastNameResetter : ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.lastName(if (currentData.lastName.isNullOrBlank()) " " else currentData.lastName)
    }
}
