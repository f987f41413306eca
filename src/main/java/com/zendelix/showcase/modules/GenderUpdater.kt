/*
 * Sets the user's gender by its position in Gender.values(); genderIndex must lie within that
 * array, or the lookup throws.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.Gender
import com.zendelix.sdk.objects.ooi.verbose.User

internal class GenderUpdater(private val genderIndex: Int) : ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.gender(Gender.values()[genderIndex])
    }
}
