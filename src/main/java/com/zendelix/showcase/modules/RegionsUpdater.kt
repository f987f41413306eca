/*
 * Replaces the user's regions with one related region per detailed object, keeping each one's id
 * and title in list order; an empty list yields an empty region list.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User

internal class RegionsUpdater(private val details: List<OoiDetailed>) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        val regions = details.map {
            RelatedRegion.builder().id(it.id).title(it.title).build()
        }
        builder.regions(regions)
    }
}
