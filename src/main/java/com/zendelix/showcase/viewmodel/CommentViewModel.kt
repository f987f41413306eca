package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.CommentPager
import com.zendelix.showcase.livedata.OoiDetailedEditor

/**
 * A ViewModel to load and update a Comment with a given ooiId.
 */
class CommentViewModel(application: Application) : EditOoiViewModel<Comment, Comment.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedInstanceState: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<Comment> {
        return CommentPager(application, ooiId, initialArgs)
    }

    /**
     * Update the comment with the given ooiId.
     *
     * @param block
     * A lambda expression that takes a Comment.Builder and a Comment as parameters, where the
     * Builder represents a new Comment based on the existing Comment (obtained through the
     * `newBuilder()` method), and the existing Comment is passed as the second parameter to access
     * its current values. The lambda is used to set the new values of the Comment using the Builder
     * object.
     */
    override fun applyEdits(block: (Comment.Builder, Comment) -> Unit) {
        // Waits once for the loaded comment; a null value ends this call without running the
        // block.
        observeForeverOnce(repositoryLiveData) { it ->
            if (it == null) {
                return@observeForeverOnce
            }
            // Starting from newBuilder keeps every field the block leaves unchanged.
            val builder = it.newBuilder()
            block(builder, it)
            // The whole rebuilt comment is passed on, so concurrent changes to other fields can be
            // overwritten.
            repositoryLiveData.applyChanges(builder.build())
        }
    }
}
