/*
 * Writes an Editable's current text into the about-me entry of the user's texts, starting the
 * texts from the current user's texts through orNewBuilder.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class AboutMeUpdater(private val text: Editable) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        // The Editable is read only here, so edits made after construction are included.
        builder.texts(
                currentData.texts
                    .orNewBuilder()
                    .aboutMe(text.toString())
                    .build()
            )
    }
}
