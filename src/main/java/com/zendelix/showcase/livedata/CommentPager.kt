/*
 * Edits one comment through OoiDetailedEditor, backed by the comments repository alone. No foreign
 * repository is given, and null is passed for the intent filters. applyEdits runs the caller's
 * block on a builder copied from the current comment and returns the newly built comment.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class CommentPager(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : OoiDetailedEditor<Comment>(
    application = application,
    repository = RepositoryManager.instance(application).comments,
    foreignRepository = null,
    ooiId = ooiId,
    initialArgs = initialArgs,
    null,
) {

    override fun applyEdits(data: Comment, block: OoiDetailedBuilder<*, *>.() -> Unit): Comment {
        val builder = data.newBuilder().apply {
            block()
        }

        return builder.build()
    }

}
