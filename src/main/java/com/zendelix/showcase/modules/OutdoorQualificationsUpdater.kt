/*
 * Replaces the user's outdoor qualifications with the given list as a whole, taking nothing from
 * the current user's qualifications.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.verbose.User

internal class OutdoorQualificationsUpdater(private val qualifications: List<OutdoorQualification>) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.outdoorQualifications(qualifications)
    }
}
