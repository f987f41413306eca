/*
 * Makes the chosen suggestion the user's primary region, copying only its id and title into a new
 * related region and ignoring the current primary region.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.OoiSuggestion

internal class PrimaryRegionUpdater(private val suggestion: OoiSuggestion) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.primaryRegion(RelatedRegion.builder().id(suggestion.id).title(suggestion.title).build())
    }
}
