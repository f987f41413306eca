/*
 * Edits a task: the repository is a task loader, and updates rebuild the current task through its
 * builder.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.TaskDetailLoader

class TaskEditor(application: Application) :
    EditOoiViewModel<Task, Task.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedState: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<Task> {
        return TaskDetailLoader(application, ooiId, initialArgs)
    }

    /**
     * Takes one value from the repository; a null task skips the block, and otherwise the rebuilt
     * task replaces it.
     */
    override fun update(block: (Task.Builder, Task) -> Unit) {
        return observeForeverOnce(repositoryLiveData) {
            val ooi = it ?: return@observeForeverOnce
            val builder = ooi.newBuilder()
            block(builder, ooi)
            repositoryLiveData.update(builder.build())
        }
    }

}
