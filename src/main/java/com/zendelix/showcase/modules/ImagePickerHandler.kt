package com.zendelix.showcase.modules

import android.location.Location
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.details.MediaPickerFragment
import com.zendelix.showcase.framework.extensions.toApiLocation

internal class ImagePickerHandler(
    private val picker: MediaPickerFragment,
    private val location: Location?,
    private val user: User?,
    private val fragment: EditUserProfileFragment
) : (Image?) -> Unit {

    override fun invoke(image: Image?) {
        // A null image means nothing was picked, so nothing is sent to the view model.
        if (image == null) return

        // Only the picker tagged as profile picker marks a profile image; any other tag, including
        // null, yields a background image.
        val relation = if ("image_picker_profile_image" == picker.tag) {
            ImageSnippet.Relation.IS_PROFILE
        } else {
            ImageSnippet.Relation.IS_BACKGROUND
        }
        // The author and source are taken from the user's meta; with no user both are null.
        val source = user?.meta?.source
        val imageSnippet = image.newBuilder()
            .point(location?.toApiLocation())
            .meta(
                Meta.builder()
                    .author(user?.meta?.author)
                    .source(source)
                    .build()
            )
            .addRelation(relation)
            .build()

        fragment.viewModel.updateImage(imageSnippet)
    }
}
