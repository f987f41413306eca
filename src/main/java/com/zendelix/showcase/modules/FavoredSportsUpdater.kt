/*
 * Replaces the user's favored sports with the given category trees as a whole, ignoring whatever
 * the current user already had.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.User

internal class FavoredSportsUpdater(private val sports: List<CategoryTree>) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.favoredSports(sports)
    }
}
